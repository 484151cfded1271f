/*
 * Loads a device's mail (SMTP) alert settings into a form, lets the user edit them, and writes
 * them back to the device. onCreate registers the activity as the DeviceManager's mail listener,
 * requests the current values with code 8458, and schedules a 4-second fallback that hides the
 * progress dialog. The listener callbacks store data in the shared mailModel and then post to
 * freshHandler, so all widget updates happen in handleMessage. function() copies the form into
 * mailModel, turns it into JSON and sends it with code 8196. Two popup menus fill in the server
 * and port presets and choose the SSL mode.
 */
package hsl.p2pipcam.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import hsl.p2pipcam.bean.MailModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.MailListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrDeviceMailSettingActivity extends BaseActivity implements MailListener,OnClickListener {

	private EditText sendItem;
	private EditText smtpServerItem;
	private EditText smtpPortItem;
	private EditText smtpUserItem;
	private EditText smtpPasswdItem;
	private EditText sslItem;
	private EditText receiverItem1;
	private EditText receiverItem2;
	private EditText receiverItem3;
	private EditText receiverItem4;
	private ImageButton smtpButton;
	private ImageButton sslButton;
	private LinearLayout mailCheckView;
	private PopupWindow smtpPopWindow=null;
	private PopupWindow sslPopWindow=null;

	private DeviceManager deviceManager;
	private Device device;
	private CheckBox smtpCheck;
	/**
	 * Shared by the fetch callback, the SSL menu and function(). The SSL mode is only kept here,
	 * because sslItem is display text that is never parsed back.
	 */
	private MailModel mailModel=new MailModel();
	
	/**
	 * Created without a looper argument in a field initializer, so it is bound to the thread that
	 * builds the activity. Message codes: 0 means parameters were loaded, 2 means the fetch timed
	 * out, and anything else is a save result with the device's result code in arg1.
	 */
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				hideProgressDialog();
				sendItem.setText(mailModel.getSender());
				smtpServerItem.setText(mailModel.getSmtpServer());
				receiverItem1.setText(mailModel.getReceiver1());
				receiverItem2.setText(mailModel.getReceiver2());
				receiverItem3.setText(mailModel.getReceiver3());
				receiverItem4.setText(mailModel.getReceiver4());
				smtpPortItem.setText(String.valueOf(mailModel.getSmtpPort()));
				// Maps the device code to a label, with 0 for NONE, 1 for SSL and 2 for TLS. Any
				// other code leaves the field as it was, although mailModel still holds that code
				// and sends it back on save.
				switch(mailModel.getSsl()){
				case 0:
					sslItem.setText("NONE");
					break;
				case 1:
					sslItem.setText("SSL");
					break;
				case 2:
					sslItem.setText("TLS");
					break;
				default:
					break;
				}
				// A non-empty user name is read as "authentication enabled". The checkbox and the
				// credential fields are shown only in that case.
				if(!TextUtils.isEmpty(mailModel.getSmtpUser())){
					smtpCheck.setChecked(true);
					mailCheckView.setVisibility(View.VISIBLE);
					smtpUserItem.setText(mailModel.getSmtpUser());
					smtpPasswdItem.setText(mailModel.getSmtpPasswd());
				}else{
					mailCheckView.setVisibility(View.GONE);
					smtpCheck.setChecked(false);
				}
			}else if(msg.what==2){
				hideProgressDialog();
			}else{
				// Only a result of exactly 1 counts as success and closes the screen. For example,
				// nResult 0 shows the failure toast and keeps the form open so the user can retry.
				if(msg.arg1==1){
					showToast(getResources().getString(R.string.mail_setting_success));
					finish();
				}else{
					showToast(getResources().getString(R.string.mail_setting_failed));
				}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_deivce_mail_setting_screen);
		initViews();
		// The dialog is hidden either by message 0 when the data arrives or by the delayed message
		// 2, whichever comes first. The other one then calls hideProgressDialog again.
		showProgressDialog(getResources().getString(R.string.mail_getparams));
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The listener is registered before the request is issued below. It stays registered even
		// if the device lookup fails, and onDestroy clears it in every case.
		deviceManager.setMailListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// An unknown did closes the screen at once. The return keeps the request below from
		// running on a null device.
		if (device == null) {
			finish();
			return;
		}
		device.getWvrDeviceParam(8458);
		// If no reply comes within 4000 ms, only the dialog is hidden and the fields stay empty. A
		// reply that arrives later still fills them through message 0.
		freshHandler.sendEmptyMessageDelayed(2, 4000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the listener keeps later callbacks from reaching this destroyed activity and
		// its widgets.
		deviceManager.setMailListener(null);
	}
	
	private void initViews(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_mail));
		setBackText(getResources().getString(R.string.back));

		sendItem = (EditText) findViewById(R.id.mail_edit_sender);
		smtpServerItem = (EditText) findViewById(R.id.mail_edit_smtp_server);
		smtpPortItem = (EditText) findViewById(R.id.mail_edit_smtp_port);
		smtpUserItem = (EditText) findViewById(R.id.mail_edit_smtp_user);
		smtpPasswdItem = (EditText) findViewById(R.id.mail_edit_smtp_pwd);
		sslItem=(EditText) findViewById(R.id.mail_edit_ssl);
		receiverItem1=(EditText) findViewById(R.id.mail_edit_receiver1);
		receiverItem2=(EditText) findViewById(R.id.mail_edit_receiver2);
		receiverItem3=(EditText) findViewById(R.id.mail_edit_receiver3);
		receiverItem4=(EditText) findViewById(R.id.mail_edit_receiver4);
		smtpButton=(ImageButton)findViewById(R.id.mail_img_smtp_down);
		sslButton=(ImageButton)findViewById(R.id.mail_img_ssl_down);
		mailCheckView=(LinearLayout)findViewById(R.id.mail_check_view);
		smtpCheck=(CheckBox)findViewById(R.id.mail_cbx_check);
		smtpButton.setOnClickListener(this);
		sslButton.setOnClickListener(this);
		smtpCheck.setOnClickListener(this);
		//初始化ssl菜单
		showSslPopWindow();
		showSmtpPopWindow();
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.mail_img_smtp_down){
			// The negative x offset moves the 300-pixel-wide menu to the left so that it lines up
			// under the field instead of starting at the small arrow button.
			smtpPopWindow.showAsDropDown(smtpButton,-255,0);
		}else if(id==R.id.mail_img_ssl_down){
			sslPopWindow.showAsDropDown(sslButton,-115,4);
		}else if(id==R.id.mail_163){
			// Each preset sets the server text from a string resource and a fixed port: 25 for
			// every entry except Gmail, which uses 465. The SSL mode is not changed by a preset.
			setServerItem(R.string.mail_163,"25");
		}else if(id==R.id.mail_126){
			setServerItem(R.string.mail_126,"25");
		}else if(id==R.id.mail_21cn){
			setServerItem(R.string.mail_21cn,"25");
		}else if(id==R.id.mail_263){
			setServerItem(R.string.mail_263,"25");
		}else if(id==R.id.mail_eyou){
			setServerItem(R.string.mail_eyou,"25");
		}else if(id==R.id.mail_gmail){
			setServerItem(R.string.mail_gmail,"465");
		}else if(id==R.id.mail_sina){
			setServerItem(R.string.mail_sina,"25");
		}else if(id==R.id.mail_qq){
			setServerItem(R.string.mail_qq,"25");
		}else if(id==R.id.mail_sohu){
			setServerItem(R.string.mail_sohu,"25");
		}else if(id==R.id.mail_yahoo){
			setServerItem(R.string.mail_yahoo_com,"25");
		}else if(id==R.id.mail_tom){
			setServerItem(R.string.mail_tom,"25");
		}else if(id==R.id.mail_yeah){
			setServerItem(R.string.mail_yeah,"25");
		}else if(id==R.id.mail_ssl_ssl){
			// The SSL choice is written to mailModel right away, because function() reads the SSL
			// mode from mailModel and not from the text field.
			sslPopWindow.dismiss();
			sslItem.setText("SSL");
			mailModel.setSsl(1);
		}else if(id==R.id.mail_ssl_none){
			sslPopWindow.dismiss();
			sslItem.setText("NONE");
			mailModel.setSsl(0);
		}else if(id==R.id.mail_ssl_tsl){
			sslPopWindow.dismiss();
			sslItem.setText("TLS");
			mailModel.setSsl(2);
		}else if(id==R.id.mail_cbx_check){
			// Only the visibility changes here. function() checks the checkbox again when saving
			// to decide whether credentials are sent.
			if(smtpCheck.isChecked()){
				mailCheckView.setVisibility(View.VISIBLE);
			}else{
				mailCheckView.setVisibility(View.GONE);
			}
		}
	}
	
	private void setServerItem(int resid,String port){
		smtpPopWindow.dismiss();
		// The int overload of setText loads the server name from a string resource.
		smtpServerItem.setText(resid);
		smtpPortItem.setText(port);
	}
	
	private void showSslPopWindow(){
		LinearLayout popView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.settingmail_ssl_popwindow, null);
		TextView ssl=(TextView)popView.findViewById(R.id.mail_ssl_ssl);
		TextView none = (TextView)popView.findViewById(R.id.mail_ssl_none);
		TextView tsl = (TextView)popView.findViewById(R.id.mail_ssl_tsl);
		ssl.setOnClickListener(this);
		none.setOnClickListener(this);
		tsl.setOnClickListener(this);
		// A fixed width of 160 pixels is used, and the height wraps the three options.
		sslPopWindow = new PopupWindow(popView, 160, ViewGroup.LayoutParams.WRAP_CONTENT);


		sslPopWindow.setFocusable(true);//设置为true时，点击外面消失，同时back键也可以将其消失
		sslPopWindow.setOutsideTouchable(true);//设置触摸外面消失用的

		sslPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		sslPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				sslPopWindow.dismiss();
			}
		});

		// The interceptor returns false, so outside touches still reach normal handling after the
		// dismiss call.
		sslPopWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() ==  MotionEvent.ACTION_OUTSIDE) {
					sslPopWindow.dismiss();
				}
				return false;
			}
		});
	}
	
	private void showSmtpPopWindow(){
		LinearLayout popView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.settingmail_smtp_popwindow, null);

		TextView mail_163=(TextView) popView.findViewById(R.id.mail_163);
		TextView mail_126 = (TextView) popView.findViewById(R.id.mail_126);
		TextView mail_21cn = (TextView)popView.findViewById(R.id.mail_21cn);
		TextView mail_263 = (TextView)popView.findViewById(R.id.mail_263);
		TextView mail_eyou = (TextView) popView.findViewById(R.id.mail_eyou);
		TextView mail_gmail = (TextView)popView.findViewById(R.id.mail_gmail);
		TextView mail_sina = (TextView)popView.findViewById(R.id.mail_sina);
		TextView mail_qq = (TextView) popView.findViewById(R.id.mail_qq);
		TextView mail_sohu = (TextView)popView.findViewById(R.id.mail_sohu);
		TextView mail_yahoo = (TextView) popView.findViewById(R.id.mail_yahoo);
		TextView mail_tom = (TextView)popView.findViewById(R.id.mail_tom);
		TextView mail_yeah = (TextView)popView.findViewById(R.id.mail_yeah);

		smtpPopWindow = new PopupWindow(popView, 300, ViewGroup.LayoutParams.WRAP_CONTENT);

		smtpPopWindow.setFocusable(true);//设置为true时，点击外面消失，同时back键也可以将其消失
		smtpPopWindow.setOutsideTouchable(true);//设置触摸外面消失用的

		smtpPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		smtpPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				smtpPopWindow.dismiss();
			}
		});

		smtpPopWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() ==  MotionEvent.ACTION_OUTSIDE) {
					smtpPopWindow.dismiss();
				}
				return false;
			}
		});

		mail_163.setOnClickListener(this);
		mail_126.setOnClickListener(this);
		mail_21cn.setOnClickListener(this);
		mail_263.setOnClickListener(this);
		mail_eyou.setOnClickListener(this);
		mail_gmail.setOnClickListener(this);
		mail_sina.setOnClickListener(this);
		mail_qq.setOnClickListener(this);
		mail_sohu.setOnClickListener(this);
		mail_yahoo.setOnClickListener(this);
		mail_tom.setOnClickListener(this);
		mail_yeah.setOnClickListener(this);
	}

	@Override
	protected void function() {
		String sender = sendItem.getText().toString();
		String smtpServer = smtpServerItem.getText().toString();
		String smtpPort = smtpPortItem.getText().toString();
		String smtpUser = smtpUserItem.getText().toString();
		String smtpPwd = smtpPasswdItem.getText().toString();
		mailModel.setSender(sender);
		mailModel.setSmtpServer(smtpServer);
		try {
			mailModel.setSmtpPort(Integer.parseInt(smtpPort));
		} catch (NumberFormatException e) {
			// port field empty or not a number
			showToast(getResources().getString(R.string.mail_setting_failed));
			return;
		}
		mailModel.setSmtpUser(smtpUser);
		mailModel.setSmtpPasswd(smtpPwd);
		// Only the receiver addresses are trimmed. The sender, server and credentials are stored
		// exactly as typed.
		mailModel.setReceiver1(receiverItem1.getText().toString().trim());
		mailModel.setReceiver2(receiverItem2.getText().toString().trim());
		mailModel.setReceiver3(receiverItem3.getText().toString().trim());
		mailModel.setReceiver4(receiverItem4.getText().toString().trim());
		// When authentication is unchecked, an empty user name and password are sent even if the
		// hidden fields still contain text. This matches the empty-user rule the handler uses when
		// loading.
		if(!smtpCheck.isChecked()){
			mailModel.setSmtpUser("");
			mailModel.setSmtpPasswd("");
		}
		JSONObject obj=new JSONObject();
		try {
			obj.put("server", mailModel.getSmtpServer());
			obj.put("username", mailModel.getSmtpUser());
			obj.put("password", mailModel.getSmtpPasswd());
			obj.put("sender", mailModel.getSender());
			obj.put("receiver1", mailModel.getReceiver1());
			obj.put("receiver2", mailModel.getReceiver2());
			obj.put("receiver3", mailModel.getReceiver3());
			obj.put("receiver4", mailModel.getReceiver4());
			obj.put("port", mailModel.getSmtpPort());
			obj.put("ssl", mailModel.getSsl());
			// The request is sent only after every put has succeeded. A JSONException skips the
			// send and shows the failure toast.
			device.setWvrDeviceParam(8196,obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.mail_setting_failed));
			e.printStackTrace();
		}
	}

	@Override
	public void setMailParamsResult(long UserID, long nType, int nResult) {
		// Callbacks carrying another device's user ID are ignored.
		if(UserID==device.getUserid()){
			// what is 1, so handleMessage takes the save-result branch with arg1 set to nResult.
			// arg2 is not read.
			Message msg = freshHandler.obtainMessage(1, nResult, 1);
			freshHandler.sendMessage(msg);
		}
	}

	@Override
	public void mailGetParamsResult(long UserID, String info) {
		if(UserID==device.getUserid()){
			try {
				// Every key is required. If a key is missing, getString or getInt throws, message
				// 0 is never posted, and the dialog waits for the 4-second fallback. Fields set
				// before the failing key stay in mailModel.
				JSONObject obj=new JSONObject(info);
				mailModel.setSender(obj.getString("sender"));
				mailModel.setSmtpServer(obj.getString("server"));
				mailModel.setSmtpPort(obj.getInt("port"));
				mailModel.setSmtpUser(obj.getString("username"));
				mailModel.setSmtpPasswd(obj.getString("password"));
				mailModel.setSsl(obj.getInt("ssl"));
				mailModel.setReceiver1(obj.getString("receiver1"));
				mailModel.setReceiver2(obj.getString("receiver2"));
				mailModel.setReceiver3(obj.getString("receiver3"));
				mailModel.setReceiver4(obj.getString("receiver4"));
				// The model is completely filled before the handler reads it, so the widgets never
				// show a half-updated set of values.
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
