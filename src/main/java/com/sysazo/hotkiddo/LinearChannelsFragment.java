/*
 * Shows the allowed linear channels in a grid, and tapping a cell sends that channel's zap number
 * to the box over the web socket. On creation it shows the progress dialog and asks
 * ChannelsService for the channel list. It keeps only the entries flagged allowed and switches the
 * empty-state label on or off. It also registers for later updates, which replace the list
 * wholesale, without the allowed filter, and refresh the adapter. The inner adapter binds each
 * channel to a recycled cell: zap number, logo, the first event's poster, and a background chosen
 * by grid position.
 */
package com.sysazo.hotkiddo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDoneCallback;
import org.jdeferred.android.AndroidExecutionScope;
import org.jdeferred.android.AndroidFailCallback;

public class LinearChannelsFragment  extends BaseFragment {

	private ChannelsService channelsService = ChannelsService.getInstance();
	private ArrayList<Channel> linearChannels;
	private LinearChannelsAdapter linearChannelsAdapter;
	private GridView linearChannelsGrid;
	private TextView noChannels;
	/**
	 * Background selectors applied in getView by position modulo the array length; with these 12
	 * entries, position 13 gets index 1, the baby selector.
	 */
	int[] bgs = { R.drawable.kids_channel_selector, R.drawable.baby_channel_selector, R.drawable.disney_channel_selector,
			R.drawable.disney_junior_channel_selector, R.drawable.hop_channel_selector, R.drawable.hop_israel_channel_selector,
			R.drawable.jim_jam_channel_selector, R.drawable.junior_channel_selector, R.drawable.logi_channel_selector,
			R.drawable.loli_channel_selector, R.drawable.nick_jr_channel_selector, R.drawable.nikcelodeon_channel_selector };



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.channels_linear, container, false);
		// This one list object is shared by reference with every adapter built here, so the click
		// handler, onDone and the update callback all read and write what the grid shows.
		linearChannels = new ArrayList<Channel>();
		linearChannelsGrid = v.findViewById(R.id.linear_channels_grid);
		noChannels = v.findViewById(R.id.no_channels);
		linearChannelsAdapter = new LinearChannelsAdapter(getActivity(), linearChannels);
		linearChannelsGrid.setAdapter(linearChannelsAdapter);
		linearChannelsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		    {
		    	utilService.performClick(getActivity());
		        // The position indexes linearChannels directly, which matches the grid because the
		        // adapter reads that same list; the zap number is sent as text together with the
		        // linear mode constant.
		        utilService.sendMsgToSocket(String.valueOf(linearChannels.get(position).zapNumber), BaseActivity.HOT_KIDS_LINEAR, mBound, webSocketMessenger);
		    }
		});

		
		// Shown before the request starts; the always callback below dismisses it whatever the
		// outcome.
		pd.show();
	      channelsService.getLinearChannels(getActivity()).done(new AndroidDoneCallback<ArrayList<Channel>>() {

	              @Override
	              public AndroidExecutionScope getExecutionScope() {
	                  return null;
	              }

	              @Override
	              public void onDone(ArrayList<Channel> result) {
					  // Clearing and refilling, rather than assigning a new list, keeps the object
					  // the click handler indexes. For example, a result of 5 channels with 2 not
					  // allowed leaves 3 cells.
					  linearChannels.clear();
					  for (int i = 0; i < result.size(); i++) {
						  if (result.get(i).allowed) {
							  linearChannels.add(result.get(i));
						  }
					  }
					  // A fresh adapter over the same list is set on the grid, which redraws every
					  // cell.
					  linearChannelsAdapter = new LinearChannelsAdapter(getActivity(), linearChannels);
					  linearChannelsGrid.setAdapter(linearChannelsAdapter);
					  // The label shows when nothing passed the filter, including a non-empty
					  // result whose channels all have allowed false.
					  if (linearChannels.size() == 0) {
						  noChannels.setVisibility(View.VISIBLE);
					  } else {
						  noChannels.setVisibility(View.GONE);
					  }
	              }

	          }).fail(new AndroidFailCallback<String>() {

	              @Override
	              public AndroidExecutionScope getExecutionScope() {
	                  return null;
	              }

	              @Override
	              public void onFail(String result) {
	            	  // The rejection value is a String and is shown as it is in a long toast.
	            	  Toast.makeText(getActivity(), result , Toast.LENGTH_LONG).show();
	              }
	          })
	        	.always(new AlwaysCallback<ArrayList<Channel>, String>() {

		              @Override
		              public void onAlways(Promise.State state, ArrayList<Channel> result, String rejection) {
		            	  // Runs on both success and failure, so the progress dialog dismissed here
		            	  // was shown before the request.
		            	  pd.dismiss();
		              }
	        	});


		// Later pushes copy every channel received, with no allowed filter. notifyDataSetChanged
		// is enough here because the adapter holds the same list object. The class-qualified field
		// is needed because the parameter shadows it.
		channelsService.registerForChanges(new ChannelsService.LinearChannelsUpdateInterface() {
	
			@Override
			public void onUpdate(ArrayList<Channel> linearChannels) {
				LinearChannelsFragment.this.linearChannels.clear();
				LinearChannelsFragment.this.linearChannels.addAll(linearChannels);
				linearChannelsAdapter.notifyDataSetChanged();
				if (LinearChannelsFragment.this.linearChannels.size() == 0) {
					noChannels.setVisibility(View.VISIBLE);
				} else {
					noChannels.setVisibility(View.GONE);
				}
			}
		});
				
		return v;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void handleBroadcast(Context context, Intent intent) {

	}

	@Override
	public void handleMenuClick(Boolean isOpen) {

	}

	@Override
	public void handleDoneClick() {
		
	}

	@Override
	public void handleWebSocketConnection() {
		
	}
	
    public boolean handleBackPressed() {
    	return false;
    }

    /**
     * Caches a cell's child views in its tag, so a recycled cell skips findViewById.
     */
    static class ViewHolder {
        ImageView background;
        ImageView logo;
        ImageView poster;
        int position;
        TextView zapNumber;
    }
    
	public class LinearChannelsAdapter extends BaseAdapter{

		private ArrayList<Channel> channels;
		private Context context;
        LayoutInflater inflater;
        
		/**
		 * Keeps the caller's list by reference rather than copying it, so the caller's changes
		 * appear after notifyDataSetChanged.
		 */
		public LinearChannelsAdapter(Context context, ArrayList<Channel> linearChannels) {
			this.context = context;
			this.channels = linearChannels;
	        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return channels.size();
		}

		@Override
		public Object getItem(int position) {
			return channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it changes whenever the list is reordered.
			return position;
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        final ViewHolder holder;
	        // Inflation and font setup happen only for new cells; recycled cells keep both and
	        // only get their data rebound below.
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.linear_channel_item, null);
	            holder = new ViewHolder();
	            holder.zapNumber = convertView.findViewById(R.id.channelZapNumber);
	            utilService.setFont(getActivity(), holder.zapNumber, 2);
	            holder.logo = convertView.findViewById(R.id.channelLogo);
	            holder.poster = convertView.findViewById(R.id.channelPoster);
	            holder.background = convertView.findViewById(R.id.channeBGImage);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        holder.zapNumber.setText("" + channels.get(position).zapNumber);
			// NO_CACHE makes Picasso skip its cache lookup and fetch from the network on every
			// bind.
			Picasso.with(context).load(channels.get(position).logoUrl).networkPolicy(NetworkPolicy.NO_CACHE).into(holder.logo);
			// Only the first event's poster is used, and only when events is non-empty and its URL
			// is not null; the placeholder covers both loading and load errors.
			if (channels.get(position).events.size() > 0 && channels.get(position).events.get(0).posterUrl != null) {
				Picasso.with(context).load(channels.get(position).events.get(0).posterUrl).networkPolicy(NetworkPolicy.NO_CACHE).error(R.drawable.kiddo_placeholder).placeholder(R.drawable.kiddo_placeholder).into(holder.poster);
			} else {
				// A recycled cell may still be loading the poster of the channel it showed before.
				Picasso.with(context).cancelRequest(holder.poster);
				holder.poster.setImageResource(R.drawable.kiddo_placeholder);
			}
			// cycle through the background selectors by grid position
			holder.background.setImageResource(bgs[position % bgs.length]);
			
	        return convertView;
	    }			
	}	
}
