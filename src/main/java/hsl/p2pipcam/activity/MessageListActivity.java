/*
 * Shows one camera's stored messages and its recorded video files in a single list, newest first,
 * with an edit mode for selecting and deleting rows. onCreate finds the device from the "did"
 * extra, registers this activity as the message listener and starts LoadTask. LoadTask queries
 * stored messages off the main thread, fills the lists, then asks the device for record files
 * between beginCalendar and endCalendar. The device reports files one by one through
 * recordFileList, and a complete batch is merged with the stored messages on the main thread. Each
 * pull-to-refresh widens the search range and repeats the record query.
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
import hsl.p2pipcam.manager.listener.MessageListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import security.ipcam.R;

public class MessageListActivity extends BaseActivity implements MessageListener, View.OnClickListener,
                                                                 PullToRefreshListView.OnRefreshListener {
    private MessageAdapter messageAdapter;
    /**
     * Backing list shared with the adapter; it is rebuilt as msgListData plus the latest record
     * batch, so it changes on the main thread and is followed by notifyDataSetChanged.
     */
    private List<MessageModel> listData = new ArrayList<MessageModel>();
    /**
     * Record models collected from callbacks until the batch is complete; cleared after every
     * merge.
     */
    private List<MessageModel> recordListData = new ArrayList<MessageModel>();
    /**
     * Stored messages from the last load, kept apart so each record merge can rebuild listData
     * without querying again; deletions remove from here too.
     */
    private List<MessageModel> msgListData = new ArrayList<MessageModel>();
    private LinearLayout loadingView;
    private PullToRefreshListView msgView;
    private DeviceManager deviceManager;
    private Device device;
    /**
     * strDate from record callbacks must match this pattern; a string that fails to parse leaves
     * that model's time unset.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Record query window; both start at the current time and only beginCalendar moves, one day
     * back per pull.
     */
    private Calendar beginCalendar, endCalendar;
    private FrameLayout deleteView;
    private TextView selectAllItem, deletedItem;
    /**
     * Callbacks received in the current record batch; compared with filecount to spot the last
     * file and reset to zero when the batch is merged.
     */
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
        String did = getIntent().getStringExtra("did");
        deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
        // Registered before any query so record callbacks reach this activity.
        deviceManager.setMessageListener(this);
        device = deviceManager.getDevice(did);
        new LoadTask().execute();
    }
    
    private void initView() {
        initHeaderView();
        setTitleText(getResources().getString(R.string.main_pic));
        setfunctionText(getResources().getString(R.string.model_manager_str));
        setBackText(getResources().getString(R.string.back));
        loadingView = (LinearLayout)findViewById(R.id.loading_view);
        msgView = (PullToRefreshListView)findViewById(R.id.message_view);
        // The adapter wraps listData itself, so any change to that list shows only after
        // notifyDataSetChanged.
        messageAdapter = new MessageAdapter(this, listData);
        msgView.setAdapter(messageAdapter);
        msgView.setonRefreshListener(this);
        deleteView = (FrameLayout)findViewById(R.id.delete_view);
        selectAllItem = (TextView)findViewById(R.id.selected_all_item);
        deletedItem = (TextView)findViewById(R.id.deleted_item);
        selectAllItem.setOnClickListener(this);
        deletedItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.selected_all_item) {
            // Marks every row, not just the visible ones; the selection only matters while edit
            // mode shows the delete bar.
            for (MessageModel model : listData) {
                model.setSelected(true);
            }
            messageAdapter.notifyDataSetChanged();
        } else if (id == R.id.deleted_item && listData.size() > 0) {
            showDeleteDialog();
        }
    }
    
    /**
     * Deletes on confirmation: device deletion runs in the background, then the selected rows
     * leave listData and msgListData, so the next record merge cannot bring them back.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.del_alert);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                showProgressDialog(getResources().getString(R.string.pict_del_show));
                // The deletion walks a copy: a record batch may rebuild listData on the main thread meanwhile.
                final List<MessageModel> shown = new ArrayList<MessageModel>(listData);
                
                new AsyncTask<Void, Void, Void>() {
                    
                    protected Void doInBackground(Void... params) {
                        for (MessageModel model : shown) {
                            if (model.isSelected()) {
                                device.deleteMessage(MessageListActivity.this, model);
                            }
                        }
                        return null;
                    }
                    
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        hideProgressDialog();
                        // The rows leave the adapter's list and the stored messages on the main thread.
                        // Removing through the iterator is what lets rows drop out mid-loop
                        // without a ConcurrentModificationException.
                        Iterator<MessageModel> iterator = listData.iterator();
                        while (iterator.hasNext()) {
                            MessageModel model = iterator.next();
                            if (model.isSelected()) {
                                msgListData.remove(model);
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
    
    /**
     * The header's function button toggles edit mode; leaving it clears all selections, so
     * re-entering starts with nothing selected.
     */
    protected void function() {
        if (isEdit) {
            isEdit = false;
            messageAdapter.setEdit(false);
            for (MessageModel model : listData) {
                model.setSelected(false);
            }
            msgView.requestLayout();
            messageAdapter.notifyDataSetChanged();
            deleteView.setVisibility(View.GONE);
            setfunctionText(getResources().getString(R.string.model_manager_str));
        } else {
            isEdit = true;
            messageAdapter.setEdit(true);
            msgView.requestLayout();
            messageAdapter.notifyDataSetChanged();
            deleteView.setVisibility(View.VISIBLE);
            setfunctionText(getResources().getString(R.string.str_cancel));
        }
    }
    
    private void sort() {
        // Newest first: comparing rhs to lhs reverses the order, so times 1000 and 2000 sort as
        // 2000, 1000.
        Collections.sort(listData, new Comparator<MessageModel>() {

            @Override
            public int compare(MessageModel lhs, MessageModel rhs) {
                Date date1 = new Date(lhs.getTime());
                Date date2 = new Date(rhs.getTime());
                return date2.compareTo(date1);
            }
        });
    }
    
    private class LoadTask extends AsyncTask<Void, Void, List<MessageModel>> {

        @Override
        protected List<MessageModel> doInBackground(Void... params) {
            // A null device gives an empty list, and onPostExecute then closes the activity
            // instead of querying records.
            List<MessageModel> result = device == null ? new ArrayList<MessageModel>()
                    : device.queryMessageList(getApplicationContext());
            return result;
        }

        @Override
        protected void onPostExecute(List<MessageModel> result) {
            super.onPostExecute(result);
            msgListData.clear();
            msgListData.addAll(result);
            // Appends rather than replaces, and sorts before the adapter is told.
            listData.addAll(msgListData);
            loadingView.setVisibility(View.GONE);
            sort();
            messageAdapter.notifyDataSetChanged();
            if (device == null) {
                finish();
            } else {
                // Starts the first record query only after stored messages are shown, so the merge
                // in recordFileList has msgListData to combine with.
                device.getRecordFile(beginCalendar, endCalendar);
            }
          
        }
    }
    
    @Override
    public void recordFileList(long UserID, int filecount, String fname, String strDate, int size) {
        // Callbacks for another user id are ignored.
        if (UserID == device.getUserid()) {
            count++;
            MessageModel model = new MessageModel();
            model.setDeviceName(device.getDeviceModel().getDevName());
            model.setMessage(device.getDeviceModel().getDevName());
            model.setMsgType(2);
            model.setVideoType(1);
            model.setVideoSize(size);
            model.setDid(device.getDeviceModel().getDevID());
            try {
                Date time = format.parse(strDate);
                model.setTime(time.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            model.setPath(fname);
            recordListData.add(model);
            // With filecount 3, the third callback makes count equal 3 and triggers the merge;
            // earlier ones only collect.
            if (filecount == count) {
                // The SDK calls from its own thread: the adapter's list changes on the main thread.
                freshHandler.post(new Runnable() { public void run() {
                // listData is rebuilt from scratch each time, so records from the previous range
                // are replaced by the new batch rather than duplicated.
                listData.clear();
                count = 0;
                listData.addAll(msgListData);
                listData.addAll(recordListData);
                recordListData.clear();
                sort();
                // Message 0 stops the refresh indicator and redraws the list.
                freshHandler.sendEmptyMessage(0);
                }});
            }
        } 
    }
    
    private Handler freshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 is sent both after a merge and as the delayed fallback from onRefresh, so
            // it may arrive twice for one pull.
            if (msg.what == 0) {
                msgView.onRefreshComplete();
                msgView.requestLayout();
                messageAdapter.notifyDataSetChanged();
            }
        }

    };

    @Override
    public void onRefresh() {
        // Each pull extends the search range one more day into the past
        beginCalendar.add(Calendar.DATE, -1);
        device.getRecordFile(beginCalendar, endCalendar);
        // Fallback so the refresh indicator stops after 3000 ms even if no batch completes.
        freshHandler.sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    public void onListViewTouch() {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
