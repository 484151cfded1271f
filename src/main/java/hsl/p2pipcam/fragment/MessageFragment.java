/*
 * Lists the user's devices on the messages tab and opens the message screen for a tapped device.
 * In onCreate it registers itself with the DeviceManager singleton as the device message listener.
 * onCreateView then copies the manager's device list into listData, which the adapter wraps.
 * Status, image and list-change callbacks update listData and post to frushHandler, which hides
 * the loading row and tells the adapter to redraw. A message with what 2, posted three seconds
 * after the view is built, also reloads listData from the manager.
 */
package hsl.p2pipcam.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import hsl.p2pipcam.activity.MessageListActivity;
import hsl.p2pipcam.activity.WvrMessageActivity;
import hsl.p2pipcam.activity.adapter.MsgDeviceAdapter;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DeviceMessageListener;

import java.util.ArrayList;
import java.util.List;

import security.ipcam.R;

/**
 * 消息界面：显示设备列表，点击进入该设备的消息
 *
 */
public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener, DeviceMessageListener {
    private Context context;

    private MsgDeviceAdapter deviceAdapter;

    private ListView messageView;

    private DeviceManager deviceManager;

    private LinearLayout loadingItem;

    /**
     * The adapter's backing list. It is cleared and refilled rather than replaced, so the adapter
     * keeps pointing at the same list.
     */
    private List<Device> listData = new ArrayList<Device>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        deviceManager = DeviceManager.getDeviceManager(context.getApplicationContext());
        // Registers this fragment to receive status, image and list-change callbacks.
        deviceManager.setDeviceMessageListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_msg_screen, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // deviceAdapter already exists here because onCreateView runs before onResume.
        deviceAdapter.notifyDataSetChanged();
    }

    private void initView(View view) {
        loadingItem = (LinearLayout) view.findViewById(R.id.load_item);
        // If devices are already known, the loading row is hidden at once; otherwise it stays
        // until frushHandler first runs.
        if (deviceManager.getDeviceList().size() > 0) {
            loadingItem.setVisibility(View.GONE);
        }

        listData.addAll(deviceManager.getDeviceList());
        messageView = (ListView) view.findViewById(R.id.list_message);

        deviceAdapter = new MsgDeviceAdapter(context, listData);
        messageView.setAdapter(deviceAdapter);
        messageView.setOnItemClickListener(this);
        // One-off reload from the manager after 3000 ms.
        frushHandler.sendEmptyMessageDelayed(2,3000);
    }

    /**
     * Built with the default constructor, so it runs on the looper of the thread that constructs
     * the fragment; MainActivity creates it inside setTabSelection, from onClick or onCreate.
     */
    private Handler frushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 2 reloads from the manager; the what 0 posted by the callbacks just
            // redraws data they have already changed.
            if(2 == msg.what){
                listData.clear();
                listData.addAll(deviceManager.getDeviceList());
            }
            messageView.forceLayout();
            loadingItem.setVisibility(View.GONE);
            deviceAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Device device = (Device) parent.getItemAtPosition(position);
        Intent i;
        // Device type 1 opens WvrMessageActivity and every other type opens MessageListActivity;
        // both receive the device id as "did".
        if (device.getDeviceModel().getDeviceType() == 1) {
            i = new Intent(context, WvrMessageActivity.class);
        } else {
            i = new Intent(context, MessageListActivity.class);
        }
        i.putExtra("did", device.getDeviceModel().getDevID());
        context.startActivity(i);
    }

    @Override
    public void receiveDeviceStatus(long userid, int status, int dType) {
        // With dType 1 only devices of type 1 or 2 can match, and otherwise only devices of other
        // types. Example: a status for userid 7 with dType 1 updates a type-2 device with userid 7
        // but skips a type-0 device with the same userid.
        for (Device device : listData) {
            if (dType == 1) {
                if (device.getDeviceModel().getDeviceType() != 1 && device.getDeviceModel().getDeviceType() != 2)
                    continue;
                if (device.getUserid() == userid) {
                    device.setStatus(status);
                }
            } else {
                if (device.getDeviceModel().getDeviceType() == 1 || device.getDeviceModel().getDeviceType() == 2)
                    continue;
                if (device.getUserid() == userid) {
                    device.setStatus(status);
                }
            }
        }
        frushHandler.sendEmptyMessage(0);
    }

    @Override
    public void receiveDeviceImage(final long userid, final Bitmap bitmap, int dType) {
        // Image matching is narrower than status matching. dType 1 matches only type 1, and any
        // other dType matches only types 0, 3 and 4, so a type-2 device never gets an image here.
        for (Device device : listData) {
            if (dType == 1) {
                if (device.getDeviceModel().getDeviceType() != 1)
                    continue;
                if (device.getUserid() == userid) {
                    device.setBitmap(bitmap);
                }
            } else {
                if (device.getDeviceModel().getDeviceType() != 0 && device.getDeviceModel().getDeviceType() != 4
                        && device.getDeviceModel().getDeviceType() != 3)
                    continue;
                if (device.getUserid() == userid) {
                    device.setBitmap(bitmap);
                }
            }
        }
        frushHandler.sendEmptyMessage(0);
    }

    @Override
    public void notifyChangeData() {
        // Reloads listData in place from the manager, then posts what 0 to redraw.
        listData.clear();
        listData.addAll(deviceManager.getDeviceList());
        frushHandler.sendEmptyMessage(0);

    }
}
