/*
 * Lets the user see and edit which camera is mounted on each of four WVR channels. On create it
 * registers as the device-setting listener, shows a progress dialog and requests parameter type
 * 8450. callBackParams turns the reply's "mount_camras" array into deviceMap, and message 11 hides
 * the dialog. Clicking a channel header opens one panel at a time, built as a ChannelView from
 * that channel's entry. Search replies (type 8467) fill searchList and appear in a dialog whose
 * pick goes to the open ChannelView. function() sends deviceMap back as type 8202, and a set
 * result of 1 closes the screen.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import hsl.p2pipcam.activity.adapter.WvrSearchCameraAdapter;
import hsl.p2pipcam.bean.WvrSearchDeviceModel;
import hsl.p2pipcam.component.ChannelView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 *	
 *	Description:WVR设备通道设置界面
 *
 */
public class WvrDeviceChannelSettingActivity extends BaseActivity implements View.OnClickListener,
												WvrDeviceSettingListener{

	/**
	 * Clickable header rows for channels 0 to 3; each pairs with the container and arrow image
	 * that share its position.
	 */
	private LinearLayout wvr_tongdao0_item;
	private LinearLayout wvr_tongdao1_item;
	private LinearLayout wvr_tongdao2_item;
	private LinearLayout wvr_tongdao3_item;
	
	/**
	 * Containers that hold the ChannelView of channels 0 to 3; after a click that opens one, the
	 * other three are hidden.
	 */
	private LinearLayout one_channel_item;
	private LinearLayout two_channel_item;
	private LinearLayout three_channel_item;
	private LinearLayout four_channel_item;
	
	private ImageView tongdao_img0;
	private ImageView tongdao_img1;
	private ImageView tongdao_img2;
	private ImageView tongdao_img3;
	
	/**
	 * Open flags are offset by one from the channel number: isOpentongdao1 tracks channel 0 and
	 * isOpentongdao4 tracks channel 3.
	 */
	private boolean isOpentongdao1 = false;
	private boolean isOpentongdao2 = false;
	private boolean isOpentongdao3 = false;
	private boolean isOpentongdao4 = false;
	
	private Device device;
	private DeviceManager deviceManager;
	
	/**
	 * Mount entry per channel, keyed by the entry's own "channel" value, so a later entry for the
	 * same channel replaces the earlier one. Filled by the 8450 reply and message 13, reduced by
	 * message 14, read by showChannelView and function().
	 */
	private Map<Integer,JSONObject> deviceMap = new HashMap<Integer, JSONObject>();
	
	/**
	 * The same list instance is handed to searchCameraAdapter, so refilling it and calling
	 * notifyDataSetChanged updates the dialog without a new adapter.
	 */
	private List<WvrSearchDeviceModel> searchList = new ArrayList<WvrSearchDeviceModel>();
	private WvrSearchCameraAdapter searchCameraAdapter;
	/**
	 * Last ChannelView built by showChannelView and the target of a picked search result; null
	 * until a channel is first opened.
	 */
	private ChannelView curChannelView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_device_channel_setting_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before the request below so the 8450 reply reaches callBackParams.
		deviceManager.setWvrDeviceSettingListener(this);
		
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		
		showProgressDialog(getResources().getString(
				R.string.get_wvr_device_param_lable));
		// After 4000 ms message 11 hides the dialog even if no reply came; if the reply came
		// first, the later 11 just hides it again.
		sendHandler.sendEmptyMessageDelayed(11, 4 * 1000);
		device.getWvrDeviceParam(8450);
	}
	
	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.wvr_device_channel_lable));
		setBackText(getResources().getString(R.string.back));
		
		wvr_tongdao0_item = (LinearLayout) findViewById(R.id.wvr_tongdao0_item);
		wvr_tongdao1_item = (LinearLayout) findViewById(R.id.wvr_tongdao1_item);
		wvr_tongdao2_item = (LinearLayout) findViewById(R.id.wvr_tongdao2_item);
		wvr_tongdao3_item = (LinearLayout) findViewById(R.id.wvr_tongdao3_item);
		
		one_channel_item = (LinearLayout) findViewById(R.id.one_channel_item);
		two_channel_item = (LinearLayout) findViewById(R.id.two_channel_item);
		three_channel_item = (LinearLayout) findViewById(R.id.three_channel_item);
		four_channel_item = (LinearLayout) findViewById(R.id.four_channel_item);
		
		tongdao_img0 = (ImageView) findViewById(R.id.tongdao_img0);
		tongdao_img1 = (ImageView) findViewById(R.id.tongdao_img1);
		tongdao_img2 = (ImageView) findViewById(R.id.tongdao_img2);
		tongdao_img3 = (ImageView) findViewById(R.id.tongdao_img3);
		
		wvr_tongdao0_item.setOnClickListener(this);
		wvr_tongdao1_item.setOnClickListener(this);
		wvr_tongdao2_item.setOnClickListener(this);
		wvr_tongdao3_item.setOnClickListener(this);
		
		searchCameraAdapter = new WvrSearchCameraAdapter(this, searchList);
	}
	
	/*
	 * 提交各通道的挂载配置
	 */
	@Override
	protected void function() {
		// Builds {"mount_camras":[...]} in channel order 0 to 3, skipping channels with no entry;
		// with only 0 and 2 mapped the array holds two objects. Keys outside 0 to 3 are never
		// sent, and on a JSONException nothing is sent.
		try {
			JSONObject obj = new JSONObject();
			JSONArray arr = new JSONArray();
			
			JSONObject sobj0 = deviceMap.get(0);
			JSONObject sobj1 = deviceMap.get(1);
			JSONObject sobj2 = deviceMap.get(2);
			JSONObject sobj3 = deviceMap.get(3);
			if(sobj0 != null) {
				arr.put(sobj0);
			}
			if(sobj1 != null) {
				arr.put(sobj1);
			}
			if(sobj2 != null) {
				arr.put(sobj2);
			}
			if(sobj3 != null) {
				arr.put(sobj3);
			}
			obj.put("mount_camras", arr);
			// The outcome comes back through callBackSetResult as message 2.
			device.setWvrDeviceParam(8202, obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 展开通道配置界面
	 */
	private void showChannelView(int channel,LinearLayout channelItem) {
		// obj is null when the channel has no mount, and is passed on as is.
		JSONObject obj = deviceMap.get(channel);
		ChannelView channelView = new ChannelView(this, channel);
		// Any earlier ChannelView is dropped, so reopening always starts from the current
		// deviceMap entry.
		channelItem.removeAllViews();
		channelItem.addView(channelView.getView());
		channelView.setObj(obj);
		channelView.setSendHandler(sendHandler);
		channelView.setTextValue();
		
		curChannelView = channelView;
	}

	/*
	 * 展开或者折叠通道设置
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		if(id == R.id.wvr_tongdao0_item) {
			if(ChannelView.isSearching) {
				return;
			}
			// Opening a channel closes the other three; clicking an open one only collapses it,
			// leaving none open.
			if(!isOpentongdao1) {
				isOpentongdao1 = true;
				tongdao_img0.setImageResource(R.drawable.index_arrow_down);
				one_channel_item.setVisibility(View.VISIBLE);
				
				showChannelView(0, one_channel_item);
				
				isOpentongdao2 = false;
				tongdao_img1.setImageResource(R.drawable.index_arrow);
				two_channel_item.setVisibility(View.GONE);
				
				isOpentongdao3 = false;
				tongdao_img2.setImageResource(R.drawable.index_arrow);
				three_channel_item.setVisibility(View.GONE);
				
				isOpentongdao4 = false;
				tongdao_img3.setImageResource(R.drawable.index_arrow);
				four_channel_item.setVisibility(View.GONE);
			}else {
				isOpentongdao1 = false;
				tongdao_img0.setImageResource(R.drawable.index_arrow);
				one_channel_item.setVisibility(View.GONE);
			}
		}else if(id == R.id.wvr_tongdao1_item) {
			// Same toggle as channel 0, here for channel 1 and isOpentongdao2.
			if(ChannelView.isSearching) {
				return;
			}
			if(!isOpentongdao2) {
				isOpentongdao2 = true;
				tongdao_img1.setImageResource(R.drawable.index_arrow_down);
				two_channel_item.setVisibility(View.VISIBLE);
				
				showChannelView(1, two_channel_item);
				
				isOpentongdao1 = false;
				tongdao_img0.setImageResource(R.drawable.index_arrow);
				one_channel_item.setVisibility(View.GONE);
				
				isOpentongdao3 = false;
				tongdao_img2.setImageResource(R.drawable.index_arrow);
				three_channel_item.setVisibility(View.GONE);
				
				isOpentongdao4 = false;
				tongdao_img3.setImageResource(R.drawable.index_arrow);
				four_channel_item.setVisibility(View.GONE);
			}else {
				isOpentongdao2 = false;
				tongdao_img1.setImageResource(R.drawable.index_arrow);
				two_channel_item.setVisibility(View.GONE);
			}
		}else if(id == R.id.wvr_tongdao2_item) {
			// Same toggle for channel 2 and isOpentongdao3.
			if(ChannelView.isSearching) {
				return;
			}
			if(!isOpentongdao3) {
				isOpentongdao3 = true;
				tongdao_img2.setImageResource(R.drawable.index_arrow_down);
				three_channel_item.setVisibility(View.VISIBLE);
				
				showChannelView(2, three_channel_item);
				
				isOpentongdao1 = false;
				tongdao_img0.setImageResource(R.drawable.index_arrow);
				one_channel_item.setVisibility(View.GONE);
				
				isOpentongdao2 = false;
				tongdao_img1.setImageResource(R.drawable.index_arrow);
				two_channel_item.setVisibility(View.GONE);
				
				isOpentongdao4 = false;
				tongdao_img3.setImageResource(R.drawable.index_arrow);
				four_channel_item.setVisibility(View.GONE);
			}else {
				isOpentongdao3 = false;
				tongdao_img2.setImageResource(R.drawable.index_arrow);
				three_channel_item.setVisibility(View.GONE);
			}
		}else if(id == R.id.wvr_tongdao3_item) {
			// Same toggle for channel 3 and isOpentongdao4.
			if(ChannelView.isSearching) {
				return;
			}
			if(!isOpentongdao4) {
				isOpentongdao4 = true;
				tongdao_img3.setImageResource(R.drawable.index_arrow_down);
				four_channel_item.setVisibility(View.VISIBLE);
				
				showChannelView(3, four_channel_item);
				
				isOpentongdao1 = false;
				tongdao_img0.setImageResource(R.drawable.index_arrow);
				one_channel_item.setVisibility(View.GONE);
				
				isOpentongdao2 = false;
				tongdao_img1.setImageResource(R.drawable.index_arrow);
				two_channel_item.setVisibility(View.GONE);
				
				isOpentongdao3 = false;
				tongdao_img2.setImageResource(R.drawable.index_arrow);
				three_channel_item.setVisibility(View.GONE);
			}else {
				isOpentongdao4 = false;
				tongdao_img3.setImageResource(R.drawable.index_arrow);
				four_channel_item.setVisibility(View.GONE);
			}
		}
	}
	
	// 处理搜索、设置结果及通道增删的消息
	private Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 0 starts a search: progress dialog, then a type 8467 request whose reply
			// arrives in callBackParams.
			if (msg.what == 0) {
				showProgressDialog1(getResources()
						.getString(R.string.searching_tip));
				System.out.println("发送搜索...");
				device.getWvrDeviceParam(8467);
			} else if (msg.what == 2) {
				// arg1 is the raw set result: 0 shows a failure toast, 1 shows success and closes
				// the screen, any other value is ignored.
				if (msg.arg1 == 0) {
					showToast(getResources()
							.getString(R.string.alias_setting_failes));
				} else if (msg.arg1 == 1) {
					showToast(getResources()
							.getString(R.string.alias_setting_success));
					finish();
				}
			} else if (msg.what == 10) {
				// Code 10 follows a parsed 8467 reply; with an empty list only a toast is shown
				// instead of the dialog.
				if (searchList.size() > 0) {
					searchCameraAdapter.notifyDataSetChanged();
					showSearchCameraResult();
				} else {
					Toast.makeText(
							WvrDeviceChannelSettingActivity.this,
							getResources().getString(
									R.string.add_search_no),
									Toast.LENGTH_SHORT).show();
				}
				hideProgressDialog();
			} else if(msg.what == 11) {
				// Code 11 follows the parsed 8450 reply or the 4 s timeout.
				hideProgressDialog();
			} else if(msg.what == 12) {
				// Code 12 ends a search with no result and clears the search flag so header clicks
				// work again.
				hideProgressDialog();
				ChannelView.isSearching = false;
			} else if(msg.what == 13) {
				// Code 13 carries a JSONObject whose "channel" picks the slot to fill, replacing
				// any earlier mount there; without "channel" the exception is printed and no toast
				// appears.
				try {
					JSONObject obj = (JSONObject) msg.obj;
					int channel  = obj.getInt("channel"); 
					deviceMap.put(channel, obj);
					showToast(getResources()
							.getString(R.string.add_suc_lable));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(msg.what == 14) {
				// Code 14 carries the channel to unmount in arg1.
				int channel = msg.arg1;
				deviceMap.remove(channel);
				showToast(getResources()
						.getString(R.string.delete_suc_lable));
			}
		}
	};
	
	// 弹出搜索结果列表，选中的设备填入当前通道
	private void showSearchCameraResult() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.add_search_result));
		dialog.setCancelable(true);
		dialog.setAdapter(searchCameraAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the row position in the adapter, which is backed by searchList.
				WvrSearchDeviceModel model = (WvrSearchDeviceModel) searchCameraAdapter.getItem(which);
				curChannelView.setSearchValue(model);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/*
	 * 得到已有通道信息及设备搜索结果
	 */
	@Override
	public void callBackParams(int userid, String json, int type) {
		// Replies for other devices, with a different userid, are ignored.
		if (userid == device.getUserid()) {
			if (type == 8450) {
				try {
					// If parsing fails partway, entries already stored stay in deviceMap and
					// message 11 is not sent here, so the dialog waits for the 4 s timeout.
					JSONObject jsonObj = new JSONObject(json);
					JSONArray arr = jsonObj.getJSONArray("mount_camras");
					for(int i=0;i<arr.length();i++) {
						JSONObject subObj = arr.getJSONObject(i);
						int channel = subObj.getInt("channel");
						deviceMap.put(channel, subObj);
					}
					sendHandler.sendEmptyMessage(11);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(type == 8467){
				try  {
					// Cleared before parsing, so even a malformed reply unblocks the header
					// clicks.
					ChannelView.isSearching = false;
					JSONObject obj = new JSONObject(json);
					JSONArray array = obj.getJSONArray("Cameras");
					// searchList is refilled here in the callback; only the adapter refresh and
					// dialog go through message 10.
					searchList.clear();
					for(int i=0;i<array.length();i++) {
						JSONObject sObj = array.getJSONObject(i);
						WvrSearchDeviceModel model = new WvrSearchDeviceModel();
						model.setAlias(sObj.getString("alias"));
						model.setDeviceid(sObj.getString("deviceid"));
						// A missing or mistyped key aborts the loop: models added so far stay in
						// searchList and message 10 is not sent.
						model.setDhcp_enable(sObj.getInt("dhcp_enable"));
						model.setIpaddr(sObj.getString("ipaddr"));
						model.setMac(sObj.getString("mac"));
						model.setPassword(sObj.getString("password"));
						model.setPort(sObj.getInt("port"));
						model.setStreamid(sObj.getInt("streamid"));
						model.setUsername(sObj.getString("username"));
						searchList.add(model);
					}
					sendHandler.sendEmptyMessage(10);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void callBackSetResult(int userid, int result) {
		// The result goes in both arg1 and arg2; unlike callBackParams, userid is not checked.
		Message msg = sendHandler.obtainMessage(2, result, result);
		sendHandler.sendMessage(msg);
	}

}
