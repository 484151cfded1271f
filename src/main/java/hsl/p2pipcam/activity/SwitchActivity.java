/*
 * Shows and toggles the on/off state of one switch device picked by the "did" extra. onCreate
 * registers as DeviceManager's switch listener and requests the current state.
 * callbackSwitchStatus stores the reply in status and passes it to frushHandler, which updates the
 * text and icon. A tap flips status locally, updates the view at once and sends the new value to
 * the device as JSON.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.SwitchListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SwitchActivity extends BaseActivity implements View.OnClickListener, SwitchListener
{
	private TextView statusItem;
	private ImageView controllerItem;
	private DeviceManager deviceManager;
	private Device device;
	/**
	 * 1 is on and 0 is off; it starts at 0 until the device replies.
	 */
	private int status;
	/**
	 * arg1 carries the status; any value other than 0 or 1 leaves the view as it is.
	 */
	private Handler frushHandler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		if(msg.arg1 == 1)
    		{
    			statusItem.setText(getResources().getString(R.string.switch_status_open_lable));
    			controllerItem.setImageResource(R.drawable.switch_on);
    		}
    		else if(msg.arg1 == 0)
    		{
    			statusItem.setText(getResources().getString(R.string.switch_status_close_lable));
    			controllerItem.setImageResource(R.drawable.switch_off);
    		}
    	}
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switch_controller_screen);
		initView();
		
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before the status request so the reply comes back to this activity.
		deviceManager.setSwitchListener(this);
		device = deviceManager.getDevice(did);
		device.getSwitchStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so later callbacks no longer reach a destroyed activity.
		deviceManager.setSwitchListener(null);
	}
	
	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.switch_title_lable));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		statusItem = (TextView)findViewById(R.id.switch_status_item);
		controllerItem = (ImageView)findViewById(R.id.switch_controller_item);
		controllerItem.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

			// Any status other than 1, including the initial 0 before a reply, switches to on; the
			// device receives {"status":0} or {"status":1}.
			if(status == 1){
				status = 0;
				statusItem.setText(getResources().getString(R.string.switch_status_close_lable));
				controllerItem.setImageResource(R.drawable.switch_off);
				JSONObject obj = new JSONObject();
				try
				{
					obj.put("status", status);
					device.setSwitchOnOff(obj.toString());
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}else{
				status = 1;
				statusItem.setText(getResources().getString(R.string.switch_status_open_lable));
				controllerItem.setImageResource(R.drawable.switch_on);
				JSONObject obj = new JSONObject();
				try
				{
					obj.put("status", status);
					device.setSwitchOnOff(obj.toString());
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
	}
	@Override
	public void callbackSwitchStatus(long userid, String plugJson)
	{
		// Replies from other devices are ignored, matched by user id.
		if(userid==device.getUserid())
		{
			try
			{
				JSONObject obj = new JSONObject(plugJson);
				status = obj.getInt("status");
		    	 // Handed to frushHandler so the views are updated on its thread rather than the
		    	 // callback's.
		    	 Message msg = frushHandler.obtainMessage(0, status, 0);
		    	 frushHandler.sendMessage(msg);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
		}
	}
}
