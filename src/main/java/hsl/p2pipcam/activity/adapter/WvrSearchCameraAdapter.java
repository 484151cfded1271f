/*
 * Lists the LAN cameras a recorder found, one row per WvrSearchDeviceModel, showing the alias, the
 * IP address and a fixed camera icon. Rows are recycled through a holder stored in each view's
 * tag, so findViewById runs only when a row is first inflated.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.bean.WvrSearchDeviceModel;

import java.util.List;

import security.ipcam.R;

/**
 * Cameras a recorder found on its LAN: each row shows the camera's alias and IP address.
 */
public class WvrSearchCameraAdapter extends ArrayAdapter<WvrSearchDeviceModel> {
	private LayoutInflater inflater;

	public WvrSearchCameraAdapter(Context context, List<WvrSearchDeviceModel> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the row's root layout attributes are not applied from
			// the list.
			convertView = inflater.inflate(R.layout.search_list_item, null);
			holder = new SearchHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (SearchHolder) convertView.getTag();
		}
		WvrSearchDeviceModel model = getItem(position);
		holder.nameItem.setText(model.getAlias());
		// The IP address goes into the view with id did_item.
		holder.ipItem.setText(model.getIpaddr());
		// Every row gets the same camera icon, whatever the model holds.
		holder.typeItem.setImageResource(R.drawable.index_icon_ipc);
		return convertView;
	}

	private class SearchHolder {
		public TextView nameItem;
		public TextView ipItem;
		public ImageView typeItem;

		public SearchHolder(View rowView) {
			nameItem = (TextView) rowView.findViewById(R.id.name_item);
			ipItem = (TextView) rowView.findViewById(R.id.did_item);
			typeItem = (ImageView) rowView.findViewById(R.id.type_image_item);
		}
	}
}
