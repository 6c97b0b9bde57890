package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in, not the real thing, for the two outside servers the app talks to, run in-process on
 * 127.0.0.1 by the tests and the start. As the content server it serves the files of a folder
 * over HTTP (HotKidsRc/KidsRC.json, laboxlogos/, LaboxPosters/). As the server that commands the
 * boxes it answers the websocket: "getDevices" gets the rows of the folder's devices.json as
 * {"Type":"Devices List","Data":rows}; any other message is printed, and kept in commands, as the
 * command the box would get: "box ID <- MSG (MODE)". No box is commanded.
 */
public class StandInServer {
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final String httpUrl, socketUrl;
    private final HttpServer http;
    private final WebSocketServer socket;

    public StandInServer(final File folder) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        http.start();
        final CountDownLatch started = new CountDownLatch(1);
        socket = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                try {
                    JSONObject msg = new JSONObject(text);
                    if (msg.getString("Msg").equals("getDevices")) {
                        String rows = new String(Files.readAllBytes(new File(folder, "devices.json").toPath()), "UTF-8");
                        conn.send("{\"Type\":\"Devices List\",\"Data\":" + rows + "}");
                    } else {
                        String command = "box " + msg.optString("DeviceID") + " <- " + msg.getString("Msg") + " (" + msg.optString("Mode") + ")";
                        System.out.println(command);
                        commands.add(command);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }
        };
        socket.start();
        started.await();
        httpUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        socketUrl = "ws://127.0.0.1:" + socket.getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop();
    }
}
