/*
 * Hosts a four-tab bottom bar (devices, messages, scenes, settings) that swaps fragments inside
 * R.id.content, and ties the app's lifetime to BridgeService. Tab clicks go through
 * setTabSelection, which resets every tab's look with clearSelection and hides every created
 * fragment. It then highlights one tab and adds or shows that tab's fragment in a single
 * transaction. onResume starts the service with tag 0 unless exit was confirmed, while the menu
 * key's dialog starts it with tag 1 and finishes. Two back presses within three seconds send the
 * task to the background instead of closing it, and a locale change finishes the activity.
 */
package hsl.p2pipcam.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hsl.p2pipcam.activity.BaseActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.service.BridgeService;

import java.util.Date;

import security.ipcam.R;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Action string matched by LocalBroadcastReceiver, which is registered in onCreate and
     * unregistered in onDestroy.
     */
    public static final String ACTION_LOCALE_CHANGED = "android.intent.action.LOCALE_CHANGED";
    /**
     * 设备管理界面
     */
    private View deviceLayout;
    /**
     * 消息管理界面
     */
    private View messageLayout;
    /**
     * 情景界面
     */
    private View sceneLayout;

    /**
     * Fragment for the settings tab (index 3); unlike the other three, it is given a reference to
     * this activity when it is created.
     */
    private AboutFragment settingFragment;

    private LocalBroadcastReceiver localBroadcastReceiver;

    private NotificationManager notificationManager;

    /**
     * 在Tab布局上显示设备图标的控件
     */
    private ImageView deviceImage;
    /**
     * 在Tab布局上显示消息图标的控件
     */
    private ImageView messageImage;
    /**
     * 在Tab布局上显示情景图标的控件
     */
    private ImageView sceneImage;


    private ImageView settingImage;
    /**
     * 在Tab布局上显示设备标题的控件
     */
    private TextView deviceText;
    /**
     * 在Tab布局上显示消息标题的控件
     */

    private TextView messageText;
    /**
     * 在Tab布局上显示情景标题的控件
     */
    private TextView sceneText;

    private TextView settingText;
    /**
     * 用于对Fragment进行管理
     */
    private FragmentManager fragmentManager;

    /**
     * Tab fragments stay null until their tab is first selected, and hideFragments skips the null
     * ones.
     */
    private DeviceFragment deviceFragment;

    private MessageFragment messageFragment;

    private SceneFragment sceneFragment;

    /**
     * Back-press state: timeTag 0 means no first press is pending, and 1 means a first press was
     * recorded in timeOne in whole seconds; timeTwo holds the second press.
     */
    private int timeTag = 0, timeOne = 0, timeTwo = 0;

    /**
     * Set once the user confirms the exit dialog, so onResume no longer restarts BridgeService
     * with tag 0.
     */
    private boolean isExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState stops the support fragment manager from
        // restoring fragments after a restart, so the null-checked fragment fields match what is
        // actually attached.
        super.onCreate(null);
        setContentView(R.layout.main_screen);
        // 初始化布局元素
        initViews();
        // Must be assigned before setTabSelection, which begins a transaction on it.
        fragmentManager = getSupportFragmentManager();
        // 第一次启动时选中第0个tab
        setTabSelection(0);

        localBroadcastReceiver = new LocalBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_LOCALE_CHANGED);
        // Registered with the activity context; the unregisterReceiver call in onDestroy must stay
        // paired with this.
        registerReceiver(localBroadcastReceiver, intentFilter);

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        isExit = false;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag set by the double back press, marking the app as in the foreground
        // again.
        DeviceManager.isBackgroundRunning = false;
        // After exit is confirmed, the service has already been sent tag 1, and skipping this
        // keeps it from being sent tag 0 again.
        if (!isExit) {
            BridgeService.isBackground = false;
            Intent it = new Intent(this, BridgeService.class);
            // Tag 0 goes with isBackground false here, while the exit dialog sends tag 1 with
            // isBackground true.
            it.putExtra("tag", 0);
            startService(it);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(localBroadcastReceiver);
        // Closing the main screen also finishes every activity recorded in BaseActivity.activitys
        // and empties that list, so none of them outlive it.
        if (BaseActivity.activitys.size() > 0) {
            for (Activity activity : BaseActivity.activitys) {
                activity.finish();
            }
            BaseActivity.activitys.clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 在这里获取到每个需要用到的控件的实例，并给它们设置好必要的点击事件。
     */
    private void initViews() {
        deviceLayout = findViewById(R.id.device_layout);
        messageLayout = findViewById(R.id.message_layout);
        sceneLayout = findViewById(R.id.scene_layout);
        settingLayout = findViewById(R.id.setting_layout);
        deviceImage = (ImageView) findViewById(R.id.device_image);
        messageImage = (ImageView) findViewById(R.id.message_image);
        sceneImage = (ImageView) findViewById(R.id.scene_image);
        settingImage = (ImageView) findViewById(R.id.setting_image);
        deviceText = (TextView) findViewById(R.id.device_text);
        messageText = (TextView) findViewById(R.id.message_text);
        sceneText = (TextView) findViewById(R.id.scene_text);
        settingText = (TextView) findViewById(R.id.setting_text);
        // All four tabs share this activity as their listener; onClick tells them apart by view
        // id.
        deviceLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        sceneLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
    }

    /**
     * Settings tab layout, declared apart from the other three but assigned in initViews like
     * them.
     */
    private View settingLayout;

    /**
     * 点击tab，切换界面
     */
    @Override
    public void onClick(View v) {
        // Ids other than the four tab layouts match no case and do nothing.
        switch (v.getId()) {
            case R.id.device_layout:
                // 当点击了设备tab时，选中第1个tab
                setTabSelection(0);
                break;
            case R.id.message_layout:
                // 当点击了消息tab时，选中第2个tab
                setTabSelection(1);
                break;
            case R.id.scene_layout:
                // 当点击了情景tab时，选中第3个tab
                setTabSelection(2);
                break;
            case R.id.setting_layout:
                // 当点击了设置tab时，选中第4个tab
                setTabSelection(3);
                break;
        }
    }

    /**
     * 根据传入的index参数来设置选中的tab页。
     *
     * @param index 每个tab页对应的下标。0表示设备，1表示消息，2表示情景，3表示设置。
     */
    private void setTabSelection(int index) {
        // 每次选中之前先清楚掉上次的选中状态
        clearSelection();
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        // Each case tints the chosen tab, then adds its fragment on first selection or shows the
        // hidden instance afterwards. Any index other than 0 to 2 lands in the settings case.
        switch (index) {
            case 0:
                // 当点击了设备tab时
                deviceImage.setImageResource(R.drawable.index_bottom_icon_kits_over);
                deviceText.setTextColor(getResources().getColor(R.color.tab_text_color));
                if (deviceFragment == null) {
                    deviceFragment = new DeviceFragment();
                    transaction.add(R.id.content, deviceFragment);
                } else {
                    transaction.show(deviceFragment);
                }
                break;
            case 1:
                // 当点击了消息tab时
                messageImage.setImageResource(R.drawable.index_bottom_icon_cloud_over);
                messageText.setTextColor(getResources().getColor(R.color.tab_text_color));
                if (messageFragment == null) {
                    messageFragment = new MessageFragment();
                    transaction.add(R.id.content, messageFragment);
                } else {
                    transaction.show(messageFragment);
                }
                break;
            case 2:
                // 当点击了情景tab时
                sceneImage.setImageResource(R.drawable.index_bottom_icon_model_over);
                sceneText.setTextColor(getResources().getColor(R.color.tab_text_color));
                if (sceneFragment == null) {
                    sceneFragment = new SceneFragment();
                    transaction.add(R.id.content, sceneFragment);
                } else {
                    transaction.show(sceneFragment);
                }
                break;
            default:
                // 当点击了设置tab时
                settingImage.setImageResource(R.drawable.index_bottom_icon_info_over);
                settingText.setTextColor(getResources().getColor(R.color.tab_text_color));
                if (settingFragment == null) {
                    settingFragment = new AboutFragment();
                    // The activity reference is set before the transaction adds the fragment, so
                    // it is in place before the fragment's lifecycle starts.
                    settingFragment.setMainActivity(this);
                    transaction.add(R.id.content, settingFragment);
                } else {
                    transaction.show(settingFragment);
                }
                break;
        }
        // The hides from hideFragments and the add or show are committed together, so only the
        // selected fragment remains visible.
        transaction.commit();
    }

    /**
     * 清除掉所有的选中状态。
     */
    private void clearSelection() {
        // Resets every tab to its default icon and white text, so only the tab highlighted
        // afterwards looks selected.
        deviceImage.setImageResource(R.drawable.index_bottom_icon_kits);
        deviceText.setTextColor(getResources().getColor(R.color.color_white));
        messageImage.setImageResource(R.drawable.index_bottom_icon_cloud_default);
        messageText.setTextColor(getResources().getColor(R.color.color_white));
        sceneImage.setImageResource(R.drawable.index_bottom_icon_model_default);
        sceneText.setTextColor(getResources().getColor(R.color.color_white));
        settingImage.setImageResource(R.drawable.index_bottom_icon_info_default);
        settingText.setTextColor(getResources().getColor(R.color.color_white));
    }

    /**
     * 将所有的Fragment都置为隐藏状态。
     *
     * @param transaction 用于对Fragment执行操作的事务
     */
    @SuppressLint("NewApi")
    private void hideFragments(FragmentTransaction transaction) {
        if (deviceFragment != null) {
            transaction.hide(deviceFragment);
        }
        if (messageFragment != null) {
            transaction.hide(messageFragment);
        }
        if (sceneFragment != null) {
            transaction.hide(sceneFragment);
        }
        if (settingFragment != null) {
            transaction.hide(settingFragment);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and back are consumed here; any other key goes to the default handling.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSureDialog();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The gap is measured in whole seconds since the epoch, so it holds across minutes.
            Date d = new Date();
            // Example: a press at second 100 records timeOne and shows the toast. A press at 102
            // gives a gap of 2, which is within 3, so the task moves back. A press at 105 instead
            // gives a gap of 5 and restarts the wait from 105.
            if (timeTag == 0) {
                timeOne = (int) (d.getTime() / 1000);
                timeTag = 1;
                Toast.makeText(this, R.string.main_show_back, Toast.LENGTH_SHORT).show();
            } else if (timeTag == 1) {
                timeTwo = (int) (d.getTime() / 1000);
                if (timeTwo - timeOne <= 3) {
                    // The activity is not finished, only moved behind other tasks; onResume clears
                    // this flag when the user returns.
                    DeviceManager.isBackgroundRunning = true;
                    moveTaskToBack(true);
                    // Reset so that the first back press after returning starts a fresh pair.
                    timeTag = 0;
                } else {
                    // Too slow: this press becomes the new first press.
                    timeOne = timeTwo;
                    timeTag = 1;
                    Toast.makeText(this, R.string.main_show_back, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public void showSureDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The title joins the exit string and the app name with a space.
        builder.setTitle(getResources().getString(R.string.exit) + " "
                + getResources().getString(R.string.app_name));

        builder.setMessage(R.string.exit_chenxu_show);

        builder.setPositiveButton(R.string.str_ok, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                isExit = true;
                dialog.dismiss();
                finish();
                // Removes the notification with id 1514, the same one the locale receiver cancels.
                notificationManager.cancel(1514);
                // The counterpart of onResume: isBackground true and tag 1, sent after finish has
                // been requested.
                BridgeService.isBackground = true;
                Intent it = new Intent(MainActivity.this, BridgeService.class);
                it.putExtra("tag", 1);
                MainActivity.this.startService(it);
            }

        });

        // With a null listener, the negative button only dismisses the dialog.
        builder.setNegativeButton(R.string.str_cancel, null);

        builder.show();

    }

    /**
     * Handles the broadcasts registered in onCreate; it lives only as long as the activity keeps
     * it registered.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A locale change closes the main screen and clears its notification.
            if (action.equals(ACTION_LOCALE_CHANGED)) {
                MainActivity.this.finish();
                notificationManager.cancel(1514);
            }
        }
    }

}
