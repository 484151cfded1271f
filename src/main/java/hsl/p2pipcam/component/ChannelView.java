/*
 * Builds the form for one device channel from an inflated layout and reports the user's actions to
 * an owner's Handler. Three tabs switch between an input form, a shake panel (yyy_view) and a
 * search trigger. A shake or the search tab starts a search, add sends the form as a JSONObject,
 * and delete clears it. Fields are filled either from a stored JSONObject through setObj then
 * setTextValue, or from a search result through setSearchValue. setSendHandler must be called
 * before any shake or click, because those paths use sendHandler without a null check.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hsl.p2pipcam.bean.WvrSearchDeviceModel;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class ChannelView {
	private View view;
	private TextView input_id_item;
	private TextView yyy_item;
	private TextView search_item;
	private EditText input_name_item;
	private EditText input_ip_item;
	private EditText input_mac_item;
	private EditText input_http_port_item;
	private EditText input_user_item;
	private EditText input_pwd_item;
	private Button add_btn, delete_btn;
	private RelativeLayout mImgUp, mImgDn;

	private LinearLayout yyy_view, input_view;
	private ProgressBar progressBar1;
	private TextView search_toast_text;

	private Vibrator mVibrator;
	/**
	 * Static, so one running search blocks shakes and the search tab in every ChannelView; this
	 * class only ever sets it to true, so something outside must reset it before another search
	 * can start.
	 */
	public static boolean isSearching = false;
	private WvrSearchDeviceModel model;
	/**
	 * This channel's config as JSON: add writes into it, creating it if null, delete drops it, and
	 * setTextValue reads it.
	 */
	private JSONObject obj;
	private Handler sendHandler;
	private Context context;
	/**
	 * Sent back as the "channel" key on add and as both arg1 and arg2 on delete.
	 */
	private int channel = 0;

	public ChannelView(Context context, int channel) {
		super();
		this.channel = channel;
		this.context = context;
		init(context);
	}

	/**
	 * Only stores the object; setTextValue must be called afterwards for the fields to show it.
	 */
	public void setObj(JSONObject obj) {
		this.obj = obj;
	}

	public void setSendHandler(Handler sendHandler) {
		this.sendHandler = sendHandler;
	}

	public View getView() {
		return view;
	}

	/**
	 * 初始化控件
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// 震动
		mVibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);

		view = LayoutInflater.from(context).inflate(R.layout.wvr_tongdao_item,
				null);

		input_view = (LinearLayout) view.findViewById(R.id.input_view);
		yyy_view = (LinearLayout) view.findViewById(R.id.yyy_view);

		input_id_item = (TextView) view.findViewById(R.id.input_id_item);
		yyy_item = (TextView) view.findViewById(R.id.yyy_item);
		search_item = (TextView) view.findViewById(R.id.search_item);

		input_name_item = (EditText) view.findViewById(R.id.input_name_item);
		input_ip_item = (EditText) view.findViewById(R.id.input_ip_item);
		input_mac_item = (EditText) view.findViewById(R.id.input_mac_item);
		input_http_port_item = (EditText) view
				.findViewById(R.id.input_http_port_item);
		input_user_item = (EditText) view.findViewById(R.id.input_user_item);
		input_pwd_item = (EditText) view.findViewById(R.id.input_pwd_item);

		add_btn = (Button) view.findViewById(R.id.add_btn);
		delete_btn = (Button) view.findViewById(R.id.delete_btn);

		mImgUp = (RelativeLayout) view.findViewById(R.id.shake_imgup);
		mImgDn = (RelativeLayout) view.findViewById(R.id.shake_imgdown);

		input_id_item.setOnClickListener(onClickListener);
		yyy_item.setOnClickListener(onClickListener);
		search_item.setOnClickListener(onClickListener);
		add_btn.setOnClickListener(onClickListener);
		delete_btn.setOnClickListener(onClickListener);

		// 震动偏移
		ShakeListener mShakeListener = new ShakeListener(context);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				// A shake counts only while the shake panel is visible and no search runs, so
				// repeated shakes during one search send nothing.
				if (yyy_view.isShown() && !isSearching) {
					startAnim(); // 开始 摇一摇手掌动画
					startVibrato(); // 开始 震动
					isSearching = true;

					// Message 0 waits 2000 ms, the full length of startAnim (1000 ms out, then
					// 1000 ms back); message 12 comes at 12000 ms, 10 s after the search starts,
					// the same gap the search tab uses.
					sendHandler.sendEmptyMessageDelayed(0, 2000);
					sendHandler.sendEmptyMessageDelayed(12, 12000);
				}
			}
		});
	}

	/**
	 * 设置对应的值
	 */
	public void setTextValue() {
		// getString throws when a key is absent, so the first missing key ends the fill and later
		// fields keep their old text; an object without MacAddr, for example, sets only name and
		// IP.
		try {
			if (obj != null) {
				input_name_item.setText(obj.getString("alias"));
				input_ip_item.setText(obj.getString("host"));
				input_mac_item.setText(obj.getString("MacAddr"));
				input_http_port_item.setText(obj.getString("port"));
				input_user_item.setText(obj.getString("username"));
				input_pwd_item.setText(obj.getString("password"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * model must not be null. It is kept for add_btn, which updates it from the edited text
	 * fields, and the view switches to the input tab.
	 */
	public void setSearchValue(WvrSearchDeviceModel model) {
		this.model = model;
		input_name_item.setText(model.getAlias());
		input_ip_item.setText(model.getIpaddr());
		input_mac_item.setText(model.getMac());
		// Concatenation turns the numeric port into text; setText with a bare int would look it up
		// as a string resource id instead.
		input_http_port_item.setText("" + model.getPort());
		input_user_item.setText(model.getUsername());
		input_pwd_item.setText(model.getPassword());
		input_id_item.setBackgroundResource(R.drawable.wvr_tongdao_tab__pressed1);
		yyy_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_2);
		search_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_3);
		input_view.setVisibility(View.VISIBLE);
		yyy_view.setVisibility(View.GONE);
	}

	private android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.input_id_item) {
				input_id_item.setBackgroundResource(R.drawable.wvr_tongdao_tab__pressed1);
				yyy_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_2);
				search_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_3);
				input_view.setVisibility(View.VISIBLE);
				yyy_view.setVisibility(View.GONE);
			} else if (id == R.id.yyy_item) {
				input_id_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_1);
				yyy_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_pressed_2);
				search_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_3);
				input_view.setVisibility(View.GONE);
				yyy_view.setVisibility(View.VISIBLE);
			} else if (id == R.id.search_item) {
				// The search tab changes only the tab backgrounds and leaves both panels'
				// visibility as it was; while a search runs, a click does nothing.
				if (!isSearching) {
					input_id_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_1);
					yyy_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_2);
					search_item.setBackgroundResource(R.drawable.wvr_tongdao_tab_pressed_3);
					isSearching = true;
					sendHandler.sendEmptyMessage(0);
					sendHandler.sendEmptyMessageDelayed(12, 10000);
				}
			} else if (id == R.id.add_btn) {
				// Add takes the fields as they stand, typed by hand or filled by a search result.
				if (model == null) {
					model = new WvrSearchDeviceModel();
				}
				model.setAlias(input_name_item.getText().toString());
				model.setIpaddr(input_ip_item.getText().toString());
				model.setMac(input_mac_item.getText().toString());
				// A non-numeric or empty port such as "80a" throws here; the exception is caught,
				// so the model keeps the port it already had and the add still goes on.
				try {
					model.setPort(Integer.parseInt(input_http_port_item.getText().toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				model.setUsername(input_user_item.getText().toString());
				model.setPassword(input_pwd_item.getText().toString());
				if (model != null) {
					try {
						// Writing into the existing object keeps any other keys it got from setObj
						// and overwrites the seven set below.
						if (obj == null) {
							obj = new JSONObject();
						}
						obj.put("channel", channel);
						obj.put("alias", model.getAlias());
						obj.put("host", model.getIpaddr());
						obj.put("MacAddr", model.getMac());
						obj.put("port", model.getPort());
						obj.put("username", model.getUsername());
						obj.put("password", model.getPassword());
						// Message 13 carries this same JSONObject, not a copy, so a later add on
						// this view changes the object the receiver was given.
						Message m = sendHandler.obtainMessage(13, obj);
						sendHandler.sendMessage(m);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (id == R.id.delete_btn) {
				// Delete acts only once obj exists, that is after setObj with a value or after an
				// add; fields filled by setSearchValue alone stay as they are.
				if (obj != null) {
					obj = null;
					model = null;
					input_name_item.setText("");
					input_ip_item.setText("");
					input_mac_item.setText("");
					input_http_port_item.setText("");
					input_user_item.setText("");
					input_pwd_item.setText("");
					
					// Message 14 carries no object, only the channel in both arg1 and arg2.
					Message m = sendHandler.obtainMessage(14, channel, channel);
					sendHandler.sendMessage(m);
				}
			}
		}
	};

	// 摇一摇动画
	public void startAnim() {

		// AnimationSet(true) shares one interpolator; the second translation starts at 1000 ms and
		// moves by +0.5 of the view's height, undoing the first -0.5, so mImgUp rises half its
		// height and is back in place at 2000 ms.
		AnimationSet animup = new AnimationSet(true);
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimup0.setDuration(1000);
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimup1.setDuration(1000);
		mytranslateanimup1.setStartOffset(1000);
		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		mImgUp.startAnimation(animup);

		// Mirror of the set above: mImgDn moves down half its height in the first second and back
		// up in the next.
		AnimationSet animdn = new AnimationSet(true);
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimdn0.setDuration(1000);
		TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimdn1.setDuration(1000);

		mytranslateanimdn1.setStartOffset(1000);
		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);
		mImgDn.startAnimation(animdn);
	}

	// 震动提示
	public void startVibrato() {
		// The first value is a delay before vibrating, and the rest alternate on and off: wait
		// 500, buzz 200, pause 500, buzz 200, 1400 ms in all; -1 plays the pattern once without
		// repeating.
		mVibrator.vibrate(new long[] { 500, 200, 500, 200 },
				-1); // 数组是设置振动和停止的时长
	}
}
