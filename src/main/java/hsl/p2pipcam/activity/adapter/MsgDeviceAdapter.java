/*
 * Renders Device entries as list rows showing a type icon, the device name, a status text and a
 * thumbnail. getView reuses one DeviceHolder per recycled row. It hands the numeric connection
 * status to showStatus, which turns it into a string resource, and the thumbnail to showImage,
 * which picks the background image. Every value is read from the Device and its DeviceModel on
 * each bind, so the list shows changes only after it is refreshed.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;

import java.util.List;

import security.ipcam.R;

public class MsgDeviceAdapter extends ArrayAdapter<Device>
{
	private LayoutInflater inflater;
	private Context context;
	public MsgDeviceAdapter(Context context, List<Device> objects)
	{
		super(context, 0, objects);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DeviceHolder holder;
		if (convertView == null)
		{
			// Inflated with a null parent, and the holder is stored as the tag so recycled rows
			// skip the view lookups.
			convertView = inflater.inflate(
					R.layout.msg_device_list_item, null);
			holder = new DeviceHolder(convertView);
			convertView.setTag(holder);
		} else
		{
			holder = (DeviceHolder) convertView.getTag();
		}
		Device model = getItem(position);
		// Maps the device type to its icon: types 0, 1, 2, 3, 4 and 7 each have one, and any other
		// type leaves the icon unchanged.
		if(model.getDeviceModel().getDeviceType() == 0){
			holder.deviceTypeItem.setImageResource(R.drawable.index_icon_ipc);
		}else if(model.getDeviceModel().getDeviceType() == 1){
			holder.deviceTypeItem.setImageResource(R.drawable.index_icon_wvr);
		}else if(model.getDeviceModel().getDeviceType() == 3){
			holder.deviceTypeItem.setImageResource(R.drawable.index_smart_icon_ipc);
		}else if (model.getDeviceModel().getDeviceType() == 4) {
			holder.deviceTypeItem.setImageResource(R.drawable.index_doorbell);
		}else if(model.getDeviceModel().getDeviceType() == 2){
			holder.deviceTypeItem.setImageResource(R.drawable.index_icon_switch);
		}else if (model.getDeviceModel().getDeviceType() == 7){
			holder.deviceTypeItem.setImageResource(R.drawable.light__type_icon);
		}
		showStatus(holder.deviceStatusItem,model.getStatus());
		holder.deviceNameItem.setText(model.getDeviceModel().getDevName());
		showImage(holder.deviceImgItem,model);
		return convertView;
	}
	
	private class DeviceHolder
	{
		public ImageView deviceImgItem;
		private TextView deviceNameItem;
		private ImageView deviceTypeItem;
		private TextView deviceStatusItem;
		private ImageView deviceSettingItem;
		public DeviceHolder(View view)
		{
			deviceImgItem = (ImageView) view.findViewById(R.id.device_img_item);
			deviceNameItem = (TextView) view.findViewById(R.id.device_name_item);
			deviceTypeItem = (ImageView) view.findViewById(R.id.device_type_item);
			deviceStatusItem = (TextView) view.findViewById(R.id.device_status_item);
			deviceSettingItem = (ImageView) view.findViewById(R.id.device_setting_item);
		}
	}
	
	/**
	 * Type 1 devices always show a fixed image. Other devices show their captured bitmap when one
	 * exists, or else the vidicon image. The image is set as the background, so it stretches to
	 * the view's bounds.
	 */
	private void showImage(ImageView imgItem,Device device){
		if(device.getDeviceModel().getDeviceType() == 1){
			imgItem.setBackgroundResource(R.drawable.index_wvr_icon);
		}else {
			if(device.getBitmap() != null){
				Drawable drawable=new BitmapDrawable(device.getBitmap());
	    		imgItem.setBackgroundDrawable(drawable);
	    	}else{
	    		imgItem.setBackgroundResource(R.drawable.vidicon);     
	    	}
		}
	}
	/**
	 * Translates a status code into a string resource. Both 0 and 12 display as connecting, and
	 * any code not listed falls to the unknown text; for example, 100 shows the online string
	 * while 7 takes the default.
	 */
	private void showStatus(TextView statusItem,int status){
		int resid = 0;
	 	switch (status)
	 	{
		 	case 0:
	 			resid = R.string.pppp_status_connecting;
	 			
	 			break;

	 		case 1:
	 			resid = R.string.pppp_status_connect_log_errer;
	 			
	 			break;
	 		
		 	case 9:
		 		resid = R.string.device_not_on_line;
	 			
	 			break;
		 				 			 			
		 	case 5:		 		
		 		resid =  R.string.pppp_status_invalid_id;
		 					
		 		break;
			case 10:
	 			resid = R.string.pppp_status_connect_timeout;
	 			
	 			break;
	 		
	 		case 11:		 		
	 			resid = R.string.pppp_status_disconnect;
	 					
	 			break;			
			case 100:
				resid =  R.string.pppp_status_online;
				
				break;
			case 101:
				resid =  R.string.pppp_status_connect_failed;
				
				break;
			case 12:
				resid = R.string.pppp_status_connecting;
				
			break;
					
			default:
				resid =  R.string.pppp_status_unknown ;
				
				break;
		}
	 	statusItem.setText(resid);
	}
	
	
	
	
}
