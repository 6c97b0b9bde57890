/*
 * Keeps one in-memory list of linear TV channels with their upcoming events, fetched as a JSON
 * array over HTTP, plus a second list holding only the channels the user allows, whose on/off
 * flags persist in SharedPreferences. getAllLinearChannels starts the download, and setChannels
 * parses it off the main thread, then swaps both lists in onPostExecute. The isWorkingOnLinear
 * flag makes concurrent callers poll every six seconds until the running fetch ends. A one-minute
 * timer drops ended events, and a twelve-hour timer started by initReload refetches; both notify
 * registered listeners with the allowed list. updateLinearChannel needs a successful load first,
 * since it reads both lists directly.
 */
package com.sysazo.hotkiddo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDoneCallback;
import org.jdeferred.android.AndroidExecutionScope;
import org.jdeferred.android.AndroidFailCallback;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ChannelsService {

    /**
     * Created when the class first loads. The constructor builds a Handler on the current thread,
     * so that first access must happen on a thread with a Looper, normally the main thread, which
     * then runs every timer here.
     */
    private static ChannelsService instance = new ChannelsService();
    private static final String CHANNEL_SETTINGS = "Channel Settings";
    /**
     * Read from a system property with a fixed default; the feed, logo and poster URLs are all
     * built by appending to it.
     */
    private String baseUrl = System.getProperty("hotkiddo.base_url", "http://kidsremote.example");
    private String jsonUrl = "/HotKidsRc/KidsRC.json";
    private String logosUrl = "/laboxlogos/";
    /**
     * Poster URLs are this prefix plus the PosterID and ".jpg".
     */
    private String postersUrl = "/LaboxPosters/event_0x";
    /**
     * Full list in feed order, null until the first successful parse. The allowed list holds the
     * same Channel objects whose allowed flag is true.
     */
    private ArrayList<Channel> linearChannels = null;
    private ArrayList<Channel> allowedLinearChannels = null;
    /**
     * Set when a request starts and cleared only by a failure handler or
     * setChannels.onPostExecute, so at most one fetch runs at a time.
     */
    private boolean isWorkingOnLinear = false;
    private AsyncHttpClient client = new AsyncHttpClient();
    private Gson gson = new Gson();
    /**
     * Listeners are called in registration order and are never removed here.
     */
    public ArrayList<LinearChannelsUpdateInterface> mInterface = new ArrayList<>();

    public static ChannelsService getInstance() {
        return instance;
    }

    private ChannelsService() {
        updateEvents();
    }

    public void initReload(Context context) {
        reloadData(context);
    }

    public void registerForChanges(ChannelsService.LinearChannelsUpdateInterface mInterface) {
        this.mInterface.add(mInterface);
    }

    /**
     * Hands out the shared allowed list itself, which updateLinearChannel later clears and refills
     * in place and setChannels replaces with a new list.
     */
    private void updateListeners() {
        for (int i = 0; i < mInterface.size(); i++) {
            mInterface.get(i).onUpdate(allowedLinearChannels);
        }
    }

    /**
     * Swaps in the channel whose id matches and rebuilds the allowed list in feed order. For
     * example, with A allowed and B not, passing B with allowed true turns the allowed list into
     * [A, B].
     */
    public void updateLinearChannel(Context context, Channel updateChannel) {
        allowedLinearChannels.clear();
        for (int i = 0; i < linearChannels.size(); i++) {
            if (linearChannels.get(i).id == updateChannel.id) {
                linearChannels.set(i, updateChannel);
            }
            if (linearChannels.get(i).allowed) {
                allowedLinearChannels.add(linearChannels.get(i));
            }
        }

        saveChannelsStatus(context);
        updateListeners();
    }

    /**
     * Stores one JSON object that maps channel id to allowed flag, such as {"12":true,"15":false},
     * under CHANNEL_SETTINGS. commit writes synchronously. If a JSON error occurs, nothing is put,
     * so the stored value stays as it was.
     */
    private void saveChannelsStatus(Context context) {
        SharedPreferences settings = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        JSONObject obj = new JSONObject();

        try {
            for (int i = 0; i < linearChannels.size(); i++) {
                obj.put(linearChannels.get(i).id, linearChannels.get(i).allowed);
            }

            editor.putString(CHANNEL_SETTINGS, obj.toString());
            editor.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the stored flags to the current channels, with ids absent from storage defaulting to
     * allowed. It does not rebuild the allowed list.
     */
    private void getChannelsState(Context context) {
        String jsonString = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString(CHANNEL_SETTINGS, "{}");

        try {
            JSONObject obj = new JSONObject(jsonString);

            for (int i = 0; i < linearChannels.size(); i++) {
                if (obj.has(linearChannels.get(i).id)) {
                    linearChannels.get(i).allowed = obj.getBoolean(linearChannels.get(i).id);
                } else {
                    linearChannels.get(i).allowed = true;
                }
            }
        } catch (Exception ex) {
            Log.v("CHANNELSTATEEXCEPTION", ex.getMessage());
        }
    }

    /**
     * Runs every 60 seconds for as long as the process lives, because run always reschedules
     * itself. It skips work before the first load and while a fetch is running.
     */
    private void updateEvents() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (linearChannels != null && !isWorkingOnLinear) {
                    Date now = new Date();
                    Log.v("Channels Service", "Updating Events");
                    for (int i = 0; i < linearChannels.size(); i++) {
                        int totalEvents = linearChannels.get(i).events.size();
                        for (int j = 0; j < totalEvents; j++) {
                            if (linearChannels.get(i).events.get(j).endTime.before(now)) {
                                Log.v("Channels Service", "Removed Event from channel " + linearChannels.get(i).zapNumber);
                                // Removing at j shifts later events left, so the index and the
                                // count drop by one and the same slot is checked again. For
                                // [ended, live], j goes from 0 to -1, and the loop then checks the
                                // live event at 0.
                                linearChannels.get(i).events.remove(j);
                                totalEvents--;
                                j--;
                            }
                        }
                    }
                    // Listeners are notified on every pass, even when nothing was removed.
                    updateListeners();
                }
                updateEvents();
            }
        }, 1000 * 60);
    }

    /**
     * Same as getAllLinearChannels without a forced refresh, but resolves with the allowed list
     * instead of the full one; failures pass the reason through unchanged.
     */
    public Promise getLinearChannels(final Context context) {
        final Deferred linearChannelsDeferred = new DeferredObject<>();
        Promise linearChannelsPromise = linearChannelsDeferred.promise();

        getAllLinearChannels(context, false)
                .done(new AndroidDoneCallback() {
                    @Override
                    public AndroidExecutionScope getExecutionScope() {
                        return null;
                    }

                    @Override
                    public void onDone(Object result) {
                        linearChannelsDeferred.resolve(allowedLinearChannels);
                    }
                }).fail(new AndroidFailCallback() {
            @Override
            public AndroidExecutionScope getExecutionScope() {
                return null;
            }

            @Override
            public void onFail(Object result) {
                linearChannelsDeferred.reject(result);
            }
        });

        return linearChannelsPromise;
    }


    /**
     * Takes one of three paths. When idle and the list is cached and update is false, it resolves
     * at once. When idle otherwise, it starts a request. When busy, it waits for the running fetch
     * and then resolves with its result, even if update was true. A rejection carries an error
     * message string.
     */
    public Promise getAllLinearChannels(final Context context, final boolean update) {
        final Deferred linearChannelsDeferred = new DeferredObject<>();
        final Promise linearChannelsPromise = linearChannelsDeferred.promise();
        if (!isWorkingOnLinear) {
            if (linearChannels != null && !update) {
                linearChannelsDeferred.resolve(linearChannels);
            } else {
                isWorkingOnLinear = true;
                client.get(baseUrl + jsonUrl, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // Parsing goes to a background AsyncTask; isWorkingOnLinear stays true
                        // until that task's onPostExecute.
                        new setChannels(linearChannelsDeferred, context).execute(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The two onFailure overloads cover a JSON error body and a plain-text
                        // one. Both clear the busy flag so a later call can retry.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        isWorkingOnLinear = false;
                        linearChannelsDeferred.reject(throwable.getMessage());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String throwable, Throwable t) {
                        super.onFailure(statusCode, headers, throwable, t);
                        isWorkingOnLinear = false;
                        linearChannelsDeferred.reject(throwable);
                    }

                });
            }

        } else {
            // Re-checks the flag every six seconds with no timeout.
            new WaitForFinish(new WaitingInterface() {
                @Override
                public boolean condition() {
                    return (!isWorkingOnLinear);
                }

                @Override
                public void onFinish() {
                    // The fetch being waited on failed and left no list, so this caller starts its
                    // own request.
                    if (linearChannels != null) {
                        linearChannelsDeferred.resolve(linearChannels);
                    } else {
                        isWorkingOnLinear = true;
                        client.get(baseUrl + jsonUrl, null, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                new setChannels(linearChannelsDeferred, context).execute(response);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                isWorkingOnLinear = false;
                                linearChannelsDeferred.reject(throwable.getMessage());
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String throwable, Throwable t) {
                                super.onFailure(statusCode, headers, throwable, t);
                                isWorkingOnLinear = false;
                                linearChannelsDeferred.reject(throwable);
                            }
                        });
                    }
                }
            }).start();
        }

        return linearChannelsPromise;
    }

    public interface WaitingInterface {
        boolean condition();

        void onFinish();
    }

    /**
     * Polls condition on the thread's Handler and calls onFinish once, the first time condition
     * returns true.
     */
    private class WaitForFinish {
        private WaitingInterface mInterface;

        public WaitForFinish(WaitingInterface mInterface) {
            this.mInterface = mInterface;
        }

        public void start() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mInterface.condition()) {
                        mInterface.onFinish();
                    } else {
                        start();
                    }
                }
            }, 1000 * 6);
        }
    }

    // Get the data at a specified interval from predetermined URL
    private void reloadData(final Context context) {
        // Forces a refetch every 12 hours (1000*60*60*12 = 43,200,000 ms). Each initReload call
        // starts another independent cycle.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getAllLinearChannels(context, true)
                        .done(new AndroidDoneCallback() {
                            @Override
                            public AndroidExecutionScope getExecutionScope() {
                                return null;
                            }

                            @Override
                            public void onDone(Object result) {
                                // Listeners are told only after a successful reload; failures are
                                // ignored.
                                updateListeners();
                            }
                        }).fail(new AndroidFailCallback() {
                    @Override
                    public AndroidExecutionScope getExecutionScope() {
                        return null;
                    }

                    @Override
                    public void onFail(Object result) {
                    }
                });
                // The next cycle is scheduled right after the request starts, not when it
                // completes, so a failed reload does not stop the timer.
                reloadData(context);
            }
        }, 1000 * 60 * 60 * 12);
    }

    /**
     * Builds new channel lists from the feed array in doInBackground and publishes them on the
     * main thread in onPostExecute.
     */
    private class setChannels extends AsyncTask<JSONArray, Void, String> {
        Deferred deferred;
        Context context;
        ArrayList<Channel> channels, allowedChannels;

        public setChannels(Deferred deferred, Context context) {
            this.context = context;
            this.deferred = deferred;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(JSONArray... params) {
            Log.v("Channels Service", "Setting Channels");
            String result;
            try {
                JSONArray response = params[0];

                // Fresh lists replace the old ones in onPostExecute, on the main thread and only
                // once the whole feed is parsed. Anyone holding the previous list references keeps
                // the old snapshot.
                channels = new ArrayList<Channel>();
                allowedChannels = new ArrayList<>();

                // Stored flags are read here so the new channels start with the user's saved
                // choices.
                SharedPreferences settings = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
                String jsonString = settings.getString(CHANNEL_SETTINGS, "{}");
                JSONObject obj = new JSONObject(jsonString);
                for (int i = 0; i < response.length(); i++) {
                    JSONObject channelObject = response.getJSONObject(i);

                    // The numeric ChannelID becomes the string id that is also the key in saved
                    // settings and the logo file name.
                    String id = String.valueOf(channelObject.getInt("ChannelID"));
                    Integer zapNumber = channelObject.getInt("ZapNumber");
                    String name = channelObject.getString("Channel");
                    String logoUrl = baseUrl + logosUrl + id + ".png";
                    ArrayList<Event> events = new ArrayList<Event>();
                    JSONArray eventArray = channelObject.getJSONArray("Events");
                    for (int j = 0; j < eventArray.length(); j++) {
                        JSONObject eventObj = eventArray.getJSONObject(j);
                        String posterId = eventObj.getString("PosterID");
                        String posterUrl = null;
                        // An empty PosterID leaves posterUrl null.
                        if (!posterId.equals("")) {
                            posterUrl = baseUrl + postersUrl + posterId + ".jpg";
                        }
                        Date startTime = getDate(eventObj.getString("StartTime"));
                        Date endTime = getDate(eventObj.getString("EndTime"));
                        Event event = new Event(posterId, "", startTime, endTime, posterUrl);
                        // Only events that end after now are kept. An EndTime that fails to parse
                        // becomes the parse time, which is not after this later now, so the event
                        // is dropped.
                        if (event.endTime.after(new Date())) {
                            events.add(event);
                        }
                    }
                    Channel channel = new Channel(id, name, zapNumber, logoUrl, events);
                    // Channels missing from saved settings are allowed by default.
                    if (obj.has(id)) {
                        channel.allowed = obj.getBoolean(id);
                    } else {
                        channel.allowed = true;
                    }
                    channels.add(channel);
                    if (channel.allowed) {
                        allowedChannels.add(channel);
                    }
                }
                Log.v("Channels Service", "Set Finished " + channels.size() + ", " + allowedChannels.size() + " channels, allowed");
                result = "Ok";

            } catch (Exception e) {
                // A missing field in any channel aborts the parse. The previous lists stay, and the
                // promise is rejected with the message.
                result = e.getMessage();
            }
            // "Ok" marks success; any other value is an exception message that onPostExecute uses
            // for rejection.
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. The flag is cleared before resolving, so a done callback
            // can start a fresh fetch.
            isWorkingOnLinear = false;
            if (result.equals("Ok")) {
                linearChannels = channels;
                allowedLinearChannels = allowedChannels;
                deferred.resolve(linearChannels);
            } else {
                deferred.reject(result);
            }
        }
    }

    // This method translates a string into a Date object.
    private Date getDate(String stringDate) {
        // Expects 14 digits running from year to second and parses them in the default time zone.
        // An unparseable string yields the current time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date d = new Date();
        try {
            d = format.parse(stringDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Receives the allowed list, never the full one.
     */
    public interface LinearChannelsUpdateInterface {
        void onUpdate(ArrayList<Channel> linearChannels);
    }
}
