/*
 * Fills the main device list. Each row shows a type icon, status text, name, snapshot, a
 * credential warning and controls that depend on the device type, and click listeners carry the
 * row's Device. Listeners check the device's status at click time and act only when it is 100,
 * which showStatus labels online; they open settings, terminal or user-account screens with the
 * device id in the "did" extra. The arming toggle flips the Device's zone-arming flag, sends a
 * command and redraws the list at once. It then posts the Device to sendHandler, which asks the
 * device for its state again three seconds later.
 */
package hsl.p2pipcam.activity.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hsl.p2pipcam.activity.DeviceSettingActivity;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.activity.SwitchWifiActivity;
import hsl.p2pipcam.activity.WvrDeviceSettingActivity;
import hsl.p2pipcam.activity.WvrDeviceTerminalActivity;
import hsl.p2pipcam.manager.Device;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class DeviceAdapter extends ArrayAdapter<Device> {
	
	private LayoutInflater inflater;
	/**
	 * Used by the listeners and showUserDialog to start activities and to show toasts and dialogs.
	 */
	private Context context;
	
	public DeviceAdapter(Context context, List<Device> objects) {
		super(context, 0, objects);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DeviceHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.device_list_item, null);
			 holder = new DeviceHolder(convertView);
			 convertView.setTag(holder);
		}else{
			holder = (DeviceHolder) convertView.getTag();
		}
		Device model = getItem(position);
		
		// Type codes choose the type icon. Any code not listed, for example 5, falls back to the
		// camera icon, so a recycled row never keeps the previous device's type icon.
		if (model.getDeviceModel().getDeviceType() == 0) {
			holder.deviceTypeItem.setImageResource(R.drawable.index_icon_ipc);
		} 
		else if (model.getDeviceModel().getDeviceType() == 1)
		{
			holder.deviceTypeItem.setImageResource(R.drawable.index_icon_wvr);
		}
		else if (model.getDeviceModel().getDeviceType() == 3) {
			holder.deviceTypeItem.setImageResource(R.drawable.index_smart_icon_ipc);
		}
		else if (model.getDeviceModel().getDeviceType() == 4) {
			holder.deviceTypeItem.setImageResource(R.drawable.index_doorbell);
		}
		else if (model.getDeviceModel().getDeviceType() == 2) {
			holder.deviceTypeItem.setImageResource(R.drawable.index_icon_switch);
		}
		else if (model.getDeviceModel().getDeviceType() == 7) {
			holder.deviceTypeItem.setImageResource(R.drawable.light__type_icon);
		}
		else
		{
			holder.deviceTypeItem.setImageResource(R.drawable.index_icon_ipc);
		}
 
		// The warning appears only for online devices. The tests run in order: empty password,
		// then isNum(), then a username equal to "admin", and the first match picks the text. Each
		// branch sets visibility, text and listener, so a recycled row cannot keep another
		// device's warning or click target.
		if (model.getStatus() == 100) {
			if (TextUtils.isEmpty(model.getDeviceModel().getPassword())) {
				holder.warn_item.setVisibility(View.VISIBLE);
				holder.weak_pwd_item.setVisibility(View.VISIBLE);
				holder.weak_pwd_item.setText(R.string.user_empty_pwd1_lable);
				holder.warn_item.setOnClickListener(new WarnListener(model));
			}
			else if (model.getDeviceModel().isNum()) 
			{
				holder.warn_item.setVisibility(View.VISIBLE);
				holder.weak_pwd_item.setVisibility(View.VISIBLE);
				holder.weak_pwd_item.setText(R.string.user_weak_pwd1_lable);
				holder.warn_item.setOnClickListener(new WarnListener(model));
			}else if(model.getDeviceModel().getUsername().equals("admin") ){
				holder.warn_item.setVisibility(View.VISIBLE);
				holder.weak_pwd_item.setVisibility(View.VISIBLE);
				holder.weak_pwd_item.setText(R.string.user_weak_name1_lable);
				holder.warn_item.setOnClickListener(new WarnListener(model));
			}
			else {
				holder.warn_item.setVisibility(View.GONE);
				holder.weak_pwd_item.setVisibility(View.GONE);
				holder.weak_pwd_item.setText("");
				holder.warn_item.setOnClickListener(null);
			}
		}
		else {
			// Devices that are not online never show the warning, even with an empty password,
			// because the checks above run only at status 100.
			holder.weak_pwd_item.setText("");
			holder.warn_item.setVisibility(View.GONE);
			holder.weak_pwd_item.setVisibility(View.GONE);
			holder.warn_item.setOnClickListener(null);
		}
		
		showStatus(holder.deviceStatusItem, model.getStatus());
		
		holder.deviceNameItem.setText(model.getDeviceModel().getDevName());
 		
		// Bound for every device. SettingListener reads the status when clicked, so a device that
		// comes online after binding can be opened without a redraw.
		holder.deviceSettingItem.setOnClickListener(new SettingListener(model));
		
		showImage(holder.deviceImgItem, model);
		// Hidden first because only type 1 turns it back on below, which keeps a recycled row from
		// showing the terminal button for another type.
		holder.wvr_item.setVisibility(View.GONE);
		// Types 3 and 1 share the lock control: zone arming 0 shows the unlocked icon and any
		// other value shows the locked one. Type 1 also gets the terminal button.
		if (model.getDeviceModel().getDeviceType() == 3) {
			if (model.getZoneArming() == 0) {
				holder.smartControlItem.setImageResource(R.drawable.wvr_unlock_icon);
			}
			else {
				holder.smartControlItem.setImageResource(R.drawable.wvr_lock_icon);
			}
			
			holder.smartControlItem.setVisibility(View.VISIBLE);
			holder.smartControlItem.setOnClickListener(new SmartControlListener(model));
		}
		else if (model.getDeviceModel().getDeviceType() == 1) {
			if (model.getZoneArming() == 0) {
				holder.smartControlItem.setImageResource(R.drawable.wvr_unlock_icon);
			}
			else {
				holder.smartControlItem.setImageResource(R.drawable.wvr_lock_icon);
			}
			
			holder.smartControlItem.setVisibility(View.VISIBLE);
			holder.smartControlItem.setOnClickListener(new SmartControlListener(model));
			holder.wvr_item.setVisibility(View.VISIBLE);
			holder.wvr_item.setOnClickListener(new WvrTerminalListener(model));
		}
		else {
			// Other types only hide the control. A listener set during an earlier bind stays
			// attached but cannot be clicked while the view is gone.
			holder.smartControlItem.setVisibility(View.GONE);
		}
		// The two labels copy their buttons' visibility, so this must run after both buttons have
		// been set above.
		holder.smartControlText.setVisibility(holder.smartControlItem.getVisibility());
		holder.wvrText.setVisibility(holder.wvr_item.getVisibility());
		
		return convertView;
	}
	
	/**
	 * Sets the background rather than the image content. Type 1 always shows the fixed recorder
	 * picture. Other types use the device's snapshot bitmap when there is one and the vidicon
	 * picture otherwise.
	 */
	private void showImage(ImageView imgItem,Device device)
	{
		if (device.getDeviceModel().getDeviceType() == 1) {
			imgItem.setBackgroundResource(R.drawable.index_wvr_icon);
		}
		else
		{
			if (device.getBitmap() != null)
			{
				Drawable drawable = new BitmapDrawable(device.getBitmap());
				imgItem.setBackgroundDrawable(drawable);
			}
			else
			{
				imgItem.setBackgroundResource(R.drawable.vidicon);
			}
		}
	}

	/**
	 * Maps a connection status code to its label: 0 and 12 both read as connecting, 100 as online,
	 * and any unlisted code, for example 2, falls to the unknown label. The default branch means
	 * the initial -1 is never passed to setText.
	 */
	private void showStatus(TextView statusItem, int status)
	{
		int resid=-1;
		switch (status) {
		case 0:
			resid = R.string.pppp_status_connecting;
			break;
		case 1:
			resid = R.string.pppp_status_connect_log_errer;
			break;
		case 11:
			resid = R.string.pppp_status_disconnect;
			break;
		case 12:
			resid = R.string.pppp_status_connecting;
			break;
		case 5:
			resid = R.string.pppp_status_invalid_id;
			break;
		case 100:
			resid = R.string.pppp_status_online;
			break;
		case 101:
			resid = R.string.pppp_status_connect_failed;
			break;
		case 9:
			resid = R.string.device_not_on_line;
			break;
		case 10:
			resid = R.string.pppp_status_connect_timeout;
			break;
		default:
			resid=R.string.pppp_status_unknown;
			break;
		}
		statusItem.setText(resid);
	}
	
	/**
	 * Holds every view getView touches in one row, found once when the row is inflated.
	 */
	private class DeviceHolder{
		public ImageView deviceImgItem;
		private TextView deviceNameItem;
		private ImageView deviceTypeItem;
		private TextView deviceStatusItem;
		private ImageView deviceSettingItem;
		private ImageView smartControlItem;
		private ImageView wvr_item;
		private TextView smartControlText;
		private TextView wvrText;
		public ImageView warn_item;
		public TextView weak_pwd_item;
		public DeviceHolder(View view){
			wvr_item = (ImageView) view.findViewById(R.id.wvr_item);
			deviceImgItem = (ImageView) view.findViewById(R.id.device_img_item);
			deviceNameItem = (TextView) view.findViewById(R.id.device_name_item);
			deviceTypeItem = (ImageView) view.findViewById(R.id.device_type_item);
			deviceStatusItem = (TextView) view.findViewById(R.id.device_status_item);
			deviceSettingItem = (ImageView) view.findViewById(R.id.device_setting_item);
			smartControlItem = (ImageView) view.findViewById(R.id.smart_control_item);
			warn_item = (ImageView) view.findViewById(R.id.warn_item);
			weak_pwd_item = (TextView) view.findViewById(R.id.weak_pwd_item);
			smartControlText = (TextView) view.findViewById(R.id.smart_control_text);
			wvrText = (TextView) view.findViewById(R.id.wvr_text);
		}
	}
	
	private class SettingListener implements View.OnClickListener
	{
		private Device model;
		public SettingListener(Device model)
		{
			this.model = model;
		}

		/**
		 * For an online device, an empty password sends the user to the account dialog instead of
		 * settings. Otherwise type 1 opens the recorder settings, type 2 the switch Wi-Fi screen
		 * and every other type the general device settings, each with the device id as "did".
		 */
		@Override
		public void onClick(View arg0) {
			
			if (model.getStatus() == 100) {
				if(TextUtils.isEmpty(model.getDeviceModel().getPassword())){
					showUserDialog(model,R.string.user_empty_pwd_lable);
				}else{
					if (model.getDeviceModel().getDeviceType() == 1) {
						Intent intent = new Intent(context,WvrDeviceSettingActivity.class);
						intent.putExtra("did", model.getDeviceModel().getDevID());
						context.startActivity(intent);
					}else if(model.getDeviceModel().getDeviceType() == 2){
						Intent intent = new Intent(context,SwitchWifiActivity.class);
						intent.putExtra("did", model.getDeviceModel().getDevID());
						context.startActivity(intent);
					}
					else{
						Intent intent = new Intent(context,DeviceSettingActivity.class);
						intent.putExtra("did", model.getDeviceModel().getDevID());
						context.startActivity(intent);
					}
				}
			}else{
				Toast.makeText(context, R.string.main_setting_prompt, Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	private class SmartControlListener implements View.OnClickListener
	{
		private Device model;
		public SmartControlListener(Device model)
		{
			this.model = model;
		}

		/**
		 * Works only for online devices of type 3 or 1; other types do nothing on click. Arming 0
		 * builds command 10 and sets the flag to 1, and arming 1 builds command 11 and sets it to
		 * 0. For a type 3 device at arming 0, the sent JSON holds command 10 and audio_enable 0. A
		 * flag value other than 0 or 1 sends JSON without a command and leaves the flag unchanged.
		 * The list is redrawn from the local flag before the device replies, and the delayed
		 * message then fetches the real state.
		 */
		@Override
		public void onClick(View arg0) {
			try {
				if (model.getStatus() == 100)
				{
					if (model.getDeviceModel().getDeviceType() == 3)
					{
						JSONObject obj = new JSONObject();
						if (model.getZoneArming() == 0) {
							obj.put("command", 10);
							model.setZoneArming(1);
						}
						else if (model.getZoneArming() == 1){
							obj.put("command", 11);
							model.setZoneArming(0);
						}
						obj.put("audio_enable", 0);
						model.setProtection(obj.toString());
						notifyDataSetChanged();
	 					Message msg = sendHandler.obtainMessage(0,model);
	 					sendHandler.sendMessageDelayed(msg, 3*1000);
					}
					else if (model.getDeviceModel().getDeviceType() == 1)
					{
						JSONObject obj = new JSONObject();
						if (model.getZoneArming() == 0) {
							obj.put("command", 10);
							obj.put("value", 0);
							model.setZoneArming(1);
						}
						else if (model.getZoneArming() == 1){
							obj.put("command", 11);
							obj.put("value", 0);
							model.setZoneArming(0);
						}
						// The recorder path adds "value" 0 to the command and sends it through
						// setWvrDeviceParam with code 8217 instead of setProtection.
						model.setWvrDeviceParam(8217, obj.toString());
						Message msg = sendHandler.obtainMessage(0,model);
						notifyDataSetChanged();
	 					sendHandler.sendMessageDelayed(msg, 3*1000);
					}
				}else {
					Toast.makeText(context, R.string.main_setting_prompt, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	//延时重新获取设备状态
	private Handler sendHandler = new Handler() {

		// msg.obj is the Device posted by SmartControlListener. Type 3 reloads its smart alarm
		// camera list, and type 1 requests parameter 8474. Any other type is ignored. The Handler
		// was created without a Looper argument, so this runs on the thread that built the
		// adapter.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Device device = (Device) msg.obj;
			if (device.getDeviceModel().getDeviceType() == 3)
			{
				device.getSmartAlarmCamList();
			}
			else if (device.getDeviceModel().getDeviceType() == 1)
			{
				//获取设备参数
				device.getWvrDeviceParam(8474);
			}
		}
	};
	
	private class WarnListener implements View.OnClickListener
	{
		private Device model;
		public WarnListener(Device model)
		{
			this.model = model;
		}

		/**
		 * Repeats getView's checks in the same order at click time to pick the dialog text. If
		 * none matches any more, or the device is not online, the click does nothing and shows no
		 * toast.
		 */
		@Override
		public void onClick(View arg0) {
			
			if (model.getStatus() == 100) {
				//检测密码安全性
				if(TextUtils.isEmpty(model.getDeviceModel().getPassword())){
					showUserDialog(model,R.string.user_empty_pwd_lable);
				}else if(model.getDeviceModel().isNum()){
					showUserDialog(model,R.string.user_weak_pwd_lable);
				}else if(model.getDeviceModel().getUsername().equals("admin")){
					showUserDialog(model,R.string.user_weak_name_lable);
				}
			}
		}
	 }
	
	private class WvrTerminalListener implements View.OnClickListener
	{
		private Device model;
		public WvrTerminalListener(Device model)
		{
			this.model = model;
		}

		@Override
		public void onClick(View arg0) {
			
			// Opens the recorder terminal screen only for an online device; otherwise it shows the
			// same prompt as the settings button.
			if (model.getStatus() == 100) {
				Intent intent = new Intent(context,WvrDeviceTerminalActivity.class);
				intent.putExtra("did", model.getDeviceModel().getDevID());
				context.startActivity(intent);
			}else{
				Toast.makeText(context, R.string.main_setting_prompt, Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	/**
	 * Shows strId as the message. OK dismisses the dialog and opens SettingUserActivity for this
	 * device's id. Cancel has no listener, so it only closes the dialog.
	 */
	public void showUserDialog(final Device device,int strId){
		AlertDialog.Builder builder =new AlertDialog.Builder(context);
		builder.setMessage(strId);
		          
		builder.setPositiveButton(R.string.str_ok,new DialogInterface.OnClickListener() {
		     
		      @Override
		      public void onClick(DialogInterface dialog, int whichButton) {
			         dialog.dismiss();
			         Intent intent = new Intent(context, SettingUserActivity.class);
				     intent.putExtra("did", device.getDeviceModel().getDevID());
				     context.startActivity(intent);
		      }
		});
	            builder.setNegativeButton(R.string.str_cancel, null);
	            builder.show();
	 }
}
