/*
 * Shows and toggles a camera's ONVIF and RTSP enable flags, and shows the RTSP port. onCreate
 * registers as the OnvifListener, requests both parameter sets, shows a progress dialog and posts
 * a five-second fallback that hides it. Each get callback keeps the full JSON reply and its flags,
 * then posts what 0 (ONVIF) or 3 (RTSP) so the handler updates the checkboxes. function() writes
 * only the enable flags back into the kept objects and sends both, and onDestroy clears the
 * listener.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.OnvifListener;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class SettingOnvifActivity extends BaseActivity implements OnvifListener {

    private Device device;
    private DeviceManager deviceManager;
    private CheckBox cbx_onvif_open, cbx_rtsp_allow;
    private EditText nas_rtsp_port_edt;
    /**
     * The device's own replies are kept so that a save sends back every other key unchanged, with
     * only "enable" replaced.
     */
    private JSONObject onvifObj, rtspObj;
    private int onvif_enable = 0;
    private int rtsp_enable = 0;
    private int rtsp_port = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_onvif_screen);
        initView();
        String did = getIntent().getStringExtra("did");
        deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
        deviceManager.setOnvifListener(this);
        device = deviceManager.getDevice(did);
        device.getOnvifParam();
        device.getRtspParam();
        showProgressDialog(getResources().getString(
                R.string.having_get_alias_info));
        // After 5000 ms, what 1 hides the dialog whether or not either reply has arrived.
        freshHandler.sendEmptyMessageDelayed(1, 5000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops later device callbacks from reaching this finished activity.
        deviceManager.setOnvifListener(null);
    }

    private void initView() {
        initHeaderView();
        setTitleText(this.getResources().getString(R.string.rtsp_onvif_setting));
        setBackText(this.getResources().getString(R.string.back));

        cbx_onvif_open = (CheckBox) findViewById(R.id.cbx_onvif_open);
        cbx_rtsp_allow = (CheckBox) findViewById(R.id.cbx_rtsp_allow);
        nas_rtsp_port_edt = (EditText) findViewById(R.id.nas_rtsp_port_edt);
        // The listeners keep onvif_enable and rtsp_enable in step with the boxes, including when the
        // handler sets the boxes from device values.
        cbx_onvif_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    onvif_enable = 1;
                } else {
                    onvif_enable = 0;
                }
            }
        });

        cbx_rtsp_allow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    rtsp_enable = 1;
                } else {
                    rtsp_enable = 0;
                }
            }
        });
    }

    @Override
    protected void function() {
        // A save needs both replies to have been parsed. If either is missing, the user gets the
        // failure toast and nothing is sent.
        if (onvifObj == null || rtspObj == null) {
            showToast(getResources().getString(
                    R.string.alias_setting_failes));
            return;
        }
        try {
            // Only the enable flags change. The port in the text field is not read, so the device
            // gets back the port it sent.
            onvifObj.put("enable", onvif_enable);
            rtspObj.put("enable", rtsp_enable);
            device.setOnvifParam(onvifObj.toString());
            device.setRtspParam(rtspObj.toString());
        } catch (JSONException e) {
            // A failure here is only logged, with no toast, and the progress state does not
            // change.
            e.printStackTrace();
        }

    }

    @Override
    public void onvifGetParamsResult(long userid, String params) {
        if (userid == device.getUserid()) {
            try {
                System.out.println("params==" + params);
                // If the reply does not parse or has no "enable", no message is posted, and only
                // the five-second fallback closes the dialog.
                onvifObj = new JSONObject(params);
                onvif_enable = onvifObj.getInt("enable");
                freshHandler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setonvifParamsResult(long userid, long nType, int nResult) {
        if (userid == device.getUserid()) {
            // The message has what 2 and arg1 set to nResult. In the handler 0 shows failure, 1
            // shows success and finishes, and other values show nothing.
            Message msg = freshHandler.obtainMessage(2, nResult, 0);
            freshHandler.sendMessage(msg);
        }

    }

    @Override
    public void rtspGetParamsResult(long userid, String params) {
        if (userid == device.getUserid()) {
            try {
                System.out.println("params==" + params);
                // rtspObj is assigned before the keys are read, so a reply without "port" is still
                // kept for saving, but message 3 is never sent.
                rtspObj = new JSONObject(params);
                rtsp_enable = rtspObj.getInt("enable");
                rtsp_port = rtspObj.getInt("port");
                freshHandler.sendEmptyMessage(3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setrtspParamsResult(long userid, long nType, int nResult) {
    }

    private Handler freshHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                hideProgressDialog();
                if (onvif_enable == 1) {
                    cbx_onvif_open.setChecked(true);
                } else {
                    cbx_onvif_open.setChecked(false);
                }
            } else if (msg.what == 1) {
                hideProgressDialog();
            } else if (msg.what == 2) {
                if (msg.arg1 == 0) {
                    showToast(getResources().getString(
                            R.string.alias_setting_failes));
                } else if (msg.arg1 == 1) {
                    showToast(getResources().getString(
                            R.string.alias_setting_success));
                    finish();
                }
            } else if (msg.what == 3) {
                hideProgressDialog();
                if (rtsp_enable == 1) {
                    cbx_rtsp_allow.setChecked(true);
                } else {
                    cbx_rtsp_allow.setChecked(false);
                }
                // The port is shown in decimal, for example 554 becomes "554".
                nas_rtsp_port_edt.setText(rtsp_port + "");
            }
        }
    };
}
