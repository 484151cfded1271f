/*
 * Shows the mail feedback screen with a back button and an email title, and hides the header's
 * function control.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;

import security.ipcam.R;

public class MailFeedbackActivity extends BaseActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_feedback_screen);
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(getResources().getString(R.string.email_str));
	}
	
}
