package hsl.p2pipcam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import security.ipcam.R;

/**
 * Base of every screen: the header bar (back_item, title_item, fun_item), a progress dialog and
 * toasts.
 */
public class BaseActivity extends Activity {
	/**
	 * Every open screen; MainActivity finishes them all when the app exits.
	 */
	public static List<Activity> activitys = new ArrayList<Activity>();
	/**
	 * The steps of the add-device wizard; the last step finishes them all.
	 */
	public static List<Activity> voiceConnetActivits = new ArrayList<Activity>();

	private TextView backItem;
	private TextView titleItem;
	private TextView functionItem;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the remove in onDestroy, so the list holds only screens that have not been
		// destroyed yet.
		activitys.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog left on a destroyed screen would throw when a late handler message dismisses it.
		hideProgressDialog();
		activitys.remove(this);
		// Every screen leaves the wizard list too; removing one that was never added changes
		// nothing.
		voiceConnetActivits.remove(this);
	}

	/**
	 * Must run after setContentView and before the setXxxText calls.
	 */
	protected void initHeaderView() {
		// The layout must contain back_item, title_item and fun_item, or the listener calls below
		// throw.
		backItem = (TextView) findViewById(R.id.back_item);
		titleItem = (TextView) findViewById(R.id.title_item);
		functionItem = (TextView) findViewById(R.id.fun_item);
		backItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		functionItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				function();
			}
		});
	}

	protected void back() {
		finish();
	}

	/**
	 * Does nothing by default; a screen that shows the right header button overrides this.
	 */
	protected void function() {
	}

	protected void setBackText(String text) {
		// This setter and the ones below throw if initHeaderView has not run yet.
		backItem.setText(text);
	}

	protected void setTitleText(String title) {
		titleItem.setText(title);
	}

	protected void setfunctionText(String text) {
		functionItem.setText(text);
	}

	protected void hideFunction() {
		functionItem.setVisibility(View.GONE);
	}

	protected String getStringText(int resId) {
		return getResources().getString(resId);
	}

	protected void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The back key closes this dialog; the work it waits for goes on.
	 */
	protected void showProgressDialog(String message) {
		// An open dialog is closed first; replacing the reference alone would leave it on screen
		// with no way to dismiss it.
		hideProgressDialog();
		progressDialog = ProgressDialog.show(this, null, message, true, true);
	}

	/**
	 * Same as showProgressDialog, but only hideProgressDialog closes it.
	 */
	protected void showProgressDialog1(String message) {
		hideProgressDialog();
		progressDialog = ProgressDialog.show(this, null, message, true, false);
	}

	protected void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so a second call, from onDestroy or a late handler message, does nothing.
			progressDialog = null;
		}
	}
}
