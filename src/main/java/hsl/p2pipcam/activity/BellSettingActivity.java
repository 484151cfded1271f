/*
 * Lets the user pick one of three alarm sounds, plays the chosen one as a preview and saves its
 * raw resource id under "alarm_bell" in the "AlarmBellSet" preferences. On open, the stored id is
 * compared with soundArr to mark the matching row.
 */
package hsl.p2pipcam.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import security.ipcam.R;

public class BellSettingActivity extends BaseActivity implements View.OnClickListener {
	private MediaPlayer mediaPlayer;
	private FrameLayout oneItem;
	private FrameLayout twoItem;
	private FrameLayout threeItem;
	private ImageView oneImage;
	private ImageView twoImage;
	private ImageView threeImage;
	/**
	 * The order matches the one, two and three rows: index 0 is the first item.
	 */
	private Integer[] soundArr = { R.raw.sms_received3, R.raw.photoshutter,
			R.raw.alarm };
	private SharedPreferences sPre;
	private SharedPreferences.Editor edit;
	private int resID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.bell_setting_screen);
		sPre = this.getSharedPreferences("AlarmBellSet",
				Context.MODE_MULTI_PROCESS);
		edit = sPre.edit();
		// With nothing saved yet, the first sound counts as selected, so row one shows the check
		// mark.
		resID = sPre.getInt("alarm_bell", R.raw.sms_received3);

		initViews();

	}

	private void initViews() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_alerm_voice));
		setBackText(getResources().getString(R.string.back));
		hideFunction();

		oneItem = (FrameLayout) findViewById(R.id.one_item);
		twoItem = (FrameLayout) findViewById(R.id.tow_item);
		threeItem = (FrameLayout) findViewById(R.id.three_item);
		oneItem.setOnClickListener(this);
		twoItem.setOnClickListener(this);
		threeItem.setOnClickListener(this);

		oneImage = (ImageView) findViewById(R.id.one_image);
		twoImage = (ImageView) findViewById(R.id.tow_image);
		threeImage = (ImageView) findViewById(R.id.three_image);

		// Marks the row whose sound equals the stored id. If the stored id is not in the array, no
		// row is marked.
		for (int i = 0; i < soundArr.length; i++) {
			int resid = soundArr[i];
			if (resid == resID) {
				if (i == 0) {
					oneImage.setImageResource(R.drawable.select_ok);
				} else if (i == 1) {
					twoImage.setImageResource(R.drawable.select_ok);
				} else if (i == 2) {
					threeImage.setImageResource(R.drawable.select_ok);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.one_item:
			oneImage.setImageResource(R.drawable.select_ok);
			twoImage.setImageBitmap(null);
			threeImage.setImageBitmap(null);

			palySound(soundArr[0]);
			// commit writes synchronously, so the choice is on disk before the click handler
			// returns.
			edit.putInt("alarm_bell", soundArr[0]);
			edit.commit();
			break;
		case R.id.tow_item:
			oneImage.setImageBitmap(null);
			twoImage.setImageResource(R.drawable.select_ok);
			threeImage.setImageBitmap(null);

			palySound(soundArr[1]);
			edit.putInt("alarm_bell", soundArr[1]);
			edit.commit();
			break;
		case R.id.three_item:
			oneImage.setImageBitmap(null);
			twoImage.setImageBitmap(null);
			threeImage.setImageResource(R.drawable.select_ok);

			palySound(soundArr[2]);
			edit.putInt("alarm_bell", soundArr[2]);
			edit.commit();
			break;
		}

	}

	/**
	 * Builds a new player for the resource and starts it. The reference in mediaPlayer is replaced
	 * on each click.
	 */
	private void palySound(int resid) {
		try {
			mediaPlayer = MediaPlayer.create(this, resid);
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

}
