/*
 * Shows a device's stored messages together with the recorder's files in one list, newest first,
 * and lets the user select and delete entries. onCreate registers the activity as the
 * WvrMessageListener and runs LoadTask, which fills listData from device.queryMessageList and then
 * calls searchRecord for the current day. Files come back one at a time through
 * callBack_recordFile, build up in recordListData and are merged into listData on freshHandler
 * when a batch ends. Each pull-to-refresh moves beginCalendar one day further back and searches
 * that day. function switches edit mode, where rows can be selected and the delete dialog removes
 * them through the device and then from the list.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.activity.adapter.MessageAdapter;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.WvrMessageListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class WvrMessageListActivity extends BaseActivity implements WvrMessageListener,View.OnClickListener,PullToRefreshListView.OnRefreshListener{
	private LinearLayout loadingView;
	private PullToRefreshListView msgView;
	private FrameLayout deleteView;
	private TextView selectAllItem;
	private TextView deletedItem;
	/**
	 * The adapter holds this same list, so every change to it must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private List<MessageModel> listData = new ArrayList<MessageModel>();
	private List<MessageModel> recordListData = new ArrayList<MessageModel>();
	/**
	 * beginCalendar starts at now and moves back one day per refresh; endCalendar stays at the
	 * time the screen opened and caps every search.
	 */
	private Calendar beginCalendar;
	private Calendar endCalendar;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Device device;
	private DeviceManager deviceManager;
	private MessageAdapter messageAdapter;
	private int count = 0;
	private boolean isEdit = false;
	private boolean isSearchToday = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_screen);
		initView();
		beginCalendar = Calendar.getInstance();
		beginCalendar.setTime(new Date(System.currentTimeMillis()));
		endCalendar = Calendar.getInstance();
		endCalendar.setTime(new Date(System.currentTimeMillis()));
		String did = this.getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(this.getApplicationContext());
		// Set before LoadTask starts so that record callbacks reach this activity.
		deviceManager.setWvrMessageListener(this);
		device = deviceManager.getDevice(did);
		new LoadTask().execute();
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.main_pic));
		setfunctionText(getResources().getString(R.string.model_manager_str));
		setBackText(getResources().getString(R.string.back));
		loadingView = (LinearLayout) this.findViewById(R.id.loading_view);
		msgView = (PullToRefreshListView) this.findViewById(R.id.message_view);
		messageAdapter = new MessageAdapter(this,listData);
		msgView.setAdapter(messageAdapter);
		msgView.setonRefreshListener(this);
		deleteView = (FrameLayout)this.findViewById(R.id.delete_view);
		selectAllItem = (TextView)this.findViewById(R.id.selected_all_item);
		deletedItem = (TextView)this.findViewById(R.id.deleted_item);
		selectAllItem.setOnClickListener(this);
		deletedItem.setOnClickListener(this);
	}
	private class LoadTask extends AsyncTask<Void,Void,List<MessageModel>>
	{

		@Override
		protected List<MessageModel> doInBackground(Void... arg0) {
			// The stored-message query runs off the main thread; device is used without a null
			// check, so a "did" with no device fails here.
			List<MessageModel> list = device.queryMessageList(WvrMessageListActivity.this.getApplicationContext());
			return list;
		}
		@Override
		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			listData.clear();
			listData.addAll(result);
			// Entries are ordered newest first.
			sort();
			
			messageAdapter.notifyDataSetChanged();
			// If no record batch ends within 7 seconds, message 1 still hides the loading view.
			freshHandler.sendEmptyMessageDelayed(1, 7000);
			// The record search starts only after the stored messages are shown, so files are
			// merged into a list that has already been loaded.
			searchRecord();
		}
	}
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		switch(id)
		{
		case R.id.selected_all_item:
			for(MessageModel model : listData)
			{
				model.setSelected(true);
			}
			messageAdapter.notifyDataSetChanged();
			break;
		case R.id.deleted_item :
			// The dialog appears only when the list has rows; with no selected rows, confirming
			// deletes nothing.
			if (listData.size() > 0) {
				showDeleteDialog();
			}
			break;
		}
	}
	private void showDeleteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.del_alert);
		builder.setPositiveButton(R.string.str_ok,new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				showProgressDialog(WvrMessageListActivity.this.getResources().getString(R.string.pict_del_show));
				// The deletion walks a copy: recordings may join listData on the main thread meanwhile.
				final List<MessageModel> shown = new ArrayList<MessageModel>(listData);
				new  AsyncTask<Void,Void,Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						Iterator<MessageModel> iterator = shown.iterator();
						while(iterator.hasNext())
						{
							MessageModel model = iterator.next();
							if (model.isSelected())
							{
								device.deleteMessage(WvrMessageListActivity.this,model);
								iterator.remove();
							}
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						WvrMessageListActivity.this.hideProgressDialog();
						// The deleted rows leave the adapter's list here, on the main thread.
						Iterator<MessageModel> iterator = listData.iterator();
						while(iterator.hasNext())
						{
							if (iterator.next().isSelected())
							{
								iterator.remove();
							}
						}
						messageAdapter.notifyDataSetChanged();
					}
				}.execute();
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}
	
	@Override
	protected void function()
	{
		if (isEdit)
		{
			isEdit = false;
			messageAdapter.setEdit(isEdit);
			// Leaving edit mode clears every selection, so the next edit session starts with no
			// rows selected.
			Iterator<MessageModel> iterator = listData.iterator();
			while(iterator.hasNext())
			{
				MessageModel model = iterator.next();
				model.setSelected(false);
			}
			msgView.requestLayout();
			messageAdapter.notifyDataSetChanged();
			deleteView.setVisibility(View.GONE);
			setfunctionText(getResources().getString(R.string.model_manager_str));
		}
		else 
		{
			isEdit = true;
			messageAdapter.setEdit(isEdit);
			msgView.requestLayout();
			messageAdapter.notifyDataSetChanged();
			deleteView.setVisibility(View.VISIBLE);
			setfunctionText(getResources().getString(R.string.str_cancel));
		}
		
	}
	private void sort()
	{
		// Descending by time: a row with time 200 comes before one with time 100.
		Collections.sort(listData, new Comparator<MessageModel>(){
			@Override
			public int compare(MessageModel lhs, MessageModel rhs) {
				Date lDate = new Date(lhs.getTime());
				Date rDate = new Date(rhs.getTime());				
				return rDate.compareTo(lDate);
			}
		});
	}
	private Handler freshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 ends a refresh or a record batch; message 1 only hides the initial loading
			// view.
			if (msg.what == 0)
			{
				loadingView.setVisibility(View.GONE);
				msgView.onRefreshComplete();
				msgView.requestLayout();
				
				messageAdapter.notifyDataSetChanged();
			}
			else if(msg.what == 1)
			{
				loadingView.setVisibility(View.GONE);
			}
		}
		
	};
	@Override
	public void onRefresh() 
	{
		// Each pull reaches one day further back: today first, then yesterday, and so on. Message
		// 0 ends the refresh indicator after 3 seconds even if no files arrive.
		beginCalendar.add(Calendar.DAY_OF_MONTH, -1);
		freshHandler.sendEmptyMessageDelayed(0, 3000);
		searchRecord();
	}
	/**
	 * Asks the recorder for the recordings of the day beginCalendar has reached, up to endCalendar; they
	 * come back through callBack_recordFile.
	 */
	private void searchRecord()
	{
		// A clone is used so beginCalendar keeps its time of day and only the search range starts
		// at midnight.
		Calendar begin = (Calendar) beginCalendar.clone();
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		long start = begin.getTimeInMillis() / 1000;
		// The range is one day from midnight, but never past the moment the screen opened: for
		// today, start + 86399 is 23:59:59, so the end is clipped to the opening time, while
		// earlier days get the full 86399 seconds.
		device.getWvrRecordFile(start, Math.min(start + 86399, endCalendar.getTimeInMillis() / 1000));
	}
	@Override
	public void callBack_recordFile(int userid, int fileCount, int fileNo,String fileinfo) {
		// Callbacks for other devices are ignored.
		if (userid == device.getUserid())
		{
			try {
				JSONObject obj = new JSONObject(fileinfo);
				MessageModel model = new MessageModel();
				model.setDeviceName(device.getDeviceModel().getDevName());
				model.setMessage(device.getDeviceModel().getDevName());
				model.setMsgType(2);
				model.setVideoType(1);
				model.setDeviceType(device.getDeviceModel().getDeviceType());
				model.setVideoSize(obj.getInt("FileSize"));
				model.setDid(device.getDeviceModel().getDevID());
				try {
					// If StartTime does not parse, the record is still added but keeps whatever
					// time MessageModel starts with, which affects where sort places it.
					Date time = format.parse(obj.getString("StartTime"));
					model.setTime(time.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				model.setPath(obj.getString("FileName"));
				model.setChannel(obj.getInt("Channel"));
				// Records build up in recordListData until the batch's last file arrives, so the
				// visible list grows once per batch.
				recordListData.add(model);
				// last file of the batch: publish the collected records
				if (fileCount == fileNo)
				{
					// The merge is posted to freshHandler so that listData changes and the adapter
					// refresh happen on the handler's thread. A JSONException on the last file
					// skips this step, and those records wait in recordListData until a later
					// batch ends.
					freshHandler.post(new Runnable() { public void run() {
					listData.addAll(recordListData);
					recordListData.clear();
					sort();
					freshHandler.sendEmptyMessage(0);
					}});
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}
	@Override
	public void onListViewTouch() {
		
		
	}
}
