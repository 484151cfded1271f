/*
 * Device list screen. It shows DeviceManager's devices in a pull-to-refresh list and opens a
 * player, switch or setup screen depending on each device's status and type. DeviceManager pushes
 * status, image, arming and credential changes through the DeviceStatusListener callbacks, which
 * update the shared listData in place. They then queue work on a background RefreshThread, which
 * in turn posts to frushHandler so the adapter is notified on the UI thread. Manual and pull
 * refreshes run ReOpenDeviceTask and are guarded by isFresh, with a delayed handler message that
 * clears the busy UI even if the task is still running.
 */
package hsl.p2pipcam.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DevicePlayActivity1;
import hsl.p2pipcam.activity.DoorbellPlayActivity;
import hsl.p2pipcam.activity.SettingUserActivity;
import hsl.p2pipcam.activity.SwitchActivity;
import hsl.p2pipcam.activity.WvrDevicePlayActivity;
import hsl.p2pipcam.activity.adapter.DeviceAdapter;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import security.ipcam.R;

public class DeviceFragment extends Fragment implements View.OnClickListener,DeviceStatusListener,
							AdapterView.OnItemClickListener,PullToRefreshListView.OnRefreshListener{

	/**
	 * Shared request code for the edit and add screens; onActivityResult checks only this code
	 * together with RESULT_OK.
	 */
	private static final int OPT_CAMERA = 1;
	
	private DeviceManager deviceManager;
	
	private DeviceAdapter deviceAdapter;
	
	private PullToRefreshListView deviceView;
	
	private ProgressBar refreshProgress;
	private ImageView refreshBtn;
	private ImageView editBtn;
	
	private RelativeLayout addCameraBtn;
	private LinearLayout loadingItem;
	
	private RefreshThread refreshThread;

	/**
	 * The same list instance is given to DeviceAdapter, so every update mutates it in place
	 * instead of replacing it.
	 */
	private List<Device> listData = new ArrayList<Device>();
	/**
	 * Shared by onResume's five-minute check and the refresh button's three-second throttle; each
	 * refresh or resume resets it.
	 */
	private long curTime = 0L;
	private Context context;

	private boolean isFristFresh = false;	//是否处于第一次回新
	private boolean isFresh = false;		//重新打开所有设备
	
	/**
	 * Timeout for a refresh: 5 s after a button refresh, or 4 s after a pull refresh, this clears
	 * isFresh and restores the button. It does not wait for ReOpenDeviceTask to finish.
	 */
	private Handler handler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			isFresh = false;
			refreshProgress.setVisibility(View.GONE);
			refreshBtn.setVisibility(View.VISIBLE);
			deviceView.onRefreshComplete();
		}
	};
	
	/**
	 * Runs UI updates on behalf of RefreshThread and lifecycle events. what 1 restores the refresh
	 * button, and what 2 fills listData from DeviceManager only when it is still empty. Every
	 * message then notifies the adapter and hides the loading row. Because it touches views set in
	 * initView, it relies on onCreateView having already run.
	 */
	private Handler frushHandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(msg.what == 1)
			{
				refreshProgress.setVisibility(View.GONE);
				refreshBtn.setVisibility(View.VISIBLE);
			}
			else if(msg.what == 2)
			{
				if(listData.size() == 0)
				{
					listData.clear();
					listData.addAll(deviceManager.getDeviceList());
				}
			}
			deviceAdapter.notifyDataSetChanged();
			loadingItem.setVisibility(View.GONE);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		curTime = System.currentTimeMillis();
		// The listener is registered before the thread starts, so callbacks that arrive early
		// still find refreshThread once it exists.
		deviceManager = DeviceManager.getDeviceManager(context.getApplicationContext());
		deviceManager.setDeviceStatusListener(this);
	
		refreshThread = new RefreshThread();
		refreshThread.start();
		
		// Gives DeviceManager one second to deliver data; if loadListData has not filled the list
		// by then, message 2 copies getDeviceList directly.
		frushHandler.sendEmptyMessageDelayed(2,1000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_screen, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Wakes the waiting thread so its loop sees isRunning false and exits.
		refreshThread.stopTask();
		listData.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
        //距上次超过5分钟则通知刷新线程
		
		if((System.currentTimeMillis()-curTime)>(5*60*1000))
		{
			curTime = System.currentTimeMillis();
			refreshThread.notifyRefresh(1);
		}
		else
		{
			curTime = System.currentTimeMillis();
		}
	}


	/**
	 * 显示对话框
	 * @param msg
	 */
	public void showUserDialog(final Device device,String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent intent = new Intent(context, SettingUserActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.str_cancel,null);
		builder.show();
	}
	
	private void initView(View view)
	{
		refreshBtn = (ImageView)view.findViewById(R.id.refresh_btn);
		editBtn = (ImageView)view.findViewById(R.id.edit_btn);
		refreshProgress = (ProgressBar)view.findViewById(R.id.refresh_progress);
		
		addCameraBtn = (RelativeLayout)view.findViewById(R.id.add_devices);
		loadingItem = (LinearLayout)view.findViewById(R.id.load_item);
		
		deviceView = (PullToRefreshListView)view.findViewById(R.id.list_devices);
		
		deviceAdapter = new DeviceAdapter(context, listData);
		
		deviceView.setAdapter(deviceAdapter);
		deviceView.setOnItemClickListener(this);
		deviceView.setonRefreshListener(this);
		
		addCameraBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list adapter supplies Device objects, so the cast depends on DeviceAdapter returning
		// them from getItem.
		Device device = (Device) parent.getItemAtPosition(position);
		// Status 100 opens a screen, any other non-zero status triggers a reopen, and status 0
		// does nothing.
		if(device.getStatus() == 100)
		{
			// An empty password routes to the credentials dialog instead of playback.
			if(TextUtils.isEmpty(device.getDeviceModel().getPassword()))
			{
				showUserDialog(device,getString(R.string.user_empty_pwd_lable));
			}
			else
			{
				//监控
				if(device.getDeviceModel().getDeviceType() == 0 || device.getDeviceModel().getDeviceType() == 3)
				{
					Intent intent = new Intent(context,DevicePlayActivity1.class);
					intent.putExtra("did",device.getDeviceModel().getDevID());
					context.startActivity(intent);
				}
				else if(device.getDeviceModel().getDeviceType() == 4){ //门铃
					Intent intent = new Intent(context,DoorbellPlayActivity.class);
					intent.putExtra("did",device.getDeviceModel().getDevID());
					context.startActivity(intent);
				}else if(device.getDeviceModel().getDeviceType() == 2){ //开关
					Intent intent = new Intent(context,SwitchActivity.class);
					intent.putExtra("did",device.getDeviceModel().getDevID());
					context.startActivity(intent);
				}
				else if(device.getDeviceModel().getDeviceType() == 1)
				{
					Intent intent = new Intent(context, WvrDevicePlayActivity.class);
					intent.putExtra("did",device.getDeviceModel().getDevID());
					context.startActivity(intent);
				}
				else if(device.getDeviceModel().getDeviceType() == 5)
				{
					Intent intent = new Intent(context, DevicePlayActivity1.class);
					intent.putExtra("did",device.getDeviceModel().getDevID());
					context.startActivity(intent);
				}
				else 		//默认播放界面
				{
					Intent intent = new Intent(context, DevicePlayActivity1.class);
					intent.putExtra("did",device.getDeviceModel().getDevID());
					context.startActivity(intent);
				}
			}
		}
		else if (device.getStatus() != 0)
		{
			device.reOpenDevice();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.refresh_btn)	//刷新
		{
			// After the first press, a tap within 3000 ms of curTime is ignored. curTime is also
			// reset by onResume and by the last refresh, so a tap 2 s after resuming returns
			// early.
			if(isFristFresh)
			{
				if((System.currentTimeMillis() - curTime) < 3*1000)
				{
					return;
				}
			}
			isFristFresh = true;
			if(!isFresh)
			{
				isFresh = true;
				curTime = System.currentTimeMillis();
				refreshProgress.setVisibility(View.VISIBLE);
				refreshBtn.setVisibility(View.GONE);
				// Whichever comes first, this timeout or ReOpenDeviceTask.onPostExecute, clears
				// isFresh and restores the button.
				handler.sendEmptyMessageDelayed(0, 5000);
				new ReOpenDeviceTask().execute();
			}
		}
		else if(id == R.id.edit_btn)	//编辑
		{
			Intent intent = new Intent(context, DeviceEditActivity.class);
			startActivityForResult(intent, OPT_CAMERA);
		}
		else if(id == R.id.add_devices)	//添加设备
		{
			Intent intent = new Intent(context, DeviceAddActivity.class);
			startActivityForResult(intent, OPT_CAMERA);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK)
		{
			if(OPT_CAMERA == requestCode)
			{
				// Message 0 only notifies the adapter and hides the loading row; it does not
				// reload listData.
				frushHandler.sendEmptyMessage(0);
			}
		}
	}
	@Override
	public void receiveDeviceStatus(long userid, int status,int dType) {	//设备状态
		if(listData.size() > 0)
		{
			for (Device device : listData) {
				if(dType ==1){
				if(device.getDeviceModel().getDeviceType() == 1 || device.getDeviceModel().getDeviceType() == 2)
				{
					if (device.getUserid() == userid) {
						device.setStatus(status);
					}
				}
				}else{
					if(device.getDeviceModel().getDeviceType() != 1 || device.getDeviceModel().getDeviceType() != 2){
						if (device.getUserid() == userid) {
							device.setStatus(status);
						}
					}
				}
				
			}
		}
		// Queues type 2 so the adapter redraw happens on the UI thread through frushHandler, even
		// when this callback runs elsewhere.
		refreshThread.notifyRefresh(2);
	}
	
	@Override
	public void receiveDeviceImage(long userid, Bitmap bitmap,int dType) {
		for (Device device : listData) {
			if(dType == 1){
				if(device.getDeviceModel().getDeviceType() != 1){
					device.getDeviceModel().getDeviceType();
				}
			}else{
				// For a dType other than 1, the bitmap is stored only on devices of type 0, 3 or 4
				// whose userid matches.
				if(device.getDeviceModel().getDeviceType() == 0 || device.getDeviceModel().getDeviceType() == 4 ||device.getDeviceModel().getDeviceType() == 3){
					if(device.getUserid() == userid)
					{
						device.setBitmap(bitmap);
					}
				}
			}
			
		}
		refreshThread.notifyRefresh(2);
	}

	@Override
	public void loadListData(List<Device> data) {
		// Replaces contents without notifying the adapter; the next queued type 2 or frushHandler
		// message makes the change visible.
		listData.clear();
		listData.addAll(data);
	}

	@Override
	public void onRefresh() {
		// A pull made while a refresh is already running just closes the pull header.
		if(!isFresh)
		{
			isFresh = true;
			curTime = System.currentTimeMillis();
			isFristFresh = true;
			refreshProgress.setVisibility(View.VISIBLE);
			refreshBtn.setVisibility(View.GONE);
			handler.sendEmptyMessageDelayed(0, 4000);
			new ReOpenDeviceTask().execute();
		}
		else
		{
			deviceView.onRefreshComplete();
		}
	}

	@Override
	public void onListViewTouch() {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void receiveDeviceZoneArming(long userid, int zone_arming) {
		for (Device device : listData) {
			if(device.getUserid() == userid)
			{
				device.setZoneArming(zone_arming);
				// Only the first device with this userid is updated.
				break;
			}
		}
		refreshThread.notifyRefresh(2);
	}

	@Override
	public void updateDeviceUsernameAndPwd(long userid, String username,
			String passwd) {
		for (Device device : listData) {
			if(device.getUserid() == userid)
			{
				device.getDeviceModel().setUsername(username);
				device.getDeviceModel().setPassword(passwd);
				break;
			}
		}
		refreshThread.notifyRefresh(2);
	}
	
	/**
	 * 打开设备任务
	 */
	private class ReOpenDeviceTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread. Its results reach the list later through the listener
			// callbacks, not through this task.
			deviceManager.refreshDeviceList();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isFresh = false;
			refreshProgress.setVisibility(View.GONE);
			refreshBtn.setVisibility(View.VISIBLE);
			deviceView.onRefreshComplete();
		}
	}
	
	/**
	 * Single consumer of an integer work queue. Callers add a code and notify under the queue
	 * lock, and the loop waits while the queue is empty. It takes one code per pass and turns only
	 * code 2 into a frushHandler message.
	 */
	private class RefreshThread extends Thread
	{
		private boolean isRunning = true;
		private Vector<Integer> queue = new Vector<Integer>();
		
		public RefreshThread() {
		}

		@Override
		public void run() {
			while(isRunning)
			{
				synchronized (queue) {
					if(queue.isEmpty())
					{
						try {
							// Called with the queue's lock held, so a notifyRefresh issued before
							// the wait starts is not lost: the isEmpty check and the wait are
							// atomic.
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Re-checked because stopTask's notify wakes the thread with nothing queued.
					if(!queue.isEmpty())
					{
						int optType = queue.remove(0);
						if(optType == 2)	//刷新列表
						{
							frushHandler.sendEmptyMessage(0);
						}
					}
				}
			}
		}
		
		public void notifyRefresh(int optType)
		{
			synchronized (queue) {
				queue.add(optType);
				queue.notify();
			}
		}
		
		public void stopTask()
		{
			synchronized (queue) {
				isRunning = false;
				queue.notify();
			}
		}
	}




}
