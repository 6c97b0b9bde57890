/*
 * Screen where each linear channel can be allowed or blocked. onCreate shows a spinner and asks
 * ChannelsService for all linear channels. When that promise resolves, it swaps in a new adapter
 * over the loaded list, sets the select-all button to show whether every channel is allowed, and
 * dismisses the spinner whether the load worked or failed. A row's button and the select-all
 * button both flip allowed on the Channel objects in linearChannels, pass each changed channel to
 * updateLinearChannel, and keep the select-all state in step.
 */
package com.sysazo.hotkiddo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDoneCallback;
import org.jdeferred.android.AndroidExecutionScope;
import org.jdeferred.android.AndroidFailCallback;

public class ChannelSettingsActivity extends Activity {
    private ListView linearChannelsList;
    private LinearChannelsAdapter linearChannelsAdapter;
    /**
     * Starts empty, so the first adapter shows no rows until the load finishes and onDone replaces
     * this list.
     */
    private ArrayList<Channel> linearChannels = new ArrayList<>();
    private ChannelsService channelsService = ChannelsService.getInstance();
    private TransparentProgressDialog pd;
    private ImageButton selectAll;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    protected UtilService utilService = UtilService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_settings);
        pd = new TransparentProgressDialog(this, R.drawable.spinner);
        linearChannelsList = findViewById(R.id.channelsList);
        linearChannelsAdapter = new LinearChannelsAdapter(this, linearChannels);
        linearChannelsList.setAdapter(linearChannelsAdapter);
        // Stays visible until the always callback dismisses it, after success or failure alike.
        pd.show();
        selectAll = findViewById(R.id.selectAll);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of the button's own state, and each channel is
                // saved one by one. For example, with three channels of which one is blocked, the
                // button is unselected, so a click allows all three and calls updateLinearChannel
                // three times.
                boolean selectAllFlag = !selectAll.isSelected();
                selectAll.setSelected(selectAllFlag);
                for (int i = 0; i < linearChannels.size(); i++) {
                    linearChannels.get(i).allowed = selectAllFlag;
                    channelsService.updateLinearChannel(getApplicationContext(), linearChannels.get(i));
                }
                linearChannelsAdapter.notifyDataSetChanged();
            }
        });
        channelsService.getAllLinearChannels(this, false).done(new AndroidDoneCallback() {
            @Override
            public AndroidExecutionScope getExecutionScope() {
                return null;
            }

            @Override
            public void onDone(Object result) {
                // Unchecked cast; the resolved value must be an ArrayList of Channel or this
                // throws ClassCastException.
                linearChannels = (ArrayList<Channel>) result;
                // The adapter is rebuilt over the same list the row click handler indexes, so an
                // adapter position matches a linearChannels index.
                linearChannelsAdapter = new LinearChannelsAdapter(getApplicationContext(), linearChannels);
                linearChannelsList.setAdapter(linearChannelsAdapter);
                // Stays true for an empty list, so with zero channels the select-all button is
                // shown selected.
                boolean allAllowed = true;
                for(int i = 0; i < linearChannels.size(); i++){
                    if(!linearChannels.get(i).allowed){
                        allAllowed = false;
                    }
                }
                selectAll.setSelected(allAllowed);
            }
        }).fail(new AndroidFailCallback() {
            @Override
            public AndroidExecutionScope getExecutionScope() {
                return null;
            }

            @Override
            public void onFail(Object result) {
                // The rejection value is cast to String and shown as the error toast.
                Toast.makeText(ChannelSettingsActivity.this, (String) result, Toast.LENGTH_LONG).show();
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                pd.dismiss();
            }
        });
        utilService.setFont(this, ((ViewGroup) getWindow().getDecorView()).getChildAt(0));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adapter over one channel list. Each row shows the zap number, name and logo, plus a toggle
     * that saves the channel's allowed flag.
     */
    public class LinearChannelsAdapter extends BaseAdapter {
        private ArrayList<Channel> channels;
        private Context context;
        LayoutInflater inflater;

        public LinearChannelsAdapter(Context c, ArrayList<Channel> linearChannels) {
            this.context = c;
            this.channels = linearChannels;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return channels.size();
        }

        public Object getItem(int position) {
            return channels.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated and looked up only when no row is being recycled, then cached in
            // the row's tag through a ViewHolder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.channel_settings_item, null);
                holder = new ViewHolder();
                holder.zapNumber = convertView.findViewById(R.id.channelZapNumber);
                // Fonts are applied only when a row is inflated; a recycled row keeps the font it
                // already has.
                utilService.setFont(getApplicationContext(), holder.zapNumber, 2);
                holder.logo = convertView.findViewById(R.id.channelLogo);
                holder.name = convertView.findViewById(R.id.channelName);
                utilService.setFont(getApplicationContext(), holder.name, 1);
                holder.chb = convertView.findViewById(R.id.channelCHB);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Concatenating with an empty string turns the Integer into text; setText with an int
            // would treat it as a resource id.
            holder.zapNumber.setText("" + channels.get(position).zapNumber);
            holder.name.setText(channels.get(position).name);
            // Picasso loads the logo from its URL asynchronously into the row's image view.
            Picasso.with(context).load(channels.get(position).logoUrl).into(holder.logo);
            holder.chb.setSelected(channels.get(position).allowed);
            // The listener is replaced on every bind, so a recycled row acts on its current
            // position rather than the one it first showed.
            holder.chb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips and saves the channel, updates this button, then rescans every channel
                    // so select-all shows selected only when none is blocked.
                    linearChannels.get(position).allowed = !linearChannels.get(position).allowed;
                    channelsService.updateLinearChannel(context, linearChannels.get(position));
                    v.setSelected(linearChannels.get(position).allowed);
                    boolean allAllowed = true;
                    for(int i = 0; i < linearChannels.size(); i++){
                        if(!linearChannels.get(i).allowed){
                            allAllowed = false;
                        }
                    }
                    selectAll.setSelected(allAllowed);
                }
            });
            return convertView;
        }
    }

    /**
     * Child views of one row, kept as the row view's tag so they are found only once.
     */
    static class ViewHolder {
        int position;
        TextView zapNumber;
        ImageView logo;
        TextView name;
        ImageButton chb;
    }
}
