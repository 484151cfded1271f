/*
 * A holder that inflates the selected-device item layout once and exposes its root, icon and name
 * views so callers can fill them and add the view to a parent. The setters only replace the stored
 * references and do not change the inflated layout.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import security.ipcam.R;

public class WvrSelectedDeviceItem {

	private LinearLayout view_item;
	private View view;
	private ImageView iconItem;
	private TextView nameItem;
	private Context context;
	public WvrSelectedDeviceItem(Context context) {
		this.context = context;
		// Inflated with no parent, so the caller must attach getView() to a container itself.
		view = LayoutInflater.from(context).inflate(R.layout.wvr_selected_device_item, null);
		view_item = (LinearLayout) view.findViewById(R.id.view_item);
		iconItem = (ImageView) view.findViewById(R.id.icon_item);
		nameItem = (TextView) view.findViewById(R.id.name_item);
	}

	public LinearLayout getView_item() {
		return view_item;
	}

	/**
	 * Replacing a reference here does not detach or swap anything inside the inflated view.
	 */
	public void setView_item(LinearLayout view_item) {
		this.view_item = view_item;
	}

	public ImageView getIconItem() {
		return iconItem;
	}

	public void setIconItem(ImageView iconItem) {
		this.iconItem = iconItem;
	}

	public TextView getNameItem() {
		return nameItem;
	}

	public void setNameItem(TextView nameItem) {
		this.nameItem = nameItem;
	}

	public View getView() {
		return view;
	}

	/**
	 * After this, getView returns the new view while the child getters still point into the old
	 * layout.
	 */
	public void setView(View view) {
		this.view = view;
	}

}
