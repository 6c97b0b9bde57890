/*
 * Hosts the channel grid fragment and a right-side drawer of settings buttons, and talks to the
 * box through utilService and a bound web socket messenger. On creation it wires the click
 * handlers and builds the device dialog over a shared boxes list. It also restores the saved
 * device id, forces an English locale, ties the pause button and footer to channel updates, and
 * starts channel reloading. Broadcasts from the socket service drive the connection alert and
 * device discovery. On connect it asks for devices, and the "Devices List" reply rebuilds boxes
 * and picks selectedDeviceId. Button clicks and search results are forwarded to the box as socket
 * messages.
 */
package com.sysazo.hotkiddo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	private DrawerLayout drawer;
	private static int channelMode = LINEAR_MODE;
	private ImageButton drawerToggle;
	private ImageButton selectChannelModeBtn, removeChannelModeBtn, channelSettingsBtn, boxSettingsBtn, keyboardSettingsBtn;
	private ImageButton userSettingBtn;
	private ImageButton pausePlayBtn;
	private ImageButton searchBtn;
	private Dialog channelModeDialog;
	private Dialog searchModalDialog;
	private String inputMode = NORMAL_MODE;
	/**
	 * Static, so it is shared across instances. It is restored from preferences in onCreate,
	 * replaced during device discovery, and saved only when the user picks a device in the dialog.
	 */
	public static String selectedDeviceId;
	/**
	 * The one list deviceListDialog was built with; handleBroadcast clears and refills it instead
	 * of replacing it.
	 */
	private ArrayList<Box> boxes;
	private DeviceListDialog deviceListDialog;
	private FragmentManager fragmentManager;
	private ChannelsService channelsService;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		overridePendingTransition(R.anim.slide_up_in_anim, R.anim.stay_anim);
		channelsService = ChannelsService.getInstance();
		drawer = findViewById(R.id.drawer_layout);
		
		drawerToggle = drawer.findViewById(R.id.drawerToggle);
		drawerToggle.setOnClickListener(this);
		
		selectChannelModeBtn = drawer.findViewById(R.id.selectChannelMode);
		selectChannelModeBtn.setOnClickListener(this);
		
        searchBtn = findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(this);
        
        userSettingBtn = drawer.findViewById(R.id.userSettingsBtn);
		channelSettingsBtn = drawer.findViewById(R.id.channelSettingsBtn);
		boxSettingsBtn = drawer.findViewById(R.id.boxSettingsBtn);
		keyboardSettingsBtn = drawer.findViewById(R.id.keyboardSettingsBtn);
		userSettingBtn.setOnClickListener(this);
		channelSettingsBtn.setOnClickListener(this);
		boxSettingsBtn.setOnClickListener(this);
		keyboardSettingsBtn.setOnClickListener(this);

		pausePlayBtn = findViewById(R.id.pauseBtn);
		pausePlayBtn.setOnClickListener(this);
		mHandler = new Handler();
		
        boxes = new ArrayList<Box>();
        deviceListDialog = new DeviceListDialog(this, boxes, new DeviceListDialog.DeviceListDialogInterface() {
			@Override
			public void onDeviceSelected(int index) {
		        // The index refers to the boxes list that deviceListDialog was built with and is later
		        // updated from.
		        selectedDeviceId = boxes.get(index).id;
				// Saved so the next onCreate can restore it from settings; commit writes
				// synchronously.
				editor.putString(SELECTED_DEVICE_ID, selectedDeviceId);
				editor.commit();
			}
        });
        
        fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace keeps just one channels fragment in the container even if onCreate runs again.
		transaction.replace(R.id.channels_root, new LinearChannelsFragment());
		transaction.commit();        

        channelModeDialog = new Dialog(this, R.style.fullScreenDialog);
        channelModeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        channelModeDialog.setCancelable(true);
        channelModeDialog.setContentView(R.layout.channel_mode_layout);

        searchModalDialog = new Dialog(this, R.style.fullScreenDialog);
        searchModalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchModalDialog.setCancelable(true);
        searchModalDialog.setContentView(R.layout.search_layout);

        removeChannelModeBtn = channelModeDialog.findViewById(R.id.removeChannelMode);
        removeChannelModeBtn.setOnClickListener(this);
        // Stays null when nothing was saved, which device discovery treats as no previous choice.
        selectedDeviceId = settings.getString(SELECTED_DEVICE_ID, null);

		// Sets both the process default locale and the resource configuration, so text and
		// resources load in English whatever the device setting.
		Locale locale = new Locale("en");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		channelsService.registerForChanges(new ChannelsService.LinearChannelsUpdateInterface() {
			
			@Override
			public void onUpdate(ArrayList<Channel> linearChannels) {
				// An empty channel push hides the pause button and footer; any non-empty one shows
				// them again.
				if (linearChannels.size() == 0) {
					MainActivity.this.findViewById(R.id.pauseBtn).setVisibility(View.GONE);
					MainActivity.this.findViewById(R.id.footer).setVisibility(View.GONE);
				} else {
					MainActivity.this.findViewById(R.id.pauseBtn).setVisibility(View.VISIBLE);
					MainActivity.this.findViewById(R.id.footer).setVisibility(View.VISIBLE);
				}
			}
		});
		
		channelsService.initReload(this);
		utilService.initKeyboardState(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
   @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
        	drawer.closeDrawer(Gravity.RIGHT);
        } else {
        	super.onBackPressed();
        }
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void handleWebSocketConnection() {
        // Sends a message whose what is 1, with zero args, to the socket service; a
        // RemoteException is only logged.
        Message msg = Message.obtain(null, 1, 0, 0);
        try {
            webSocketMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public void handleBroadcast(Context context, Intent intent) {
		String msg = intent.getStringExtra("WEBSOCKET_BROADCAST_MSG");
		if (msg.equals("WEBSOCKET_SERVER_CONNECTED")) {
        	if (alertDialog.isShowing()) {
        		alertDialog.dismiss();
        	}
            // Devices are requested only while none are known, so a reconnect after a successful
            // list sends nothing.
            if (boxes.size() == 0) {
            	utilService.sendMsgToSocket("getDevices", inputMode, mBound, webSocketMessenger);
            }
		} else if (msg.equals("WEBSOCKET_SERVER_DICONNECTED")) {
		} else if (msg.equals("WEBSOCKET_SERVER_CONNECTION_ERROR")) {
			if (!alertDialog.isShowing()) {
				alertDialog.setMessage(getResources().getString(R.string.box_error));
				alertDialog.show();
			}
		} else if (msg.equals("Devices List")) {
            // If the payload or its "Data" array fails to parse, the exception is swallowed before
            // clear runs, so boxes keeps its old contents.
            try {
				// Each row is an array: elements 1 and 0 go to the Box constructor in that order,
				// and element 2 counts as active unless its text is "false". For example, a row
				// with false gives inactive, while "true" or 0 gives active.
				JSONArray jsonArray = new JSONObject(intent.getStringExtra("WEBSOCKET_BROADCAST_DATA")).getJSONArray("Data");
 				boxes.clear();
 				int count = jsonArray.length();
 				for (int i=0; i<count; i++) {
 					try {
						JSONArray jsonArr = jsonArray.getJSONArray(i);
						boolean active = !jsonArr.get(2).toString().equals("false");
						boxes.add(new Box((String) jsonArr.get(1), (String) jsonArr.get(0), active));
 					} catch (Exception e) {
 						e.printStackTrace();
 					} 
 				}
            } catch (Exception e) {
            }
            // The dialog is refreshed even when parsing failed, so it shows whatever boxes now
            // holds.
            deviceListDialog.update(boxes);
            // With two or more boxes, the saved id is kept only if it matches an active box;
            // otherwise the first box is used and the chooser opens unless it is already showing.
            // For example, if the saved box B is inactive, box A is chosen and the dialog shows.
            // This fallback id is not saved to preferences.
            if (boxes.size() > 1) {
            	boolean foundOld = false;
            	if (selectedDeviceId != null) {
	            	for (int i=0; i<boxes.size(); i++) {
	            		if (selectedDeviceId.equals(boxes.get(i).id) && boxes.get(i).active) {
	            			foundOld = true;
	            		}
	            	}
            	}
            	if (!foundOld || selectedDeviceId == null) {
            		selectedDeviceId = boxes.get(0).id;
            	}
            	if (!deviceListDialog.isShowing()) {
	            	if (!foundOld) {
		            	deviceListDialog.show();
	            	}
            	}
            } else {
            	// With zero or one box, no box id is used; the fixed "SERVER" target replaces any
            	// saved id.
            	selectedDeviceId = "SERVER";
            }
		}
	}
	

	@Override
	public void onClick(View v) {
		// Click feedback plays before any branch, so buttons that match no branch still get it.
		utilService.performClick(getApplicationContext());
		if (v == drawerToggle) {
			drawer.openDrawer(Gravity.RIGHT);			
		} else if (v == selectChannelModeBtn) {
			drawer.closeDrawer(Gravity.RIGHT);			
			// The result is not used.
			startActivityForResult(new Intent(getApplicationContext(), SelectModeActivity.class), CHANGE_CHANNEL_MODE);
		} else if (v == removeChannelModeBtn) {
			channelModeDialog.dismiss();
		} else if (v == userSettingBtn) {
			drawer.closeDrawer(Gravity.RIGHT);			
		} else if (v == channelSettingsBtn) {
			drawer.closeDrawer(Gravity.RIGHT);			
			startActivity(new Intent(getApplicationContext(), ChannelSettingsActivity.class));
		} else if (v == boxSettingsBtn) {
			deviceListDialog.show();			
			drawer.closeDrawer(Gravity.RIGHT);			
		} else if (v == keyboardSettingsBtn) {
			drawer.closeDrawer(Gravity.RIGHT);			
			startActivity(new Intent(getApplicationContext(), KeyboardSettingsActivity.class));
		} else if (v == searchBtn) {
			drawer.closeDrawer(Gravity.RIGHT);			
			// Its result code is forwarded as the channel number.
			startActivityForResult(new Intent(getApplicationContext(), SearchActivity.class), SEARCH_CHANNEL);
		} else if (v == pausePlayBtn) {
			// The selected state flips locally on every tap; nothing from the box confirms or
			// corrects it.
			pausePlayBtn.setSelected(!pausePlayBtn.isSelected());
			// key code sent to the box for the pause/play button
			utilService.sendMsgToSocket("63241", inputMode, mBound, webSocketMessenger);
		}
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHANGE_CHANNEL_MODE) {
			switch (resultCode) {
				default:
					break;
			}
		} else if (requestCode == SEARCH_CHANNEL && resultCode != RESULT_CANCELED) {
			// A cancel, as when the user backs out of the search, sends nothing.
			utilService.sendMsgToSocket(String.valueOf(resultCode), HOT_KIDS_LINEAR, mBound, webSocketMessenger);
		}
	}

}
