/*
 * Lists the alarm scenes stored on one channel of a mounted device as a grid, and lets the user
 * add, edit or delete them. Loading runs as a chain of device requests. onCreate builds the zone
 * table from a string array and asks for 8474. smartAlarmCodeGetParamsResult fills each zone's sit
 * maps, publishes the zones to the device and asks for 8479 with the channel. callBackParams then
 * rebuilds listData from a scene list and posts a refresh. The handler does two jobs: it is that
 * refresh, and it is the timeout that hides the progress dialog when no reply comes. Edits happen
 * in WvrSetChannelAlarmActivity, and an OK result from it restarts the chain.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import hsl.p2pipcam.activity.adapter.WvrSmartIndexAdapter;
import hsl.p2pipcam.bean.SceneModel;
import hsl.p2pipcam.bean.SitModel;
import hsl.p2pipcam.bean.TerminalModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.MountDevice;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

/**
 * Acts as the device manager's settings listener (callBackParams), as its smart-alarm listener
 * (the zone reply) and as the adapter's listener for taps and long presses (onItemClick, delete).
 */
public class WvrSmartAlarmIndexActivity extends BaseActivity implements WvrDeviceSettingListener, SmartAlarmSetListener, WvrSmartIndexAdapter.OnLongListener {

    private GridView terminal_gv;
    private android.app.Dialog dialog;
    /**
     * Scenes shown in the grid, in device slot order. Each successful parse in callBackParams ends
     * the list with one add tile of tag 1, while stored scenes have tag 0.
     */
    private List<SceneModel> listData = new ArrayList<SceneModel>();
    private WvrSmartIndexAdapter smartIndexAdapter;
    private DeviceManager deviceManager;
    private Device device;
    private int channel;
    /**
     * Holds one zone for each name in terminal_arr after the first, so index k holds array[k+1].
     * That index is the alertor_type a bound scene stores and the zone number put in the device's
     * zone map.
     */
    private List<TerminalModel> listTermina = new ArrayList<TerminalModel>();							// 布防区域列表
    /**
     * Looked up here only to test it for null, so a channel with no mounted device finishes the
     * screen.
     */
    private MountDevice mountDevice;
    private String[] array = null;
    /**
     * Ignores msg.what, so any message refreshes the grid and hides the progress dialog. The same
     * handler is therefore both the immediate refresh after parsing and the 6000 or 8000 ms
     * fallback when no reply arrives.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            smartIndexAdapter.notifyDataSetChanged();
            hideProgressDialog();
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wvr_smart_index_screen);
        deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
        // Both listeners are registered before any request is sent, so each reply of the load
        // chain reaches this screen.
        deviceManager.setWvrDeviceSettingListener(this);
        deviceManager.setSmartAlarmSetListener(this);
        String did = getIntent().getStringExtra("did");
        device = deviceManager.getDevice(did);
        if(device != null){
            // The channel chooses which mounted device's scenes are listed, and it is sent in the
            // scene request and in every delete request.
            channel = getIntent().getIntExtra("channel", 0);
            mountDevice = device.getWvrMountDeviceMap().get(channel);
            if(mountDevice == null){
                finish();
            }
            showProgressDialog1(getResources().getString(R.string.load_str));
            initView();
            // Fallback: if no scene list has been parsed within 6 s, the spinner is hidden anyway
            // and the grid shows whatever listData holds.
            handler.sendEmptyMessageDelayed(0, 6000);

            array = getResources().getStringArray(R.array.terminal_arr);
            for(int i=0; i<array.length; i++){
                // Index 0 of the array is skipped, and each later name is mapped to i-1. For
                // example, the second name becomes zone 0 and is listTermina.get(0).
                if(i != 0){
                    TerminalModel model = new TerminalModel();
                    model.setName(array[i]);
                    device.getWvrZoneMap().put(array[i],(i-1));						// 布防子区域
                    listTermina.add(model);
                }
            }
            // asked once the zone table exists: the reply fills it, and callBackParams reads it
            device.getWvrDeviceParam(8474);

        }else{
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this screen as the settings listener, so callBackParams is no longer delivered
        // to it after it is destroyed.
        deviceManager.setWvrDeviceSettingListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the edit or add screen returns OK. It registers this screen again as both
        // listeners, then restarts the load chain with a new 6 s fallback, so the grid shows the
        // device's current scenes.
        if(resultCode == RESULT_OK){
            deviceManager.setWvrDeviceSettingListener(this);
            deviceManager.setSmartAlarmSetListener(this);
            showProgressDialog1(getResources().getString(R.string.load_str));
            device.getWvrDeviceParam(8474);
            handler.sendEmptyMessageDelayed(0, 6000);
        }
    }

    @Override
    protected void back() {
        // Returns OK to the caller so it knows it can refresh after scenes may have changed.
        Intent intent = new Intent(WvrSmartAlarmIndexActivity.this, WvrDevicePlayActivity.class);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    { 
        // Has the same effect as back(), and the key event is still passed to super afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent(WvrSmartAlarmIndexActivity.this, WvrDevicePlayActivity.class);
            this.setResult(RESULT_OK, intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化ui事件
     */
    private void initView(){
        initHeaderView();
        setTitleText(getResources().getString(R.string.wvr_scene_index_title_lable));
        setBackText(getResources().getString(R.string.back));
        hideFunction();
        terminal_gv = (GridView) findViewById(R.id.terminal_gv);
        // The adapter wraps listData itself, so every change to the list shows up after
        // notifyDataSetChanged.
        smartIndexAdapter = new WvrSmartIndexAdapter(this, listData, this);
        terminal_gv.setAdapter(smartIndexAdapter);
    }

    @Override
    public void onItemClick(SceneModel sceneModel) {
        // Tag 0 is a stored scene, which opens for editing with its SceneModel. Any other tag is
        // the add tile, which opens the same screen without a model. Both use request code 1 so
        // that onActivityResult reloads.
        if(sceneModel.getTag() == 0){
            // 编辑
            Intent intent = new Intent(this, WvrSetChannelAlarmActivity.class);
            intent.putExtra("did", device.getDeviceModel().getDevID());
            intent.putExtra("channel", channel);
            intent.putExtra("scenemodel", sceneModel);
            startActivityForResult(intent, 1);
        } else {
            // 添加
            Intent intent = new Intent(this, WvrSetChannelAlarmActivity.class);
            intent.putExtra("did", device.getDeviceModel().getDevID());
            intent.putExtra("channel", channel);
            startActivityForResult(intent,1);
        }
    }

    @Override
    public void delete(SceneModel sceneModel) {
        // A long press coming from the adapter opens the same menu as the context menu.
        showMeunDialog(sceneModel);
    }


    /**
     * 显示选择dialog
     * @param model
     */
    private void showMeunDialog(final SceneModel model){
        View view = LayoutInflater.from(this).inflate(R.layout.wvr_sub_item_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        TextView delete_item = (TextView) view.findViewById(R.id.delete_item);
        TextView rename_item = (TextView) view.findViewById(R.id.rename_item);
        // The shared sub-item dialog layout is reused with rename hidden, which leaves delete as
        // the only action.
        rename_item.setVisibility(View.GONE);
        // The field keeps the most recent menu dialog so the delete click can dismiss it.
        dialog = new android.app.Dialog(WvrSmartAlarmIndexActivity.this, R.style.dialog_sty);
        title.setText(model.getName());
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(view, lp);
        dialog.show();
        delete_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                showDeleteDialog(model);
            }
        });
    }

    /**
     * 删除提示
     * @param model
     */
    private void showDeleteDialog(final SceneModel model){
        AlertDialog.Builder builder=new AlertDialog.Builder(WvrSmartAlarmIndexActivity.this);
        builder.setMessage(R.string.del_alert);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                try {
                    // Identifies the scene by its number, which is its slot index in the device
                    // list and not its grid position. The request also sets clear to 1 and sends
                    // scene_type and bound as 0.
                    JSONObject obj = new JSONObject();
                    obj.put("clear", 1);
                    obj.put("number", model.getNumber());
                    obj.put("channel", channel);
                    obj.put("name", model.getName());
                    obj.put("scene_type", 0);
                    obj.put("bound", 0);
                    obj.put("alertor_type", model.getType());
                    obj.put("alertor_sit", model.getSit());
                    showProgressDialog(getStringText(R.string.main_show_delecting));
                    device.setWvrDeviceParam(8221, obj.toString());
                    // The tile is removed locally at once. The 8474 request that follows reloads
                    // the real list, and the 8000 ms message hides the spinner if nothing comes
                    // back.
                    listData.remove(model);
                    smartIndexAdapter.notifyDataSetChanged();
                    handler.sendEmptyMessageDelayed(0, 8000);
                    device.getWvrDeviceParam(8474);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(R.string.str_cancel, null);
        builder.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // position indexes listData because the adapter wraps that list. Only stored scenes (tag
        // 0) get the menu; the add tile gets none.
        int position = info.position;
        SceneModel model = listData.get(position);
        if(model.getTag() == 0){
            showMeunDialog(model);
        }
    }


    @Override
    public void callBackParams(int userid, String json, int type) {
        // Replies for other devices are ignored. The type argument is not checked, so any settings
        // reply for this device is parsed as a scene list.
        if(device.getUserid() == userid){
            // The device's scene map and the grid are both rebuilt from scratch. The map keeps one
            // key per list slot, with null for unused slots, so its keys stay equal to the
            // device's slot numbers.
            device.getSceneMap().clear();
            listData.clear();
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray array = obj.getJSONArray("list");
                for(int i=0; i<array.length(); i++){
                    JSONObject o = array.getJSONObject(i);
                    int used = o.getInt("used");
                    if(used == 1){
                        String name = o.getString("name");
                        int bound = o.getInt("bound");
                        int sit = o.getInt("alertor_sit");
                        int alertor_type = o.getInt("alertor_type");
                        int scene_type = o.getInt("scene_type");
                        // A bound scene's alertor_type must be a valid index into listTermina, or get() throws.
                        // sit is looked up in that zone's data map, which the zone reply fills.
                        TerminalModel model = bound == 1 ? this.listTermina.get(alertor_type) : null;
                        // For zone 0 the data keys are the group slots 0 to 3, and for the other
                        // zones they are raw sit indexes, so sit is looked up in the same scheme.
                        SitModel sitModel = model == null ? null : (SitModel) model.getData().get(sit);
                        SceneModel sceneModel = new SceneModel();
                        sceneModel.setBound(bound);
                        sceneModel.setName(name);
                        sceneModel.setScene_type(scene_type);
                        sceneModel.setUsed(used);
                        // The slot index i is stored as the scene's number, which the delete
                        // request later sends back.
                        sceneModel.setNumber(i);
                        if(bound == 1){
                            sceneModel.setType(alertor_type);					// 区域
                            sceneModel.setSit(sit);								// 位置
                            String alias = "";
                            // When the zone has no matching sit, the alias falls back to the zone
                            // name plus i+1. For example, slot i=2 in a zone named Door gives
                            // Door3. It stays empty when alertor_type picked no zone.
                            if(model != null){
                                if(sitModel != null){
                                    alias = sitModel.getAlias();
                                } else {
                                    alias = model.getName() + (i + 1);
                                }
                            }
                            sceneModel.setAlias(alias);
                        }
                        sceneModel.setTag(0);
                        listData.add(sceneModel);
                        device.getSceneMap().put(i, sceneModel);
                    } else {
                        device.getSceneMap().put(i, null);
                    }
                }
                // The add tile is appended last on each successful parse, so an empty scene list
                // still shows one tile for creating a scene.
                SceneModel sceneModel = new SceneModel();
                sceneModel.setName(getText(R.string.str_add).toString());
                sceneModel.setTag(1);
                listData.add(sceneModel);
                // This is the immediate refresh. If parsing throws partway, listData keeps the
                // scenes added so far, and only a pending fallback message refreshes the grid.
                handler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void callBackSetResult(int userid, int result) {

    }



    @Override
    public void smartAlarmCodeGetParamsResult(long userid, String params) {
        long uid = device.getUserid();
        try {
            // Only replies for this device's user id are handled.
            if (userid == uid) {
                JSONObject obj = new JSONObject(params);
                JSONArray zones = obj.getJSONArray("zone");
                // only the first five zones are read
                for (int i = 0; i < zones.length() && i != 5; i++) {
                    // Zone i of the reply fills listTermina.get(i), so terminal_arr must hold at
                    // least as many names after the first as there are zones read.
                    TerminalModel model = listTermina.get(i);
                    // Both maps are cleared first so a reload keeps no stale sits. data is what
                    // scenes are matched against, and data1 keeps every kept sit of zone 0 under
                    // its raw index.
                    model.getData().clear();
                    model.getData1().clear();
                    model.setIndex(i);
                    JSONObject zone = zones.getJSONObject(i);
                    int audioStatus = zone.getInt("alarm_audio");
                    model.setAudioStatus(audioStatus);					// 区域的报警音乐  所有
                    JSONArray sits = zone.getJSONArray("sit");
                    for (int j = 0; j < sits.length(); j++) {
                        // Zone 0 folds its sits into four groups of four. j 0–3 go to slot 0, 4–7
                        // to slot 1, 8–11 to slot 2 and 12–15 to slot 3. A sit with j of 16 or
                        // more gets no slot.
                        if(i == 0){
                            JSONObject sit = sits.getJSONObject(j);
                            int code = sit.getInt("code");
                            // Only sits whose code is 2 are kept; any other code is skipped for
                            // both maps.
                            if(code == 2){
                                String alias = sit.getString("alias");
                                int key = sit.getInt("key");
                                int link_channel = sit.getInt("link_channel");
                                int ptz = sit.getInt("ptz");
                                int alarm_bound = sit.getInt("alarm_bound");
                                if (j < 4) {
                                    // An empty alias becomes the zone name followed by the group
                                    // number, 1 to 4.
                                    if (TextUtils.isEmpty(alias))
                                        alias = model.getName() + 1;
                                    SitModel sitModel = new SitModel();
                                    sitModel.setCode(code);
                                    sitModel.setAlias(alias);
                                    sitModel.setKey(key);
                                    sitModel.setLink_channel(link_channel);
                                    sitModel.setPtz(ptz);
                                    sitModel.setSit(0);
                                    sitModel.setAlarm_bound(alarm_bound);
                                    SitModel sitModel2 = (SitModel) model.getData().get(0);
                                    // Within a group, a later sit replaces the stored one until a
                                    // sit whose alarm_bound is not 0 is stored, and that one then
                                    // stays. With alarm_bound 0, 1, 0 at j 0, 1, 2, the slot ends
                                    // up holding j 1.
                                    if (sitModel2 == null) {
                                        model.getData().put(0, sitModel);
                                    } else {
                                        if (sitModel2.getAlarm_bound() == 0) {
                                            model.getData().put(0, sitModel);
                                        }
                                    }

                                } else if (j < 8) {
                                    if (TextUtils.isEmpty(alias))
                                        alias = model.getName() + 2;
                                    SitModel sitModel = new SitModel();
                                    sitModel.setCode(code);
                                    sitModel.setAlias(alias);
                                    sitModel.setKey(key);
                                    sitModel.setLink_channel(link_channel);
                                    sitModel.setPtz(ptz);
                                    sitModel.setAlarm_bound(alarm_bound);
                                    sitModel.setSit(1);
                                    SitModel sitModel2 = (SitModel) model.getData().get(1);
                                    if (sitModel2 == null) {
                                        model.getData().put(1, sitModel);
                                    } else {
                                        if (sitModel2.getAlarm_bound() == 0) {
                                            model.getData().put(1, sitModel);
                                        }
                                    }
                                } else if (j < 12) {
                                    if (TextUtils.isEmpty(alias))
                                        alias = model.getName() + 3;
                                    SitModel sitModel = new SitModel();
                                    sitModel.setCode(code);
                                    sitModel.setAlias(alias);
                                    sitModel.setKey(key);
                                    sitModel.setLink_channel(link_channel);
                                    sitModel.setPtz(ptz);
                                    sitModel.setSit(2);
                                    sitModel.setAlarm_bound(alarm_bound);
                                    SitModel sitModel2 = (SitModel) model.getData().get(2);
                                    if (sitModel2 == null) {
                                        model.getData().put(2, sitModel);
                                    } else {
                                        if (sitModel2.getAlarm_bound() == 0) {
                                            model.getData().put(2, sitModel);
                                        }
                                    }
                                } else if (j < 16) {
                                    if (TextUtils.isEmpty(alias))
                                        alias = model.getName() + 4;
                                    SitModel sitModel = new SitModel();
                                    sitModel.setCode(code);
                                    sitModel.setAlias(alias);
                                    sitModel.setKey(key);
                                    sitModel.setLink_channel(link_channel);
                                    sitModel.setPtz(ptz);
                                    sitModel.setSit(3);
                                    sitModel.setAlarm_bound(alarm_bound);
                                    SitModel sitModel2 = (SitModel) model.getData().get(3);
                                    if (sitModel2 == null) {
                                        model.getData().put(3, sitModel);
                                    } else {
                                        if (sitModel2.getAlarm_bound() == 0) {
                                            model.getData().put(3, sitModel);
                                        }
                                    }
                                }

                                // Every kept zone 0 sit also goes into data1 under its raw j,
                                // carrying the alias already defaulted by its group. For j of 16
                                // or more the alias stays as received.
                                SitModel sitModel = new SitModel();
                                sitModel.setCode(code);
                                sitModel.setAlias(alias);
                                sitModel.setKey(key);
                                sitModel.setLink_channel(link_channel);
                                sitModel.setPtz(ptz);
                                sitModel.setSit(j);
                                sitModel.setAlarm_bound(alarm_bound);
                                model.getData1().put(j, sitModel);
                            }
                        } else {
                            JSONObject sit = sits.getJSONObject(j);
                            int code = sit.getInt("code");
                            if (code == 2) {
                                String alias = sit.getString("alias");
                                int key = sit.getInt("key");
                                int link_channel = sit.getInt("link_channel");
                                int ptz = sit.getInt("ptz");
                                int alarm_bound = sit.getInt("alarm_bound");
                                // The other zones key data by raw j, and an empty alias becomes
                                // the zone name plus j, so j 0 gives the name followed by 0.
                                if (TextUtils.isEmpty(alias))
                                    alias = model.getName() + j;
                                SitModel sitModel = new SitModel();
                                sitModel.setCode(code);
                                sitModel.setAlias(alias);
                                sitModel.setKey(key);
                                sitModel.setLink_channel(link_channel);
                                sitModel.setPtz(ptz);
                                sitModel.setSit(j);
                                sitModel.setAlarm_bound(alarm_bound);
                                model.getData().put(j,sitModel);
                            }
                        }
                    }
                }
                // The device's zone list is replaced by these same TerminalModel objects, so
                // anything reading the device later sees the maps filled above.
                device.getListData().clear();
                device.getListData().addAll(listTermina);
                // This request is made only once the zone maps are filled and published to the
                // device.
                device.getWvrDeviceParam(8479, channel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSmartAlarmCodeParamsResult(long userid, long nType, int nResult) {

    }
}
