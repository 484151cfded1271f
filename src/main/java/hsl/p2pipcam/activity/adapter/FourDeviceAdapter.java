/*
 * Binds devices to rows of the four_device_list_item layout, each showing the device's snapshot
 * and name. Rows are recycled through a FourDeviceHolder kept in each row's tag, so the views are
 * looked up once per row.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;

import java.util.List;

import security.ipcam.R;

public class FourDeviceAdapter extends ArrayAdapter<Device> {
	
	private LayoutInflater inflater;
	
	public FourDeviceAdapter(Context context, List<Device> objects) {
		super(context, 0, objects);
		
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		FourDeviceHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.four_device_list_item, null);
			 holder = new FourDeviceHolder(convertView);
			 convertView.setTag(holder);
		}else{
			holder = (FourDeviceHolder) convertView.getTag();
		}
		Device device = getItem(position);
		// With no bitmap a recycled row shows the empty background, as a new row does.
		if (device.getBitmap() != null) {
			holder.imageItem.setImageBitmap(device.getBitmap());
		} else {
			holder.imageItem.setImageDrawable(null);
		}
		// The name is set on every bind, so a recycled row never shows the previous device's name.
		holder.nameItem.setText(device.getDeviceModel().getDevName());
		return convertView;
	}
	
	/**
	 * Keeps the snapshot and name views of one row so rebinding a recycled row skips findViewById.
	 */
	private class FourDeviceHolder
	{
		public ImageView imageItem;
		public TextView nameItem;
		
		public FourDeviceHolder(View view)
		{
			imageItem = (ImageView) view.findViewById(R.id.device_img_item);
			nameItem = (TextView) view.findViewById(R.id.device_name_item);
		}
	}
}
