/*
 * Shows a splash image chosen by language, starts BridgeService, and on first launch requires
 * accepting a privacy notice before MainActivity opens. The isfrist flag in the config
 * preferences, defaulting to true, picks the path. True shows the dialog; false opens MainActivity
 * after 2 seconds through handler. Accepting stores false so later launches skip the dialog.
 * Declining ends the process without storing anything, so the dialog returns on the next launch.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.service.BridgeService;

import java.util.Locale;

import security.ipcam.R;

public class WelcomeActivity extends BaseActivity {
	private ImageView welcomeView;
	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	private boolean isFrist = false;

	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.welcome_sreen);
			welcomeView = (ImageView) findViewById(R.id.welcome_view);
			// Chinese locales get the welcome image; every other language gets the English one.
			if(Locale.getDefault().getLanguage().equals("zh")|| Locale.getDefault().getLanguage().equals("zh_CN")){
				welcomeView.setBackgroundResource(R.drawable.welcome);
			}else{
				welcomeView.setBackgroundResource(R.drawable.welcome_en);
			}
		Intent intent = new Intent(this, BridgeService.class);
		intent.putExtra("tag", 0);
		startService(intent);
		share = getSharedPreferences("config", MODE_MULTI_PROCESS | MODE_PRIVATE);
		editor = share.edit();
		isFrist = share.getBoolean("isfrist", true);
		if (isFrist) {
			// German locales get the German notice; every other language gets the English text.
			if(Locale.getDefault().getLanguage().equals("de") || Locale.getDefault().getLanguage().equals("de_DE")){
				showDialog(deMsg);	
			}else{
				showDialog(enMsg);
			}
		} else {
			handler.sendEmptyMessageDelayed(0, 2000);
		}
	}
	/**
	 * Field initialisers run at construction, before onCreate, so these messages are already set
	 * when onCreate reads them despite being declared below it.
	 */
	private String deMsg = "Datenschutzerklärung:\n \n Bei der Nutzung der App werden Ihre personenbezogenen Daten durch Musterfirma AG erhoben und verwendet. Art und Umfang der Datenerhebung finden Sie in dem Datenschutzhinweis, den Sie in der App jederzeit abrufen können.\n \n Button Akzeptieren";
	private String enMsg = "PRIVACY POLICY:\n \n When using the app your personal data will be collected and used by Musterfirma AG. Type and scope of data collection can be found in the declaration, which can be accessed at any time in the app. \n \n Button Accept";

	private void showDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		// Back presses and outside touches cannot dismiss the dialog, so the user must accept or
		// decline.
		builder.setCancelable(false);
		builder.setPositiveButton(getStringText(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
				// commit writes the flag synchronously, so it is saved before this screen
				// finishes.
				editor.putBoolean("isfrist", false);
				editor.commit();
				finish();

			}
		});
		builder.setNegativeButton(getStringText(R.string.str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
				// Declining finishes the screen and then ends the whole app process.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		builder.show();
	}

	/**
	 * 跳转活动处理
	 */
	private Handler handler = new Handler() {
		// Any message opens MainActivity and closes the splash; only message 0 is sent, after the
		// 2 second delay.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		};
	};
}
