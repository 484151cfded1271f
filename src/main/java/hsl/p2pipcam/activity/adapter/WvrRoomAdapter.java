/*
 * Lists RoomModel entries as rows that expand. Tapping a row opens it and closes any other open
 * row. An open row shows four slots whose text and background follow each slot's status of 0, 1 or
 * 2. Tapping a slot whose status is 0 sets it to 1, sends a JSON request with the room's zone and
 * the slot number through Device.setWvrDeviceParam, and posts message 1 to the handler 16 seconds
 * later. The channel field opens a dialog of four choices, and each choice sends another JSON
 * request. The adapter changes model fields in place and redraws through notifyDataSetChanged.
 */
package hsl.p2pipcam.activity.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.bean.RoomModel;
import hsl.p2pipcam.manager.Device;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrRoomAdapter extends ArrayAdapter<RoomModel> {
	private LayoutInflater inflater = null;
	/**
	 * The same list passed to the superclass. The row toggle walks it to close the other rooms.
	 */
	private List<RoomModel> listData ;
	/**
	 * Receives every command built by the slot and channel listeners.
	 */
	private Device device ;
	private Context context;
	/**
	 * Holds the most recent channel dialog so a channel choice can dismiss it. Each new dialog
	 * replaces the reference.
	 */
	private Dialog dialog;
	private Handler handler;
	private AnimationDrawable animationDrawable;
	public WvrRoomAdapter(Context context, List<RoomModel> objects,Device device) {
		super(context, 0, objects);
		this.listData=objects;
		this.inflater = LayoutInflater.from(context);
		this.context=context;
		this.device=device;
	}
	/**
	 * Sets the handler that receives message 1 sixteen seconds after a slot tap. It must be set
	 * before any slot is tapped, because the tap uses it without a null check.
	 */
	public void setHandler(Handler handler){
		this.handler=handler;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RoomHolder holder;
		if (convertView == null) {
			// Chinese-language locales get the wvr_room_item layout, and all others get the
			// English layout. The choice is made only when a row is inflated, so a recycled row
			// keeps the layout it was built with.
			if (Locale.getDefault().getLanguage().toString().equals("zh")||Locale.getDefault().getLanguage().toString().equals("zh_CN")) {
				convertView = inflater.inflate(R.layout.wvr_room_item, null);
			} else {
				convertView = inflater.inflate(R.layout.wvr_room_item_en, null);
			}
			holder = new RoomHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (RoomHolder) convertView.getTag();
		}
		final RoomModel model=getItem(position);
		
		holder.nameItem.setText(model.getName());
		// Slot listeners, texts and backgrounds are set again on every bind, because a recycled
		// row may last have shown a different room.
		showStatusView(model,holder);
		String channelLabel=context.getResources().getString(R.string.wvr_ap_channel_lable);
		// The channel is stored from 0 and shown from 1. For example, a stored channel of 0 is
		// displayed as the label followed by "1".
		holder.channel_item.setText(channelLabel+(model.getChannel()+1));
		// New listeners are made on every bind and hold this position's model, so a recycled row
		// never acts on the room it showed before.
		holder.roomItem.setOnClickListener(new RoomOcLickListener(model));
		
		holder.channel_view.setOnClickListener(new OnchannelListener(model));
		return convertView;
	}
	private class RoomHolder {
		public FrameLayout roomItem;
        public TextView nameItem;
        public ImageView arrowItem;
        public LinearLayout statusitem;
        public TextView contect_item1;
        public TextView contect_item2;
        public TextView contect_item3;
        public TextView contect_item4;
        public FrameLayout channel_view;
        public TextView channel_item;
        public RoomHolder(View rowView) {
        	this.roomItem=(FrameLayout) rowView.findViewById(R.id.room_view);
            this.nameItem = (TextView) rowView.findViewById(R.id.room_name_item);
            this.arrowItem=(ImageView) rowView.findViewById(R.id.arrow_item);
            this.statusitem=(LinearLayout) rowView.findViewById(R.id.status_item);
            contect_item1=(TextView) rowView.findViewById(R.id.contect_item1);
            contect_item2=(TextView) rowView.findViewById(R.id.contect_item2);
            contect_item3=(TextView) rowView.findViewById(R.id.contect_item3);
            contect_item4=(TextView) rowView.findViewById(R.id.contect_item4);
            channel_view=(FrameLayout) rowView.findViewById(R.id.channel_view);
            channel_item=(TextView) rowView.findViewById(R.id.channel_item);
        }
    }
	private class OnchannelListener implements OnClickListener{
			private RoomModel model;
			public OnchannelListener(RoomModel model) {
				this.model=model;
			}
		@Override
		public void onClick(View v) {
			showChannelDialog(model);
		}
		
	}
	/**
	 * Builds a new dialog on each call and stores it in the shared field. All four choices get
	 * listeners bound to the same room.
	 */
	private void showChannelDialog(RoomModel model){
		View view = inflater.inflate(R.layout.wvr_smart_channel_item, null);
		dialog=new Dialog(context);
		dialog.setCancelable(true);
		dialog.setTitle(context.getResources().getString(R.string.wvr_select_channel_lable));
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.addContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		dialog.show();
		final TextView channel_item1=(TextView) view.findViewById(R.id.channel_item1);
		final TextView channel_item2=(TextView) view.findViewById(R.id.channel_item2);
		final TextView channel_item3=(TextView) view.findViewById(R.id.channel_item3);
		final TextView channel_item4=(TextView) view.findViewById(R.id.channel_item4);
		channel_item1.setOnClickListener(new SelectedListener(model));
		channel_item2.setOnClickListener(new SelectedListener(model));
		channel_item3.setOnClickListener(new SelectedListener(model));
		channel_item4.setOnClickListener(new SelectedListener(model));
	}
	private class SelectedListener implements OnClickListener{
		
		private RoomModel model;
		
		public SelectedListener(RoomModel model) {
			this.model=model;
		}
		@Override
		public void onClick(View v) {
			// The command comes from comparing the room name with localized strings, from 20 for
			// remote control up to 27 for other. A name that matches none keeps 20. The names must
			// come from the same string resources, or they will not match under the current
			// locale.
			int command=20;
			if (model.getName().equals(context.getResources().getString(R.string.remote_control_lable))) {
				command=20;
			} else if (model.getName().equals(context.getResources().getString(R.string.doorbell_lable))) {
				command=21;
			}else if (model.getName().equals(context.getResources().getString(R.string.hall_lable))) {
				command=22;
			}else if (model.getName().equals(context.getResources().getString(R.string.window_lable))) {
				command=23;
			}else if (model.getName().equals(context.getResources().getString(R.string.balcony_lable))) {
				command=24;
			}else if (model.getName().equals(context.getResources().getString(R.string.bedroom_lable))) {
				command=25;
			}else if (model.getName().equals(context.getResources().getString(R.string.courtyard_lable))) {
				command=26;
			}else if (model.getName().equals(context.getResources().getString(R.string.other_lable))) {
				command=27;
			}
			JSONObject jsonObj = new JSONObject();
			// The id of the tapped choice sets the value from 0 to 3. For example, choosing
			// channel_item3 for the hall room sends {"command":22,"value":2}.
			if (v.getId()==R.id.channel_item1) {
				try {
					jsonObj.put("command", command);
					jsonObj.put("value", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if (v.getId()==R.id.channel_item2) {
				try {
					jsonObj.put("command", command);
					jsonObj.put("value", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if (v.getId()==R.id.channel_item3) {
				try {
					jsonObj.put("command", command);
					jsonObj.put("value", 2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if (v.getId()==R.id.channel_item4) {
				try {
					jsonObj.put("command", command);
					jsonObj.put("value", 3);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Every choice is sent with the same request code. The dialog is closed afterward, but
			// only if it is still showing.
			device.setWvrDeviceParam(8217, jsonObj.toString());
			if (dialog!=null&&dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
	}
	private void showStatusView(RoomModel model,RoomHolder holder){
		
		//set add lister for connecting
		if (model.getStatus1()==0) {
			holder.contect_item1.setOnClickListener(new ConnectingListener(model,1));
		}else {
			holder.contect_item1.setOnClickListener(null);
		}
		if (model.getStatus2()==0) {
			holder.contect_item2.setOnClickListener(new ConnectingListener(model,2));
		}else {
			holder.contect_item2.setOnClickListener(null);
		}
		if (model.getStatus3()==0) {
			holder.contect_item3.setOnClickListener(new ConnectingListener(model,3));
		}else {
			holder.contect_item3.setOnClickListener(null);
		}
		if (model.getStatus4()==0) {
			holder.contect_item4.setOnClickListener(new ConnectingListener(model,4));
		}else {
			holder.contect_item4.setOnClickListener(null);
		}
		// A closed row hides the slot panel and shows the plain arrow, and all slot texts below
		// are set only for open rows.
		if (model.isOpen()) {
			holder.statusitem.setVisibility(View.VISIBLE);
			holder.arrowItem.setImageResource(R.drawable.index_arrow_down);
			// The remote-control room's slots default to four function names, while every other
			// room shows the slot number followed by the not-connected label.
			if (model.getName().equals(context.getResources().getString(R.string.remote_control_lable))) {
				holder.contect_item1.setText(context.getResources().getString(R.string.smart_protection_lable));
				holder.contect_item2.setText(context.getResources().getString(R.string.smart_removal_lable));
				holder.contect_item3.setText(context.getResources().getString(R.string.doorbell_lable));
				holder.contect_item4.setText(context.getResources().getString(R.string.smart_emergency_call_lable));
			} else {
				holder.contect_item1.setText("1-"+context.getResources().getString(R.string.smart_no_connect_lable));
				holder.contect_item2.setText("2-"+context.getResources().getString(R.string.smart_no_connect_lable));
				holder.contect_item3.setText("3-"+context.getResources().getString(R.string.smart_no_connect_lable));
				holder.contect_item4.setText("4-"+context.getResources().getString(R.string.smart_no_connect_lable));
			}
			
			// Backgrounds are reset to the not-connected image before the per-status overrides, so
			// a recycled row never keeps an animated or success background.
			holder.contect_item1.setBackgroundResource(R.drawable.smart_un_contect);
			holder.contect_item2.setBackgroundResource(R.drawable.smart_un_contect);
			holder.contect_item3.setBackgroundResource(R.drawable.smart_un_contect);
			holder.contect_item4.setBackgroundResource(R.drawable.smart_un_contect);
			// Status 1 shows the connecting text over the animated background. The
			// AnimationDrawable is read from the view after setBackgroundResource, so the
			// animation that starts is the one on screen. Status 2 shows the success background:
			// the remote-control room keeps its function name, and other rooms show the slot
			// number followed by the connected label.
			if (model.getStatus1()==1) {
				holder.contect_item1.setText("1-"+context.getResources().getString(R.string.smart_connectting_lable));
				holder.contect_item1.setBackgroundResource(R.drawable.connecting_anim);
				AnimationDrawable animationDrawable = (AnimationDrawable) holder.contect_item1.getBackground();
				animationDrawable.start();
			}else if (model.getStatus1()==2) {
				holder.contect_item1.setBackgroundResource(R.drawable.smart_contect_suc);
				if (model.getName().equals(context.getResources().getString(R.string.remote_control_lable))) {
					holder.contect_item1.setText(context.getResources().getString(R.string.smart_protection_lable));
				} else {
					holder.contect_item1.setText("1-"+context.getResources().getString(R.string.connected));
				}
				
			}
			
			if (model.getStatus2()==1) {
				holder.contect_item2.setText("2-"+context.getResources().getString(R.string.smart_connectting_lable));
				holder.contect_item2.setBackgroundResource(R.drawable.connecting_anim);
				AnimationDrawable animationDrawable = (AnimationDrawable) holder.contect_item2.getBackground();
				animationDrawable.start();
			}else if (model.getStatus2()==2) {
				holder.contect_item2.setBackgroundResource(R.drawable.smart_contect_suc);
				if (model.getName().equals(context.getResources().getString(R.string.remote_control_lable))) {
					holder.contect_item2.setText(context.getResources().getString(R.string.smart_removal_lable));
				} else {
					holder.contect_item2.setText("2-"+context.getResources().getString(R.string.connected));
				}
				
			}
			
			if (model.getStatus3()==1) {
				holder.contect_item3.setText("3-"+context.getResources().getString(R.string.smart_connectting_lable));
				holder.contect_item3.setBackgroundResource(R.drawable.connecting_anim);
				AnimationDrawable animationDrawable = (AnimationDrawable) holder.contect_item3.getBackground();
				animationDrawable.start();
			}else if (model.getStatus3()==2) {
				holder.contect_item3.setBackgroundResource(R.drawable.smart_contect_suc);
				if (model.getName().equals(context.getResources().getString(R.string.remote_control_lable))) {
					holder.contect_item3.setText(context.getResources().getString(R.string.doorbell_lable));
				} else {
					holder.contect_item3.setText("3-"+context.getResources().getString(R.string.connected));
				}
				
				
			}
			
			if (model.getStatus4()==1) {
				holder.contect_item4.setText("4-"+context.getResources().getString(R.string.smart_connectting_lable));
				holder.contect_item4.setBackgroundResource(R.drawable.connecting_anim);
				AnimationDrawable animationDrawable = (AnimationDrawable) holder.contect_item4.getBackground();
				animationDrawable.start();
			}else if (model.getStatus4()==2) {
				holder.contect_item4.setBackgroundResource(R.drawable.smart_contect_suc);
				if (model.getName().equals(context.getResources().getString(R.string.remote_control_lable))) {
					holder.contect_item4.setText(context.getResources().getString(R.string.smart_emergency_call_lable));
				} else {
					holder.contect_item4.setText("4-"+context.getResources().getString(R.string.connected));
				}
				
			}
		
		}else {
			holder.statusitem.setVisibility(View.GONE);
			holder.arrowItem.setImageResource(R.drawable.index_arrow);
		}
	}
	/**
	 * Toggles this room and closes every other open room, comparing by reference. After a tap,
	 * this room is the only one that can be open. The list is then redrawn so the arrows and
	 * panels follow.
	 */
	private class RoomOcLickListener implements OnClickListener{
		private RoomModel model;
		public RoomOcLickListener(RoomModel model) {
			this.model=model;
		}
		@Override
		public void onClick(View v) {
			if (model.isOpen()) {
				model.setOpen(false);
			}else {
				model.setOpen(true);
			}
			for (RoomModel md : listData) {
				if (md!=model) {
					if (md.isOpen()) {
						md.setOpen(false);
					}
				}
			}
			notifyDataSetChanged();
		}
		
	}
	/**
	 * The index, from 1 to 4, is given by showStatusView and names the slot that was tapped.
	 */
	private class ConnectingListener implements OnClickListener{
		private RoomModel model;
		private int index;
		public ConnectingListener(RoomModel model,int index){
			this.model=model;
			this.index=index;
		}
		@Override
		public void onClick(View v) {
			// The zone comes from the room name, from 0 for remote control up to 7 for other. A
			// name that matches none keeps 0.
			int zone=0;
			if (model.getName().equals(context.getResources().getString(R.string.remote_control_lable))) {
				zone=0;
			} else if (model.getName().equals(context.getResources().getString(R.string.doorbell_lable))) {
				zone=1;
			}else if (model.getName().equals(context.getResources().getString(R.string.hall_lable))) {
				zone=2;
			}else if (model.getName().equals(context.getResources().getString(R.string.window_lable))) {
				zone=3;
			}else if (model.getName().equals(context.getResources().getString(R.string.balcony_lable))) {
				zone=4;
			}else if (model.getName().equals(context.getResources().getString(R.string.bedroom_lable))) {
				zone=5;
			}else if (model.getName().equals(context.getResources().getString(R.string.courtyard_lable))) {
				zone=6;
			}else if (model.getName().equals(context.getResources().getString(R.string.other_lable))) {
				zone=7;
			}
			try {
				// Slot n sets its status to 1 and sends {"zone":zone,"sit":n-1,"clearAll":0} under
				// one request code. For example, slot 3 in the bedroom sends zone 5 and sit 2.
				// Status 1 makes the redraw show the connecting animation and removes the slot's
				// tap listener.
				switch (index) {
				case 1:
					model.setStatus1(1);
					JSONObject jObj1 = new JSONObject();
					jObj1.put("zone", zone);
					jObj1.put("sit", 0);
					jObj1.put("clearAll", 0);
					device.setWvrDeviceParam(8215, jObj1.toString());
					break;
				case 2:
					model.setStatus2(1);
					JSONObject jObj2 = new JSONObject();
					jObj2.put("zone", zone);
					jObj2.put("sit", 1);
					jObj2.put("clearAll", 0);
					device.setWvrDeviceParam(8215, jObj2.toString());
					break;
				case 3:
					model.setStatus3(1);
					JSONObject jObj3 = new JSONObject();
					jObj3.put("zone", zone);
					jObj3.put("sit", 2);
					jObj3.put("clearAll", 0);
					device.setWvrDeviceParam(8215, jObj3.toString());
					break;
				case 4:
					model.setStatus4(1);
					JSONObject jObj4 = new JSONObject();
					jObj4.put("zone", zone);
					jObj4.put("sit", 3);
					jObj4.put("clearAll", 0);
					device.setWvrDeviceParam(8215, jObj4.toString());
					break;

				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Posts message 1 after 16000 milliseconds. The caller's handler decides what happens
			// then. The redraw right after shows the new status 1 at once.
			handler.sendEmptyMessageDelayed(1, 16*1000);
			notifyDataSetChanged();
		}
		
	}
}
