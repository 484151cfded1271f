/*
 * Lets the user pick one sensor of a device to attach to a channel alarm, and hands the choice
 * back to the calling screen as a result. onCreate finds the device from the "did" extra and the
 * mount entry for the "channel" extra, and closes at once if either is missing or view setup
 * throws. initView sorts each terminal's sensor slots into bound and unbound lists and draws one
 * row per sensor in two containers. Tapping a row returns that SitModel under "sitmodel" with
 * RESULT_OK, after a confirmation dialog when the sensor is already bound.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import hsl.p2pipcam.bean.SitModel;
import hsl.p2pipcam.bean.TerminalModel;
import hsl.p2pipcam.component.WvrSelectedDeviceItem;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.MountDevice;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;

import java.util.ArrayList;
import java.util.List;

import security.ipcam.R;

public class WvrSelectedDeviceActivity extends BaseActivity implements SmartAlarmSetListener {
	private int channel;
	private Device device;
	private MountDevice mountDevice;
	private DeviceManager deviceManager;
	private LinearLayout no_bind_device_view;
	private LinearLayout bind_device_view;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_selected_device_screen);
		
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registers for smart-alarm callbacks, which onDestroy clears again; both callback methods
		// below do nothing.
		deviceManager.setSmartAlarmSetListener(this);
		
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if(device != null) {
			// The channel falls back to 0 when the extra is absent.
			channel = getIntent().getIntExtra("channel", 0);
			// mountDevice is only checked for null here: with no entry for this channel there is
			// nothing to configure, so the screen closes.
			mountDevice = device.getWvrMountDeviceMap().get(channel);
			if(mountDevice != null) {
				try {
					initView();
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the listener stops DeviceManager from calling back into a destroyed activity.
		deviceManager.setSmartAlarmSetListener(null);
	}
	
	/**
	 * Filled once per onCreate by initView and never cleared, so calling initView again would add
	 * duplicate rows.
	 */
	private List<SitModel> bindlistData = new ArrayList<SitModel>();
	private List<SitModel> unbindlistData = new ArrayList<SitModel>();
	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.wvr_scene_select_device_label));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		
		no_bind_device_view = (LinearLayout) findViewById(R.id.no_bind_device_view);
		bind_device_view = (LinearLayout) findViewById(R.id.bind_device_view);
		
		// Each terminal supplies up to four SitModels from slots 0 to 3, and null slots are
		// skipped. Each model's type is overwritten with the terminal's index, which later picks
		// its icon. For example, a terminal with index 3 whose slot 0 has alarm_bound 1 shows as a
		// bound row with the smoke icon.
		for(int i = 0; i < device.getListData().size(); i++) {
			TerminalModel terminalModel = device.getListData().get(i);
			SitModel s1 = (hsl.p2pipcam.bean.SitModel) terminalModel.getData().get(0);
			SitModel s2 = (hsl.p2pipcam.bean.SitModel) terminalModel.getData().get(1);
			SitModel s3 = (hsl.p2pipcam.bean.SitModel) terminalModel.getData().get(2);
			SitModel s4 = (hsl.p2pipcam.bean.SitModel) terminalModel.getData().get(3);
			if(s1 != null) {
				s1.setType(terminalModel.getIndex());
				if(s1.getAlarm_bound() == 1) {
					bindlistData.add(s1);
				} else {
					unbindlistData.add(s1);
				}				
			}
			if(s2 != null) {
				s2.setType(terminalModel.getIndex());
				if(s2.getAlarm_bound() == 1) {
					bindlistData.add(s2);
				} else {
					unbindlistData.add(s2);
				}				
			}
			if(s3 != null) {
				s3.setType(terminalModel.getIndex());
				if(s3.getAlarm_bound() == 1) {
					bindlistData.add(s3);
				} else {
					unbindlistData.add(s3);
				}				
			}
			if(s4 != null) {
				s4.setType(terminalModel.getIndex());
				if(s4.getAlarm_bound() == 1) {
					bindlistData.add(s4);
				} else {
					unbindlistData.add(s4);
				}				
			}
		}
		
		for(SitModel model : bindlistData) {
			WvrSelectedDeviceItem item = new WvrSelectedDeviceItem(this);
			item.getNameItem().setText(model.getAlias());
			// Types 0 to 4 map to icons; any other type keeps the item's default image.
			if (model.getType() == 0) {
				item.getIconItem().setImageResource(R.drawable.wvr_control_icon);
			} else if (model.getType() == 1) {
				item.getIconItem().setImageResource(R.drawable.wvr_magnetic_door_icon);
			} else if (model.getType() == 2) {
				item.getIconItem().setImageResource(R.drawable.wvr_motion_detected_icon);
			} else if (model.getType() == 3) {
				item.getIconItem().setImageResource(R.drawable.wvr_smoke_icon);
			} else if (model.getType() == 4) {
				item.getIconItem().setImageResource(R.drawable.wvr_gas_sensing_icon);
			}
			// Each row gets its own listener holding its model, so a tap returns that exact
			// sensor.
			item.getView_item().setOnClickListener(new OnItemListener(model));
			bind_device_view.addView(item.getView());
		}
		
		// Every sensor whose alarm_bound is not 1 is drawn in the unbound container.
		for(SitModel model : unbindlistData) {
			WvrSelectedDeviceItem item = new WvrSelectedDeviceItem(this);
			item.getNameItem().setText(model.getAlias());
			if (model.getType() == 0) {
				item.getIconItem().setImageResource(R.drawable.wvr_control_icon);
			} else if (model.getType() == 1) {
				item.getIconItem().setImageResource(R.drawable.wvr_magnetic_door_icon);
			} else if (model.getType() == 2) {
				item.getIconItem().setImageResource(R.drawable.wvr_motion_detected_icon);
			} else if (model.getType() == 3) {
				item.getIconItem().setImageResource(R.drawable.wvr_smoke_icon);
			} else if (model.getType() == 4) {
				item.getIconItem().setImageResource(R.drawable.wvr_gas_sensing_icon);
			}
			item.getView_item().setOnClickListener(new OnItemListener(model));
			no_bind_device_view.addView(item.getView());
		}
		
	}
	
	/**
	 * Only OK returns the sensor; Cancel just closes the dialog and leaves this screen open.
	 */
	private void showExitDialog(final SitModel sitModel) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(WvrSelectedDeviceActivity.this);
		builder.setMessage(R.string.wvr_bind_device_toast_lable);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent intent = new Intent(WvrSelectedDeviceActivity.this, WvrSetChannelAlarmActivity.class);
				intent.putExtra("sitmodel", sitModel);
				// The result is set before finish so that the caller receives it.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}
	
	private class OnItemListener implements View.OnClickListener {
		private SitModel sitModel;
		
		public OnItemListener(SitModel s) {
			sitModel = s;
		}
		
		@Override
		public void onClick(View v) {
			// Only alarm_bound 0 returns at once; any other value, such as the 1 held by bound
			// rows, asks first.
			if(sitModel.getAlarm_bound() == 0) {
				Intent intent = new Intent(WvrSelectedDeviceActivity.this, WvrSetChannelAlarmActivity.class);
				intent.putExtra("sitmodel", sitModel);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				showExitDialog(sitModel);
			}
			
		}
	}

	/**
	 * These callbacks are required by SmartAlarmSetListener but are not used by this screen.
	 */
	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String json) {
	}

	@Override
	public void setSmartAlarmCodeParamsResult(long userid, long nType, int nResult) {
	}
	

}
