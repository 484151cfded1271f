/*
 * Shows one device's terminal categories as list rows. Each row has an icon, an "n/4" count, a
 * plus button and an expandable list of sub-entries built from the category's data map. The
 * category is found by comparing the model's name with localized string resources, and that choice
 * sets the icon, the sub-entry type (MountDevice for the camera label, SitModel for the others)
 * and the activity the plus button opens. Sub-entry views call back into this adapter through the
 * OptListener methods, which send JSON payloads to the device, update the local maps and call
 * notifyDataSetChanged so getView rebuilds the rows.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.activity.WvrControlerSetActivity;
import hsl.p2pipcam.activity.WvrDeviceBindActivity;
import hsl.p2pipcam.activity.WvrSearchTerminalActivity;
import hsl.p2pipcam.bean.SitModel;
import hsl.p2pipcam.bean.TerminalModel;
import hsl.p2pipcam.component.TerminalSubView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.MountDevice;

import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrTerminalAdapter extends ArrayAdapter<TerminalModel> implements
		TerminalSubView.OptListener {
	private LayoutInflater inflater;
	private Context context;
	private Device device;
	private List<TerminalModel> listData;
	private AnimationDrawable animationDrawable;

	public WvrTerminalAdapter(Context context, List<TerminalModel> dataList,
			Device device) {
		// Resource id 0 is passed because getView inflates its own row layout, so ArrayAdapter's
		// default view creation is never used.
		super(context, 0, dataList);
		this.listData = dataList;
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.device = device;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TerminalHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wvr_terminal_item, null);
			// The holder caches the view lookups and is stored as the tag, so a recycled row
			// reuses it instead of calling findViewById again.
			holder = new TerminalHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (TerminalHolder) convertView.getTag();
		}
		TerminalModel model = getItem(position);
		holder.nameItem.setText(model.getName());
		// The count is shown against a fixed capacity of four, e.g. three entries display "3/4".
		holder.sizeItem.setText(model.getData().size() + "/" + 4);
		// With four entries the plus button is hidden, so this adapter offers no way to add a
		// fifth entry.
		if (model.getData().size() == 4)
			holder.plusItem.setVisibility(View.GONE);
		else
			holder.plusItem.setVisibility(View.VISIBLE);
		holder.plusText.setVisibility(holder.plusItem.getVisibility());
		showIcon(holder, model);
		showSubItem(holder, model);
		// Listeners are rebuilt on every bind because a recycled holder may now belong to a
		// different model.
		holder.roomItem.setOnClickListener(new ShowSubListener(holder, model));
		holder.plusItem.setOnClickListener(new PlusListener(model));
		return convertView;
	}

	/**
	 * Names that match none of the six labels leave the icon unchanged, so a recycled row keeps
	 * whatever icon it showed before.
	 */
	private void showIcon(TerminalHolder holder, TerminalModel model) {
		if (model.getName().equals(
				context.getResources().getString(R.string.wvr_ipc_lable))) {
			holder.iconItem.setImageResource(R.drawable.wvr_ipc_icon);
		} else if (model.getName().equals(
				context.getResources().getString(R.string.remote_control_lable))) {
			holder.iconItem.setImageResource(R.drawable.wvr_control_icon);
		} else if (model.getName().equals(
				context.getResources().getString(R.string.wvr_magnetic_door_lable))) {
			holder.iconItem.setImageResource(R.drawable.wvr_magnetic_door_icon);
		} else if(model.getName().equals(
				context.getResources().getString(R.string.wvr_motion_detected_lable))) {
			holder.iconItem.setImageResource(R.drawable.wvr_motion_detected_icon);
		}else if(model.getName().equals(
				context.getResources().getString(R.string.wvr_smoke_lable))) {
			holder.iconItem.setImageResource(R.drawable.wvr_smoke_icon);
		}else if(model.getName().equals(
				context.getResources().getString(R.string.wvr_gas_sensing_lable))) {
			holder.iconItem.setImageResource(R.drawable.wvr_gas_sensing_icon);
		}
	}

	/**
	 * Visibility comes first from the model's showing flag. An empty data map then forces the
	 * panel to GONE whatever that flag says.
	 */
	private void showSubItem(TerminalHolder holder, TerminalModel model) {
		if (model.isShowing()) {
			holder.subView.setVisibility(View.VISIBLE);
		} else {
			holder.subView.setVisibility(View.GONE);
		}
		if (model.getData().size() > 0) {
			// Old children are cleared before new ones are added, because a recycled row still
			// holds the sub-views of its previous model.
			holder.subView.removeAllViews();
		} else {
			holder.subView.setVisibility(View.GONE);
			holder.subView.removeAllViews();
			return;
		}
		if (model.getName().equals(
				context.getResources().getString(R.string.wvr_ipc_lable))) {
			if (model.getData().size() > 0) {
				for (Entry<Integer, Object> entry : model.getData().entrySet()) {
					// Values are cast to MountDevice under the camera label. Any other value type
					// in this map would throw ClassCastException here.
					MountDevice mountDevice = (MountDevice) entry.getValue();
					TerminalSubView view = new TerminalSubView(context);
					view.setMountDevice(mountDevice);
					view.setTerminalModel(model);
					view.setOptListener(this);
					view.getNameItem().setText(mountDevice.getName());
					view.getDidItem().setText(mountDevice.getMac());
					// status 10 means the camera is online
					if (mountDevice.getStatus() == 10)
						view.getIconItem().setImageResource(
								R.drawable.wvr_online_icon);
					else
						view.getIconItem().setImageResource(
								R.drawable.wvr_offline_icon);
					holder.subView.addView(view.getView());
				}
			}
		} else if (model.getName().equals(
				context.getResources().getString(R.string.remote_control_lable))) {
			// Remote-control entries are cast to SitModel. Each gets a click listener that opens
			// the controller settings for that entry's sit index.
			for (Entry<Integer, Object> entry : model.getData().entrySet()) {
				SitModel sitModel = (SitModel) entry.getValue();
				TerminalSubView view = new TerminalSubView(context);
				view.setTerminalModel(model);
				view.setSitModel(sitModel);
				view.setOptListener(this);
				view.getNameItem().setText(sitModel.getAlias());
				view.getDidItem().setVisibility(View.GONE);
				view.getSub_item().setOnClickListener(
						new ControlListener(model.getName(), sitModel.getSit()));
				holder.subView.addView(view.getView());
			}
		} else {
			// Every other label builds the same SitModel rows with the second text hidden, but
			// adds no click handler on the sub item.
			for (Entry<Integer, Object> entry : model.getData().entrySet()) {
				SitModel sitModel = (SitModel) entry.getValue();
				TerminalSubView view = new TerminalSubView(context);
				view.setTerminalModel(model);
				view.setSitModel(sitModel);
				view.setOptListener(this);
				view.getNameItem().setText(sitModel.getAlias());
				view.getDidItem().setVisibility(View.GONE);
				holder.subView.addView(view.getView());
			}
		}

	}

	/**
	 * Opens WvrControlerSetActivity in edit mode (tag 1) for one existing key slot. PlusListener
	 * opens the same activity with tag 0 and no index.
	 */
	private class ControlListener implements OnClickListener {
		private String name = "";
		private int index = 0;

		public ControlListener(String name, int index) {
			this.name = name;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, WvrControlerSetActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.putExtra("name", name);
			intent.putExtra("tag", 1);
			intent.putExtra("index", index);
			context.startActivity(intent);
		}

	}

	private class TerminalHolder {
		public FrameLayout roomItem;
		public TextView nameItem;
		public TextView sizeItem;
		private ImageView iconItem;
		public ImageView plusItem;
		public TextView plusText;
		public LinearLayout subView;

		public TerminalHolder(View convertView) {
			roomItem = (FrameLayout) convertView.findViewById(R.id.room_view);
			nameItem = (TextView) convertView.findViewById(R.id.name_item);
			iconItem = (ImageView) convertView.findViewById(R.id.icon_item);
			plusItem = (ImageView) convertView.findViewById(R.id.plus_item);
			plusText = (TextView) convertView.findViewById(R.id.plus_text);
			subView = (LinearLayout) convertView.findViewById(R.id.sub_view);
			sizeItem = (TextView) convertView.findViewById(R.id.size_item);
		}
	}

	/**
	 * Toggles the panel directly for instant feedback and records the state on the model, so later
	 * rebinds in showSubItem restore it.
	 */
	private class ShowSubListener implements OnClickListener {
		private TerminalHolder holder;
		private TerminalModel model;

		public ShowSubListener(TerminalHolder holder, TerminalModel model) {
			this.holder = holder;
			this.model = model;
		}

		@Override
		public void onClick(View v) {
			if (model.isShowing()) {
				holder.subView.setVisibility(View.GONE);
				model.setShowing(false);
			} else {
				holder.subView.setVisibility(View.VISIBLE);
				model.setShowing(true);
			}

		}

	}

	/**
	 * Picks the add screen by label: the camera label opens the terminal search with type 1, the
	 * remote-control label opens controller setup with tag 0, and every other label opens device
	 * binding with its name.
	 */
	private class PlusListener implements OnClickListener {
		private TerminalModel model;

		public PlusListener(TerminalModel model) {
			this.model = model;
		}

		@Override
		public void onClick(View v) {
			if (model.getName().equals(
					context.getResources().getString(R.string.wvr_ipc_lable))) {
				Intent intent = new Intent(context,
						WvrSearchTerminalActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.putExtra("type", 1);
				context.startActivity(intent);
			} else if (model.getName().equals(
					context.getResources()
							.getString(R.string.remote_control_lable))) {
				Intent intent = new Intent(context,
						WvrControlerSetActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.putExtra("name", model.getName());
				intent.putExtra("tag", 0);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context,
						WvrDeviceBindActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.putExtra("name", model.getName());
				context.startActivity(intent);
			}
		}

	}

	/**
	 * Removes the camera's channel from both the device's mount map and this model's data map. It
	 * then rebuilds the mount_camras array from the cameras that remain and sends it as one
	 * parameter, so the device gets the full remaining list rather than a single delete.
	 */
	@Override
	public void deleteIPC(MountDevice mountDevice, TerminalModel model) {
		MountDevice md = device.getWvrMountDeviceMap().get(
				mountDevice.getChannel());
		device.getWvrMountDeviceMap().remove(md);
		// Removal goes through the iterator, which avoids ConcurrentModificationException while
		// walking the map.
		Iterator<Entry<Integer, MountDevice>> iterator = device
				.getWvrMountDeviceMap().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, MountDevice> entry = iterator.next();
			int channel = entry.getKey();
			if (channel == mountDevice.getChannel()) {
				iterator.remove();
			}
		}
		Iterator<Entry<Integer, Object>> iterator2 = model.getData()
				.entrySet().iterator();
		// The row's own map is keyed by channel too, so the "n/4" count drops by one after the
		// refresh.
		while (iterator2.hasNext()) {
			Entry<Integer, Object> entry = iterator2.next();
			int channel = entry.getKey();
			if (channel == mountDevice.getChannel()) {
				iterator2.remove();
			}
		}
		JSONObject object = new JSONObject();
		JSONArray mountCamrasArray = new JSONArray();
		for (Entry<Integer, MountDevice> entry : device.getWvrMountDeviceMap()
				.entrySet()) {
			MountDevice mDevice = entry.getValue();
			// A JSONException on one camera skips only that camera, so the array still carries the
			// others.
			try {
				JSONObject obj = new JSONObject();
				obj.put("channel", mDevice.getChannel());
				obj.put("alias", mDevice.getName());
				obj.put("host", mDevice.getAddrIP());
				obj.put("MacAddr", mDevice.getMac());
				obj.put("port", mDevice.getPort());
				obj.put("username", mDevice.getUsername());
				obj.put("password", mDevice.getPassword());
				mountCamrasArray.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			object.put("mount_camras", mountCamrasArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The send comes after both maps are updated, so the payload never lists the deleted
		// channel.
		device.setWvrDeviceParam(8202, object.toString());
		// The mount device is released only after the new list has been sent.
		mountDevice.destoryWvrMountDevice();
		notifyDataSetChanged();
	}

	@Override
	public void deleteTerminal(TerminalModel model, SitModel sitModel) {
		if (model.getName().equals(
				context.getResources().getString(R.string.remote_control_lable))) {
			// a remote control occupies four consecutive key slots
			int sit = sitModel.getSit() * 4;
			SitModel sitModel1 = (SitModel) model.getData1().get(sit);
			SitModel sitModel2 = (SitModel) model.getData1().get(sit + 1);
			SitModel sitModel3 = (SitModel) model.getData1().get(sit + 2);
			SitModel sitModel4 = (SitModel) model.getData1().get(sit + 3);
			if (null != sitModel1) {
				JSONObject object = new JSONObject();
				try {
					object.put("CodeValue", sitModel1.getKey());
					object.put("zone", model.getIndex());
					object.put("sit", sitModel1.getSit());
					object.put("alias", sitModel1.getAlias());
					object.put("clear_flag", 1);
					device.setWvrDeviceParam(8220, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (null != sitModel2) {
				JSONObject object = new JSONObject();
				try {
					object.put("CodeValue", sitModel2.getKey());
					object.put("zone", model.getIndex());
					object.put("sit", sitModel2.getSit());
					object.put("alias", sitModel2.getAlias());
					object.put("clear_flag", 1);
					device.setWvrDeviceParam(8220, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (null != sitModel3) {
				JSONObject object = new JSONObject();
				try {
					object.put("CodeValue", sitModel3.getKey());
					object.put("zone", model.getIndex());
					object.put("sit", sitModel3.getSit());
					object.put("alias", sitModel3.getAlias());
					object.put("clear_flag", 1);
					device.setWvrDeviceParam(8220, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (null != sitModel4) {
				JSONObject object = new JSONObject();
				try {
					object.put("CodeValue", sitModel4.getKey());
					object.put("zone", model.getIndex());
					object.put("sit", sitModel4.getSit());
					object.put("alias", sitModel4.getAlias());
					object.put("clear_flag", 1);
					device.setWvrDeviceParam(8220, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// After the remote's slots are cleared, parameter 8474 is requested from the device.
			// The single-sensor branch below makes no such request.
			device.getWvrDeviceParam(8474);
		} else {
			// Any other category occupies one slot, so one clear payload is sent for the entry
			// itself.
			JSONObject object = new JSONObject();
			try {
				object.put("CodeValue", sitModel.getKey());
				object.put("zone", model.getIndex());
				object.put("sit", sitModel.getSit());
				object.put("alias", sitModel.getAlias());
				object.put("clear_flag", 1);
				device.setWvrDeviceParam(8220, object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// The display map getData is keyed by the entry's sit, unlike getData1, which is keyed by
		// slot. Removal here therefore matches the unmultiplied sit.
		Iterator<Entry<Integer, Object>> iterator = model.getData()
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, Object> entry = iterator.next();
			int sit = entry.getKey().intValue();
			if (sit == sitModel.getSit()) {
				iterator.remove();
			}
		}
		// The refresh makes getView rebuild the sub-views and the count without the removed entry.
		notifyDataSetChanged();
	}

	/**
	 * Mirrors deleteTerminal but sends clear_flag 0, so the same command writes a new alias
	 * instead of clearing the slot.
	 */
	@Override
	public void reNameTerminal(TerminalModel model, SitModel sitModel) {
		if (model.getName().equals(
				context.getResources().getString(R.string.remote_control_lable))) {
			// Same four-slot mapping as in deleteTerminal: sit n covers getData1 keys 4n to 4n+3.
			int sit = sitModel.getSit() * 4;
			SitModel sitModel1 = (SitModel) model.getData1().get(sit);
			SitModel sitModel2 = (SitModel) model.getData1().get(sit + 1);
			SitModel sitModel3 = (SitModel) model.getData1().get(sit + 2);
			SitModel sitModel4 = (SitModel) model.getData1().get(sit + 3);
			if (null != sitModel1) {
				JSONObject object = new JSONObject();
				try {
					object.put("CodeValue", sitModel1.getKey());
					object.put("zone", model.getIndex());
					object.put("sit", sitModel1.getSit());
					// The alias comes from the edited entry for every slot, so all four keys of
					// one remote end up with the same name.
					object.put("alias", sitModel.getAlias());
					object.put("clear_flag", 0);
					device.setWvrDeviceParam(8220, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (null != sitModel2) {
				JSONObject object = new JSONObject();
				try {
					object.put("CodeValue", sitModel2.getKey());
					object.put("zone", model.getIndex());
					object.put("sit", sitModel2.getSit());
					object.put("alias", sitModel.getAlias());
					object.put("clear_flag", 0);
					device.setWvrDeviceParam(8220, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (null != sitModel3) {
				JSONObject object = new JSONObject();
				try {
					object.put("CodeValue", sitModel3.getKey());
					object.put("zone", model.getIndex());
					object.put("sit", sitModel3.getSit());
					object.put("alias", sitModel.getAlias());
					object.put("clear_flag", 0);
					device.setWvrDeviceParam(8220, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (null != sitModel4) {
				JSONObject object = new JSONObject();
				try {
					object.put("CodeValue", sitModel4.getKey());
					object.put("zone", model.getIndex());
					object.put("sit", sitModel4.getSit());
					object.put("alias", sitModel.getAlias());
					object.put("clear_flag", 0);
					device.setWvrDeviceParam(8220, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A single-slot terminal sends one payload with its own key, sit and new alias.
			JSONObject object = new JSONObject();
			try {
				object.put("CodeValue", sitModel.getKey());
				object.put("zone", model.getIndex());
				object.put("sit", sitModel.getSit());
				object.put("alias", sitModel.getAlias());
				object.put("clear_flag", 0);
				device.setWvrDeviceParam(8220, object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyDataSetChanged();
		// Unlike delete, parameter 8474 is requested for every category after a rename. Neither
		// local data map is changed here.
		device.getWvrDeviceParam(8474);
	}

}
