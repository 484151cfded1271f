/*
 * Loads a camera's outgoing-mail (SMTP) settings, lets the user edit them and writes them back to
 * the device. onCreate registers this activity as the DeviceManager's mail listener and asks the
 * device for its parameters. mailGetParamsResult parses the JSON reply into mailModel and posts to
 * freshHandler, which fills the form on the handler's thread. Two popup lists fill in server/port
 * presets and the SSL mode, and the SSL choice goes straight into mailModel. function() copies the
 * form into mailModel, sends it as JSON through device.setMailParam, and setMailParamsResult posts
 * the outcome back to freshHandler.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hsl.p2pipcam.bean.MailModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.MailListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SettingMailActivity extends BaseActivity implements MailListener,View.OnClickListener{
	private EditText sendItem,receiverItem,smtpServerItem,smtpPortItem,smtpUserItem,smtpPasswdItem,sslItem,receiverItem2,receiverItem3,receiverItem4;
	private ImageButton smtpButton,sslButton;
	private PopupWindow smtpPopWindow = null;
	private LinearLayout mailCheckView;
	private CheckBox smtpCheck;
	private PopupWindow sslPopWindow = null;
	private Device device;
	/**
	 * Shared by the device callbacks, which write it, and freshHandler and function(), which read
	 * it. Its ssl value is set either by the last loaded reply or by the SSL popup, and function()
	 * sends whichever came last.
	 */
	private MailModel mailModel = new MailModel();
	private DeviceManager deviceManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_mail_screen);
		initViews();
		// The dialog stays up until a what==0 message arrives, which only happens after a reply
		// that parses, or a what==2 after one that does not; a missing reply leaves it showing.
		showProgressDialog(getResources().getString(R.string.mail_getparams));
		// The listener must be registered before getMailParam is called, so the reply has
		// somewhere to go.
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setMailListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		device.getMailParam();
	}
	
	private void initViews(){
		initHeaderView();
		setTitleText(this.getResources().getString(R.string.setting_mail));
		setBackText(this.getResources().getString(R.string.back));
		sendItem = (EditText)findViewById(R.id.mail_edit_sender);
		smtpServerItem = (EditText)findViewById(R.id.mail_edit_smtp_server);
		smtpPortItem = (EditText)findViewById(R.id.mail_edit_smtp_port);
		smtpUserItem = (EditText)findViewById(R.id.mail_edit_smtp_user);
		smtpPasswdItem = (EditText)findViewById(R.id.mail_edit_smtp_pwd);
		sslItem = (EditText)findViewById(R.id.mail_edit_ssl);
		receiverItem = (EditText)findViewById(R.id.mail_edit_receiver1);
		receiverItem2 = (EditText)findViewById(R.id.mail_edit_receiver2);
		receiverItem3 = (EditText)findViewById(R.id.mail_edit_receiver3);
		receiverItem4 = (EditText)findViewById(R.id.mail_edit_receiver4);
		smtpButton = (ImageButton)findViewById(R.id.mail_img_smtp_down);
		sslButton = (ImageButton)findViewById(R.id.mail_img_ssl_down);
		mailCheckView = (LinearLayout)findViewById(R.id.mail_check_view);
		smtpCheck = (CheckBox)findViewById(R.id.mail_cbx_check);
		smtpButton.setOnClickListener(this);
		sslButton.setOnClickListener(this);
		smtpCheck.setOnClickListener(this);
		// Both popups are built once here because onClick shows them without checking for null.
		showSslPopWindow();
		showSmtpPopWindow();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mail_img_smtp_down:
				// The negative x offset moves the 450-pixel popup left of the arrow button, so the
				// list lines up under the server field.
				smtpPopWindow.showAsDropDown(smtpButton, -255, 0);
				break;
			case R.id.mail_img_ssl_down:
				sslPopWindow.showAsDropDown(sslButton, -115, 4);
				break;
			case R.id.mail_gmail:
				// Each preset writes the server name from a string resource and a fixed port, for
				// example Gmail gives 465 and web.de gives 587. The SSL field is left as it was,
				// so the user picks the matching mode separately.
				setServerItem(R.string.n_mail_gmail, "465");
				break;
			case R.id.mail_yahoo:
				setServerItem(R.string.n_mail_yahoo, "465");
				break;
			case R.id.mail_webde:
				setServerItem(R.string.n_mail_webde, "587");
				break;
			case R.id.mail_outlook:
				setServerItem(R.string.n_mail_outlook, "587");
				break;
			case R.id.mail_srtato:
				setServerItem(R.string.n_mail_srtato, "465");
				break;
			case R.id.mail_gmx:
				setServerItem(R.string.n_mail_gmx, "465");
				break;
			case R.id.mail_freenet:
				setServerItem(R.string.n_mail_freenet, "465");
				break;
			case R.id.mail_securesmtp:
				setServerItem(R.string.n_mail_securesmtp, "465");
				break;
			case R.id.mail_1und1:
				setServerItem(R.string.n_mail_1und1, "587");
				break;	
			case R.id.mail_ssl_ssl:
				sslPopWindow.dismiss();
				sslItem.setText("SSL");
				// SSL codes are 0 for NONE, 1 for SSL and 2 for TLS, the same mapping freshHandler
				// uses when it shows a loaded value.
				mailModel.setSsl(1);
				break;
			case R.id.mail_ssl_none:
				sslPopWindow.dismiss();
				sslItem.setText("NONE");
				mailModel.setSsl(0);
				break;
			case R.id.mail_ssl_tsl:
				sslPopWindow.dismiss();
				sslItem.setText("TLS");
				mailModel.setSsl(2);
				break;	
			case R.id.mail_cbx_check:
				// Only hides or shows the user/password block. function() reads the box again and
				// clears the credentials when it is unchecked.
				if(smtpCheck.isChecked()){
					mailCheckView.setVisibility(View.VISIBLE);
				}else{
					mailCheckView.setVisibility(View.GONE);
				}
				break;					
		}
	}
	
	private void setServerItem(int resid,String port){
		smtpPopWindow.dismiss();
		// The int overload of setText looks up the string resource, so the field gets the server
		// host name rather than the id.
		smtpServerItem.setText(resid);
		smtpPortItem.setText(port);
	}
	
	
	private void showSslPopWindow(){
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.settingmail_ssl_popwindow, null);
		TextView ssl_ssl = (TextView)layout.findViewById(R.id.mail_ssl_ssl);
		TextView ssl_none = (TextView)layout.findViewById(R.id.mail_ssl_none);
		TextView ssl_tls = (TextView)layout.findViewById(R.id.mail_ssl_tsl);
		
		ssl_ssl.setOnClickListener(this);
		ssl_none.setOnClickListener(this);
		ssl_tls.setOnClickListener(this);
		// 160 pixels wide. The list items send their clicks to this activity's onClick.
		sslPopWindow = new PopupWindow(layout,160,LayoutParams.WRAP_CONTENT);
		sslPopWindow.setFocusable(true);
		sslPopWindow.setOutsideTouchable(true);
		// A transparent background drawable is set together with focusable and outside-touchable,
		// so a touch outside the list or Back closes the popup.
		sslPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		sslPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				sslPopWindow.dismiss();
			}
		});
		sslPopWindow.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the popup go on handling the touch normally after an
				// outside touch has dismissed it.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					sslPopWindow.dismiss();
				}
				return false;
			}
		});
	}
	private void showSmtpPopWindow(){
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.settingmail_smtp_popwindow1, null);
		TextView mail_gmail = (TextView)layout.findViewById(R.id.mail_gmail);
		TextView mail_yahoo = (TextView)layout.findViewById(R.id.mail_yahoo);
		TextView mail_webde = (TextView)layout.findViewById(R.id.mail_webde);
		TextView mail_outlook = (TextView)layout.findViewById(R.id.mail_outlook);
		TextView mail_srtato = (TextView)layout.findViewById(R.id.mail_srtato);
		TextView mail_gmx = (TextView)layout.findViewById(R.id.mail_gmx);
		TextView mail_freenet = (TextView)layout.findViewById(R.id.mail_freenet);
		TextView mail_securesmtp = (TextView)layout.findViewById(R.id.mail_securesmtp);
		TextView mail_1und1 = (TextView)layout.findViewById(R.id.mail_1und1);

		
		// Built the same way as the SSL popup but 450 pixels wide. The nine preset entries get
		// their click listeners after the window is set up.
		smtpPopWindow = new PopupWindow(layout,450,LayoutParams.WRAP_CONTENT);
		smtpPopWindow.setFocusable(true);
		smtpPopWindow.setOutsideTouchable(true);
		smtpPopWindow.setBackgroundDrawable(new ColorDrawable(0));
		smtpPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				smtpPopWindow.dismiss();
			}
		});
		smtpPopWindow.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					smtpPopWindow.dismiss();
				}
				return false;
			}
		});
		mail_gmail.setOnClickListener(this);
		mail_yahoo.setOnClickListener(this);
		mail_webde.setOnClickListener(this);
		mail_outlook.setOnClickListener(this);
		mail_srtato.setOnClickListener(this);
		mail_gmx.setOnClickListener(this);
		mail_freenet.setOnClickListener(this);
		mail_securesmtp.setOnClickListener(this);
		mail_1und1.setOnClickListener(this);
	}
	
	/**
	 * Handler bound to the main looper; what==0 fills the form from mailModel, what==2 tells of a
	 * reply that could not be read, and any other what
	 * reports the result of a save, with arg1 == 1 meaning success.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				hideProgressDialog();
				sendItem.setText(mailModel.getSender());
				smtpServerItem.setText(mailModel.getSmtpServer());
				receiverItem.setText(mailModel.getReceiver1());
				receiverItem2.setText(mailModel.getReceiver2());
				receiverItem3.setText(mailModel.getReceiver3());
				receiverItem4.setText(mailModel.getReceiver4());
				// The numeric port is shown in decimal, for example 465 becomes "465".
				smtpPortItem.setText(String.valueOf(mailModel.getSmtpPort()));
				switch (mailModel.getSsl()) {
				case 0:
					sslItem.setText("NONE");
					break;
				case 1:
					sslItem.setText("SSL");
					break;
				case 2:
					sslItem.setText("TLS");
					break;
				// An unknown code leaves the SSL field as it was, but mailModel keeps that code
				// and sends it back on save.
				default:
					break;
				}
				// A stored SMTP user means authentication is on, so the box is ticked and the
				// credentials are shown. An empty user hides the block and leaves the user and
				// password fields as they were.
				if(!TextUtils.isEmpty(mailModel.getSmtpUser())){
					smtpCheck.setChecked(true);
					mailCheckView.setVisibility(View.VISIBLE);
					smtpUserItem.setText(mailModel.getSmtpUser());
					smtpPasswdItem.setText(mailModel.getSmtpPasswd());
				}else{
					mailCheckView.setVisibility(View.GONE);
					smtpCheck.setChecked(false);
				}
				
			}else if(msg.what == 2){
				hideProgressDialog();
				showToast(getResources().getString(R.string.wifi_getparams_failed));
			}else{
				// arg1 carries nResult from setMailParamsResult. Only 1 counts as success and
				// closes the screen; any other value keeps the form open for another try.
				if(msg.arg1 == 1){
					showToast(getResources().getString(R.string.mail_setting_success));
					finish();
				}else{
					showToast(getResources().getString(R.string.mail_setting_failed));
				}
			}
		};
	};
	@Override
	protected void function() {
		// Sender and server are taken as typed, while the receivers further down are trimmed of
		// spaces.
		String sender = sendItem.getText().toString();
		String smtpServer = smtpServerItem.getText().toString();
		String smtpPort = smtpPortItem.getText().toString(); 
		String smtpUser = smtpUserItem.getText().toString(); 
		String smtpPwd = smtpPasswdItem.getText().toString(); 
		mailModel.setSender(sender);
		mailModel.setSmtpServer(smtpServer);
		// an empty or non-numeric port cannot be sent to the device
		try {
			// A bad port such as "25a" returns here, after sender and server have already been
			// written to mailModel but before anything is sent.
			mailModel.setSmtpPort(Integer.parseInt(smtpPort));
		} catch (NumberFormatException e) {
			showToast(getResources().getString(R.string.mail_setting_failed));
			return;
		}
		mailModel.setSmtpUser(smtpUser);
		mailModel.setSmtpPasswd(smtpPwd);
		
		mailModel.setReceiver1(receiverItem.getText().toString().trim());
		mailModel.setReceiver2(receiverItem2.getText().toString().trim());
		mailModel.setReceiver3(receiverItem3.getText().toString().trim());
		mailModel.setReceiver4(receiverItem4.getText().toString().trim());
		// When authentication is off, any typed credentials are blanked in the model, so the
		// device gets empty user and pwd values.
		if(!smtpCheck.isChecked()){
			mailModel.setSmtpUser("");
			mailModel.setSmtpPasswd("");
		}
		
		// The keys match the ones parsed in mailGetParamsResult, so a saved setting reads back
		// into the same fields.
		JSONObject obj = new JSONObject();
		try {
			obj.put("server", mailModel.getSmtpServer());
			obj.put("user", mailModel.getSmtpUser());
			obj.put("pwd", mailModel.getSmtpPasswd());
			obj.put("sender", mailModel.getSender());
			obj.put("receiver1", mailModel.getReceiver1());
			obj.put("receiver2", mailModel.getReceiver2());
			obj.put("receiver3", mailModel.getReceiver3());
			obj.put("receiver4", mailModel.getReceiver4());
			obj.put("port", mailModel.getSmtpPort());
			obj.put("ssl", mailModel.getSsl());
			device.setMailParam(obj.toString());
		} catch (JSONException e) {
			// A failure here shows the same toast as a failed save, and nothing is sent to the
			// device.
			showToast(getResources().getString(R.string.mail_setting_failed));
			e.printStackTrace();
		}
	}
	@Override
	public void mailGetParamsResult(long userid, String mailParams) {
		// DeviceManager holds one listener, so replies for other devices are skipped by comparing
		// user ids.
		if(userid == device.getUserid()){
			try {
				JSONObject obj = new JSONObject(mailParams);
				mailModel.setSender(obj.getString("sender"));
				mailModel.setSmtpServer(obj.getString("server"));
				mailModel.setSmtpPort(obj.getInt("port"));
				mailModel.setSmtpUser(obj.getString("user"));
				mailModel.setSmtpPasswd(obj.getString("pwd"));
				// Every key is required; one missing key throws JSONException, the form is never
				// filled; message 2 then closes the progress dialog with a failure toast.
				mailModel.setSmtpUpload(obj.getInt("smtpupload"));
				mailModel.setSsl(obj.getInt("ssl"));
				mailModel.setReceiver1(obj.getString("receiver1"));
				mailModel.setReceiver2(obj.getString("receiver2"));
				mailModel.setReceiver3(obj.getString("receiver3"));
				mailModel.setReceiver4(obj.getString("receiver4"));
				// The form is changed only from freshHandler, never from this callback directly.
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
				freshHandler.sendEmptyMessage(2);
			}
		}
	}
	@Override
	public void setMailParamsResult(long UserID, long nType, int nResult) {
		if(UserID == device.getUserid()){
			// The message has what 1, arg1 set to nResult and arg2 set to 1. A what of 1 falls
			// into the handler's save-result branch, and nType is not used.
			Message msg = freshHandler.obtainMessage(1, nResult, 1);
			freshHandler.sendMessage(msg);
		}
		
	}

}
