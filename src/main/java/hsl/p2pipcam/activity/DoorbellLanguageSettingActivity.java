/*
 * Reads and changes a doorbell's language setting through the DeviceManager. On start it registers
 * itself as the language listener and asks the device for its current value. It also shows a
 * progress dialog, which a delayed message hides 5 seconds later whether or not the reply has
 * come. Device callbacks become freshHandler messages that move the check mark or report the save.
 * Tapping a row only changes the local choice until function() sends it as {"language": n}, and
 * onDestroy clears the listener so later callbacks no longer reach this screen.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DoorBellLanguageListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class DoorbellLanguageSettingActivity extends BaseActivity implements View.OnClickListener, DoorBellLanguageListener
{
	private FrameLayout ch_view,en_view,jingyin_view;
	
	private ImageView ch_item,en_item,jingyin_item;
	
	private DeviceManager deviceManager;
	private Device device;
	
	/**
	 * The current choice is 0 for the jingyin row, 1 for ch and 2 for en. The device's reply
	 * overwrites it, so saving without a tap resends the value that was read.
	 */
	private int language = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_language_setting_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setDoorBellLanguageListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// A missing or unknown did closes the screen. The listener registered above is still
		// cleared in onDestroy.
		if(device == null){
			finish();
			return;
		}
		device.getDoorBellLanguage();
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		freshHandler.sendEmptyMessageDelayed(2, 5000);
	}
	
	private void initView()
	{
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_doorbell_language_lable));
		setBackText(getResources().getString(R.string.back));
		
		ch_view = (FrameLayout)findViewById(R.id.ch_view);
		en_view = (FrameLayout)findViewById(R.id.en_view);
		jingyin_view = (FrameLayout)findViewById(R.id.jingyin_view);
		
		ch_item = (ImageView)findViewById(R.id.ch_item);
		en_item = (ImageView)findViewById(R.id.en_item);
		jingyin_item = (ImageView)findViewById(R.id.jingyin_item);

		ch_view.setOnClickListener(this);
		en_view.setOnClickListener(this);
		jingyin_view.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		deviceManager.setDoorBellLanguageListener(null);
	}
	
	@Override
	protected void function()
	{
		super.function();
		showProgressDialog(getResources().getString(R.string.setting_commit_lable));
		JSONObject obj = new JSONObject();
		try {
			obj.put("language", language);
			// The outcome arrives later through setLanguageParamsResult, which posts message 1.
			device.setDoorBellLanguage(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View view) 
	{
		int id = view.getId();
		if(id == R.id.jingyin_view){
			language = 0;
			jingyin_item.setImageResource(R.drawable.select_ok);
			en_item.setImageBitmap(null);
			ch_item.setImageBitmap(null);
		}else if(id==R.id.ch_view){
			language = 1;
			ch_item.setImageResource(R.drawable.select_ok);
			en_item.setImageBitmap(null);
			jingyin_item.setImageBitmap(null);
		}else if(id == R.id.en_view){
			language = 2;
			en_item.setImageResource(R.drawable.select_ok);
			ch_item.setImageBitmap(null);
			jingyin_item.setImageBitmap(null);
		}
	}
	
	/**
	 * The handler is built as a field on the thread that creates the activity, so callbacks posted
	 * here update the views on that thread. Message 1 carries the save result in arg1, message 0
	 * carries the read language in arg1, and message 2 is the 5-second timeout.
	 */
	private Handler freshHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			if(msg.what==1){
				hideProgressDialog();
				// Only a result of 1 counts as success and closes the screen. Any other value
				// keeps it open for another try.
				if(msg.arg1 == 1){
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				}else{
					showToast(getResources().getString(R.string.alias_setting_failes));
				}
			}else if(msg.what == 0){
				// A value outside 0 to 2 leaves the marks as they were, but the dialog is still
				// hidden.
				if(msg.arg1==0){
					jingyin_item.setImageResource(R.drawable.select_ok);
					ch_item.setImageBitmap(null);
					en_item.setImageBitmap(null);
				}else if(msg.arg1==1){
					en_item.setImageBitmap(null);
					jingyin_item.setImageBitmap(null);
					ch_item.setImageResource(R.drawable.select_ok);
				}else if(msg.arg1==2){
					en_item.setImageResource(R.drawable.select_ok);
					ch_item.setImageBitmap(null);
					jingyin_item.setImageBitmap(null);
				}
				hideProgressDialog();
			}else if(msg.what == 2){
				hideProgressDialog();
			}
		};
	};
	
	@Override
	public void languageGetParamsResult(long userid, String params)
	{
		// Replies for other devices reach this same listener and are skipped by comparing user
		// ids.
		if(userid == device.getUserid()){
			try {
				// A reply without an integer "language" throws here, so no message is posted and
				// the dialog stays up until the timeout.
				language = new JSONObject(params).getInt("language");
				Message msg = freshHandler.obtainMessage(0, language, language);
				freshHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLanguageParamsResult(long userid, long nType, int nResult)
	{
		if(userid == device.getUserid()){
			// nType is not used. arg2 is set but the handler never reads it.
			Message msg = freshHandler.obtainMessage(1,nResult, 1);
			freshHandler.sendMessage(msg);
		}
	}
}
