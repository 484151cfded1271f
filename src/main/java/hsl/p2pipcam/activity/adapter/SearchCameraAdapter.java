/*
 * Fills each list row with one DeviceModel, showing its name, its ID and an icon chosen from its
 * numeric device type. Rows are recycled by the list, and a holder stored in each row's tag keeps
 * the child views so that they are looked up only once per inflated row.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.bean.DeviceModel;

import java.util.List;

import security.ipcam.R;

public class SearchCameraAdapter extends ArrayAdapter<DeviceModel> {
	private LayoutInflater inflater = null;
	public SearchCameraAdapter(Context context, List<DeviceModel> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchHolder holder;
		// A row is inflated only when the list passes no recycled view. Otherwise the holder is
		// read back from the tag, so every view passed in must have been made by this adapter.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_list_item, null);
			holder = new SearchHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (SearchHolder) convertView.getTag();
		}
		DeviceModel model = getItem(position);
		holder.nameItem.setText(model.getDevName());
		holder.didItem.setText(model.getDevID());
		// Types 0, 1, 2, 3, 4 and 7 each get their own icon. Any other value, such as 5 or 6,
		// falls to the same icon as type 0, so every branch sets an image and a recycled row never
		// keeps the previous device's icon.
		if (model.getDeviceType()==0) {
			holder.typeItem.setImageResource(R.drawable.index_icon_ipc);
		} else if (model.getDeviceType()==1) {
			holder.typeItem.setImageResource(R.drawable.index_icon_wvr);
		}else if (model.getDeviceType()==2) {
			holder.typeItem.setImageResource(R.drawable.index_icon_switch);
		}else if (model.getDeviceType()==3) {
			holder.typeItem.setImageResource(R.drawable.index_smart_icon_ipc);
		}else if (model.getDeviceType()==4) {
			holder.typeItem.setImageResource(R.drawable.index_doorbell);
		}else if (model.getDeviceType()==7) {
			holder.typeItem.setImageResource(R.drawable.light__type_icon);
		}else {
			holder.typeItem.setImageResource(R.drawable.index_icon_ipc);
		}
		return convertView;
	}
	/**
	 * Keeps the name, ID and icon views of one inflated row.
	 */
	private class SearchHolder {
        public TextView nameItem;
        public TextView didItem;
        public ImageView typeItem;

        public SearchHolder(View rowView) {
            this.nameItem = (TextView) rowView.findViewById(R.id.name_item);
            this.didItem = (TextView) rowView.findViewById(R.id.did_item);
            this.typeItem=(ImageView) rowView.findViewById(R.id.type_image_item);
        }
    }
}
