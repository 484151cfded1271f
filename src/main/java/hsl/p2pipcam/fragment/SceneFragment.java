/*
 * Shows a grid of the DeviceManager's devices of types 0, 3 and 5 through FourDeviceAdapter. A tap
 * opens DevicePlayActivity1 with the tapped device's ID under "did". The adapter is built on the
 * same list that loadCameras clears and refills, so notifying it after a refill is enough to
 * update the grid.
 */
package hsl.p2pipcam.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import hsl.p2pipcam.activity.DevicePlayActivity1;
import hsl.p2pipcam.activity.adapter.FourDeviceAdapter;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import security.ipcam.R;

/**
 * 情景: the cameras four at a time with their last snapshots; a tap opens the live view.
 */
public class SceneFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Shared with the adapter; it is filled in place and never replaced, so the adapter always
	 * sees the current contents.
	 */
	private List<Device> cameras = new ArrayList<Device>();
	private FourDeviceAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scene_screen, container, false);
		GridView gridView = (GridView) view.findViewById(R.id.gridview);
		adapter = new FourDeviceAdapter(getActivity(), cameras);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		loadCameras();
		return view;
	}

	/** The tab is hidden and shown again by MainActivity: each showing brings the list up to date. */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			loadCameras();
		}
	}

	/**
	 * Runs from onCreateView once the adapter exists and again on each showing; rebuilding from
	 * the manager each time also drops removed devices.
	 */
	private void loadCameras() {
		cameras.clear();
		for (Device device : DeviceManager.getDeviceManager(getActivity().getApplicationContext()).getDeviceList()) {
			int type = device.getDeviceModel().getDeviceType();
			if (type == 0 || type == 3 || type == 5) {
				cameras.add(device);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), DevicePlayActivity1.class);
		// position equals the index in cameras because the adapter is built on that list.
		intent.putExtra("did", cameras.get(position).getDeviceModel().getDevID());
		startActivity(intent);
	}
}
