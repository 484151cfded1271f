/*
 * Fills the device-editing list. Each row shows the type icon, status, name and snapshot in the
 * same way as the main list, plus edit and delete buttons that carry the row's Device. Edit opens
 * DeviceInfoEditActivity with request code 1 through the hosting DeviceEditActivity. Delete asks
 * for confirmation, removes the device through the shared DeviceManager on a background thread,
 * and then redraws the list.
 */
package hsl.p2pipcam.activity.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DeviceInfoEditActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import java.util.List;

import security.ipcam.R;

public class DeviceEditAdapter extends ArrayAdapter<Device> {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Shared device manager, fetched with the application context rather than the activity passed
	 * in; the delete dialog uses it.
	 */
	private DeviceManager deviceManager;
	
	public DeviceEditAdapter(Context context, List<Device> objects) {
		super(context, 0, objects);
		this.context = context;
		inflater = LayoutInflater.from(context);
		deviceManager = DeviceManager.getDeviceManager(context.getApplicationContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DeviceHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.device_edit_list_item, null);
			 holder = new DeviceHolder(convertView);
			 convertView.setTag(holder);
		}else{
			holder = (DeviceHolder) convertView.getTag();
		}
		Device model = getItem(position);
		// As in DeviceAdapter, an unknown type shows the camera icon, not the one a
		// recycled row had.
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
		// Same status-code mapping as the main list: 100 reads as online and unlisted codes as
		// unknown.
		showStatus(holder.deviceStatusItem, model.getStatus());
		
		holder.deviceNameItem.setText(model.getDeviceModel().getDevName());
		
		showImage(holder.deviceImgItem, model);
		
		// Both listeners are replaced on every bind, so a recycled row edits or deletes its
		// current device, not the one it showed before.
		holder.editItem.setOnClickListener(new EditListener(model));
		holder.delItem.setOnClickListener(new DelListener(model));
		
		return convertView;
	}
	
	/**
	 * Type 1 gets the fixed recorder background. Other types get their snapshot bitmap, or the
	 * vidicon picture when none is loaded.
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
	 * 0 and 12 both read as connecting, and the default branch covers every unlisted code, so
	 * resid is always a real string id by the time setText runs.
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
	private class DeviceHolder{
		public ImageView deviceImgItem;
		private TextView deviceNameItem;
		private ImageView deviceTypeItem;
		private TextView deviceStatusItem;
		private ImageView editItem;
		private ImageView delItem;
		public DeviceHolder(View view){
			deviceImgItem = (ImageView) view.findViewById(R.id.device_img_item);
			deviceNameItem = (TextView) view.findViewById(R.id.device_name_item);
			deviceTypeItem = (ImageView) view.findViewById(R.id.device_type_item);
			deviceStatusItem = (TextView) view.findViewById(R.id.device_status_item);
			editItem = (ImageView) view.findViewById(R.id.edit_device_item);
			delItem = (ImageView) view.findViewById(R.id.del_device_item);
		}
	}
	
	/**
	 * Deleting is deferred to a confirmation dialog rather than done on the click itself.
	 */
	private class DelListener implements View.OnClickListener
	{
		private Device model;
		public DelListener(Device model)
		{
			this.model = model;
		}
		@Override
		public void onClick(View arg0) {
			showDelDeviceDialog(model);
		}
		
	}
	
	private class EditListener implements View.OnClickListener
	{
		private Device model;
		public EditListener(Device model)
		{
			this.model = model;
		}
		@Override
		public void onClick(View arg0) {
			// The activity is started through the context cast to DeviceEditActivity. A host of
			// any other type throws ClassCastException here, and request code 1 is returned to
			// that activity's result callback.
			Intent intent = new Intent(context, DeviceInfoEditActivity.class);
			intent.putExtra("did", model.getDeviceModel().getDevID());
			((DeviceEditActivity) context).startActivityForResult(intent, 1);
		}
		
	}
	
	/**
	 * On OK, deleteDevice runs in doInBackground off the main thread, and notifyDataSetChanged
	 * runs in onPostExecute back on the main thread. The redraw drops the row only if the list
	 * given to the constructor no longer holds the device after deletion. Cancel only closes the
	 * dialog.
	 */
	public void showDelDeviceDialog(final Device device){
		AlertDialog.Builder builder =new AlertDialog.Builder(context);
		builder.setMessage(R.string.del_alert);
		builder.setPositiveButton(R.string.str_ok,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				new AsyncTask<Void, Void, Void>() {
					
					@Override
					protected Void doInBackground(Void... arg0) {
						deviceManager.deleteDevice(device);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						notifyDataSetChanged();
					}
					
				}.execute();
			 }
		});
		
		builder.setNegativeButton(R.string.str_cancel, null);
        builder.show();
	}
}
