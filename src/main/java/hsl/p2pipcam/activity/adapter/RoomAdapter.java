/*
 * Renders RoomModel rows as expandable items, each with four connection slots. Tapping a row
 * header opens it and closes every other row. Tapping a slot whose status is 0 marks it as
 * connecting, sends a JSON code naming the room's zone and the slot to the Device given at
 * construction, and posts a delayed message to the Handler from setHandler. Both click paths
 * change model state and call notifyDataSetChanged, after which getView and showStatusView redraw
 * every row from the models. setHandler must run before any slot is tapped.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class RoomAdapter  extends ArrayAdapter<RoomModel>{
	private LayoutInflater inflater;
	private AnimationDrawable animationDrawable;
	private Context context;
	/**
	 * Receives the JSON codes that ConnectingListener builds.
	 */
	private Device device;
	/**
	 * Gets message 1 sixteen seconds after each slot tap; it is null until setHandler runs.
	 */
	private Handler handler;
	/**
	 * This is the same list handed to ArrayAdapter; RoomOcLickListener walks it to close the other
	 * rows.
	 */
	private List<RoomModel> listData;
	
	
	public RoomAdapter(Context context, List<RoomModel> objects,Device device) {
		super(context, 0, objects);
		this.listData = objects;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.device = device;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RoomHolder holder;
		if (convertView == null)
		{
			// Any language other than Chinese gets the room_item_en layout. The choice is made
			// only when a row is inflated, so recycled rows keep the layout they were created
			// with.
			if ((!Locale.getDefault().getLanguage().toString().equals("zh")) && (!Locale.getDefault().getLanguage().toString().equals("zh_CN"))) {
				convertView = inflater.inflate(
						R.layout.room_item_en, null);
			}else {
				convertView = inflater.inflate(
						R.layout.room_item, null);
			}
			
			holder = new RoomHolder(convertView);
			convertView.setTag(holder);
		} else
		{
			holder = (RoomHolder) convertView.getTag();
		}
		RoomModel model = getItem(position);
		holder.nameItem.setText(model.getName());
		showStatusView(model,holder);
		// A fresh listener on each bind ties the header tap to the model shown now, since a
		// recycled view may have held another room before.
		holder.roomItem.setOnClickListener(new RoomOcLickListener(model));
		return convertView;
	}
	
	/**
	 * A slot with status 0 shows the not-connected look, 1 shows the connecting animation and 2
	 * shows the connected background. Only slots at 0 get a click handler, so a slot that is
	 * connecting or connected can't be started again until its status returns to 0.
	 */
	private void showStatusView(RoomModel model,RoomHolder holder){
		if(model.getStatus1() == 0){
			holder.contect_item1.setOnClickListener(new ConnectingListener(model,1));
		}else{
			holder.contect_item1.setOnClickListener(null);
		}
		if(model.getStatus2() == 0){
			holder.contect_item2.setOnClickListener(new ConnectingListener(model,2));
		}else{
			holder.contect_item2.setOnClickListener(null);
		}
		if(model.getStatus3() == 0){
			holder.contect_item3.setOnClickListener(new ConnectingListener(model,3));
		}else{
			holder.contect_item3.setOnClickListener(null);
		}
		if(model.getStatus4() == 0){
			holder.contect_item4.setOnClickListener(new ConnectingListener(model,4));
		}else{
			holder.contect_item4.setOnClickListener(null);
		}
		// Slot styling is applied only to open rows; a closed row hides the whole slot panel and
		// just flips the arrow.
		if(model.isOpen()){
			holder.statusitem.setVisibility(View.VISIBLE);
			holder.arrowItem.setImageResource(R.drawable.index_arrow_down);
			// The remote-control room labels its four slots with fixed function names, and every
			// other room numbers them 1 to 4. Defaults are written first and then overridden by
			// status, so an open recycled row never keeps another room's slot look.
			if(model.getName().equals(context.getResources().getString(R.string.remote_control_lable))){
				holder.contect_item1.setText(context.getResources().getString(R.string.smart_protection_lable));
				holder.contect_item2.setText(context.getResources().getString(R.string.smart_removal_lable));
				holder.contect_item3.setText(context.getResources().getString(R.string.doorbell_lable));
				holder.contect_item4.setText(context.getResources().getString(R.string.smart_emergency_call_lable));
			}else{
				holder.contect_item1.setText("1-"+context.getResources().getString(R.string.smart_no_connect_lable));
				holder.contect_item2.setText("2-"+context.getResources().getString(R.string.smart_no_connect_lable));
				holder.contect_item3.setText("3-"+context.getResources().getString(R.string.smart_no_connect_lable));
				holder.contect_item4.setText("4-"+context.getResources().getString(R.string.smart_no_connect_lable));
			}
			holder.contect_item1.setBackgroundResource(R.drawable.smart_un_contect);
			holder.contect_item2.setBackgroundResource(R.drawable.smart_un_contect);
			holder.contect_item3.setBackgroundResource(R.drawable.smart_un_contect);
			holder.contect_item4.setBackgroundResource(R.drawable.smart_un_contect);
			if(model.getStatus1() == 1){
				holder.contect_item1.setText("1-"+context.getResources().getString(R.string.smart_connectting_lable));
				holder.contect_item1.setBackgroundResource(R.drawable.connecting_anim);
				// The cast relies on connecting_anim being an animation-list drawable; its frames
				// play only once start is called.
				AnimationDrawable animationDrawable = (AnimationDrawable)holder.contect_item1.getBackground();
				animationDrawable.start();
			}else if(model.getStatus1() == 2){
				holder.contect_item1.setBackgroundResource(R.drawable.smart_contect_suc);
				if(model.getName().equals(context.getResources().getString(R.string.remote_control_lable))){
					holder.contect_item1.setText(context.getResources().getString(R.string.smart_protection_lable));
				}else{
					holder.contect_item1.setText("1-"+context.getResources().getString(R.string.connected));
				}
				
			}
			if(model.getStatus2() == 1){
				holder.contect_item2.setText("2-"+context.getResources().getString(R.string.smart_connectting_lable));
				holder.contect_item2.setBackgroundResource(R.drawable.connecting_anim);
				AnimationDrawable animationDrawable = (AnimationDrawable)holder.contect_item2.getBackground();
				animationDrawable.start();
			}else if(model.getStatus2() == 2){
				holder.contect_item2.setBackgroundResource(R.drawable.smart_contect_suc);
				if(model.getName().equals(context.getResources().getString(R.string.remote_control_lable))){
					holder.contect_item2.setText(context.getResources().getString(R.string.smart_removal_lable));
				}else{
					holder.contect_item2.setText("2-"+context.getResources().getString(R.string.connected));
				}
			}
			if(model.getStatus3() == 1){
				holder.contect_item3.setText("3-"+context.getResources().getString(R.string.smart_connectting_lable));
				holder.contect_item3.setBackgroundResource(R.drawable.connecting_anim);
				AnimationDrawable animationDrawable = (AnimationDrawable)holder.contect_item3.getBackground();
				animationDrawable.start();
			}else if(model.getStatus3() == 2){
				holder.contect_item3.setBackgroundResource(R.drawable.smart_contect_suc);
				if(model.getName().equals(context.getResources().getString(R.string.remote_control_lable))){
					holder.contect_item3.setText(context.getResources().getString(R.string.doorbell_lable));
				}else{
					holder.contect_item3.setText("3-"+context.getResources().getString(R.string.connected));
				}
			}
			if(model.getStatus4() == 1){
				holder.contect_item4.setText("4-"+context.getResources().getString(R.string.smart_connectting_lable));
				holder.contect_item4.setBackgroundResource(R.drawable.connecting_anim);
				AnimationDrawable animationDrawable = (AnimationDrawable)holder.contect_item4.getBackground();
				animationDrawable.start();
			}else if(model.getStatus4() == 2){
				holder.contect_item4.setBackgroundResource(R.drawable.smart_contect_suc);
				if(model.getName().equals(context.getResources().getString(R.string.remote_control_lable))){
					holder.contect_item4.setText(context.getResources().getString(R.string.smart_emergency_call_lable));
				}else{
					holder.contect_item4.setText("4-"+context.getResources().getString(R.string.connected));
				}
			}
		}else{
			holder.statusitem.setVisibility(View.GONE);
			holder.arrowItem.setImageResource(R.drawable.index_arrow);
		}
	}
	
	
	/**
	 * Bound to one slot index, from 1 to 4, of one room.
	 */
	private class ConnectingListener implements View.OnClickListener{
		private RoomModel model;
		private int index;
		public ConnectingListener(RoomModel model,int index){
			this.model = model;
			this.index = index;
		}
		@Override
		public void onClick(View arg0) {
			// The room name, compared against localized labels, picks zone 0 to 7; a name that
			// matches none keeps 0, the same zone as the remote control.
			int zone = 0;
			
			if(model.getName().equals(context.getResources().getString(R.string.remote_control_lable))){
				zone = 0;
			}else if(model.getName().equals(context.getResources().getString(R.string.doorbell_lable))){
				zone = 1;
			}else if(model.getName().equals(context.getResources().getString(R.string.hall_lable))){
				zone = 2;
			}else if(model.getName().equals(context.getResources().getString(R.string.window_lable))){
				zone = 3;
			}else if(model.getName().equals(context.getResources().getString(R.string.balcony_lable))){
				zone = 4;
			}else if(model.getName().equals(context.getResources().getString(R.string.bedroom_lable))){
				zone = 5;
			}else if(model.getName().equals(context.getResources().getString(R.string.courtyard_lable))){
				zone = 6;
			}else if(model.getName().equals(context.getResources().getString(R.string.other_lable))){
				zone = 7;
			}
			try {
				// Slot index n is sent as sit n-1, so the second slot of the hall room sends
				// {"zone":2,"sit":1,"clearAll":0}. The status is set to 1 first so that the redraw
				// below shows the connecting animation.
				switch (index) {
				case 1:
					model.setStatus1(1);
					JSONObject obj1 = new JSONObject();
					obj1.put("zone", zone);
					obj1.put("sit", 0);
					obj1.put("clearAll", 0);
					device.setSmartAlarmCamCode(obj1.toString());
					break;
				case 2:
					model.setStatus2(1);
					JSONObject obj2 = new JSONObject();
					obj2.put("zone", zone);
					obj2.put("sit", 1);
					obj2.put("clearAll", 0);
					device.setSmartAlarmCamCode(obj2.toString());
					break;
				case 3:
					model.setStatus3(1);
					JSONObject obj3 = new JSONObject();
					obj3.put("zone", zone);
					obj3.put("sit", 2);
					obj3.put("clearAll", 0);
					device.setSmartAlarmCamCode(obj3.toString());
					break;
				case 4:
					model.setStatus4(1);
					JSONObject obj4 = new JSONObject();
					obj4.put("zone", zone);
					obj4.put("sit", 3);
					obj4.put("clearAll", 0);
					device.setSmartAlarmCamCode(obj4.toString());
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Message 1 is posted after 16000 ms on every tap, whatever the index; without a prior
			// setHandler call this throws a NullPointerException.
			handler.sendEmptyMessageDelayed(1, 16000);
			// The redraw moves the slot to its connecting look and drops its click handler, since
			// its status is no longer 0.
			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Filled once per inflated row; both room layouts must contain all these ids for the casts and
	 * later calls to work.
	 */
	private class RoomHolder
	{
		public FrameLayout roomItem;
		public TextView nameItem;
		public ImageView arrowItem;
		public LinearLayout statusitem;
		public TextView contect_item1;
		public TextView contect_item2;
		public TextView contect_item3;
		public TextView contect_item4;
		public RoomHolder(View view)
		{
			roomItem = (FrameLayout)view.findViewById(R.id.room_view);
			nameItem = (TextView) view.findViewById(R.id.room_name_item);
			arrowItem = (ImageView) view.findViewById(R.id.arrow_item);
			statusitem = (LinearLayout) view.findViewById(R.id.status_item);
			contect_item1 = (TextView) view.findViewById(R.id.contect_item1);
			contect_item2 = (TextView) view.findViewById(R.id.contect_item2);
			contect_item3 = (TextView) view.findViewById(R.id.contect_item3);
			contect_item4 = (TextView) view.findViewById(R.id.contect_item4);
		}
	}
	
	/**
	 * Toggles this room and closes every other one, so after a tap at most one room is open.
	 */
	private class RoomOcLickListener implements View.OnClickListener{
		private RoomModel model;
		
		public RoomOcLickListener(RoomModel model){
			this.model = model;
		}

		@Override
		public void onClick(View arg0) {
			if(model.isOpen()){
				model.setOpen(false);
			}else{
				model.setOpen(true);
			}
			// Models are compared by reference, so only the tapped instance is skipped.
			for(RoomModel m:listData){
				if(m != model && m.isOpen()){
					m.setOpen(false);
				}
			}
			notifyDataSetChanged();
			
		}
		
	}
}
