/*
 * Shows DeviceModel entries as list rows with two text fields, the device name and its ID. A
 * holder kept in each row's tag lets recycled rows skip the view lookups.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hsl.p2pipcam.bean.DeviceModel;

import java.util.List;

import security.ipcam.R;

public class SmartConnectionAdapter extends ArrayAdapter<DeviceModel>{
	private LayoutInflater inflater;

	public SmartConnectionAdapter(Context context,
			List<DeviceModel> listData) {
		super(context, 0, listData);
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchHolder holder;
		// Inflates a row only when no recycled view is given. For a recycled row the holder comes
		// back from its tag, and both texts are overwritten, so no text from an earlier device
		// remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.smartconnec_adapter_screen, null);
			holder = new SearchHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (SearchHolder) convertView.getTag();
		}
		DeviceModel model = getItem(position);
		holder.nameItem.setText(model.getDevName());
		holder.didItem.setText(model.getDevID());
		return convertView;
	}
	/**
	 * Holds the two text views found under the smart-prefixed ids.
	 */
	private class SearchHolder {
        public TextView nameItem;
        public TextView didItem;

        public SearchHolder(View rowView) {
            this.nameItem = (TextView) rowView.findViewById(R.id.smart_name_item);
            this.didItem = (TextView) rowView.findViewById(R.id.smart_did_item);
        }
    }
}
