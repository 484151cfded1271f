/*
 * Plays a doorbell's live video and audio after a call is answered, and offers lock control,
 * snapshots, recording and push-to-talk. onCreate binds the device named in the "did" extra to a
 * GL renderer, marks it as playing and starts OptThread. Device operations are then queued on that
 * thread as codes, starting with 0 to open the stream, so they run off the UI thread. PlayListener
 * callbacks wrap audio into CustomBufferData for the device and pass video frames to VideoRecorder
 * while recording. Render callbacks reach the UI through freshHandler. Recording uses two flags:
 * isRecordStopped is false from the request until stop, and isStartRecording turns true when the
 * first recorded frame arrives. The back key is refused while isStartRecording is true. onDestroy
 * queues stop code 1, ends the thread, and stops the recorder, talk, audio and stream.
 */
package hsl.p2pipcam.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;
import hsl.p2pipcam.util.FileHelper;
import hsl.p2pipcam.util.VideoRecorder;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import security.ipcam.R;

public class DoorbellPlayActivity extends BaseActivity implements
        View.OnClickListener, View.OnTouchListener, PlayListener,
        MyRender.RenderListener {

    /**
     * Marker written into the head of every audio buffer handed to device.addAudioData.
     */
    private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;

    private GLSurfaceView glSurfaceView;
    private MyRender myRender;

    private LinearLayout progressLayout;

    private ImageView doorbell_status_item;
    private ImageView doorbell_takephoto_item;
    private ImageView doorbell_record_item;

    private ImageButton doorbell_talk_item;

    private Device device;

    private OptThread optThread;

    /**
     * Frame size taken from initComplete; these stay 0 until it is called, and op 4 hands them to
     * VideoRecorder.
     */
    private int width;
    private int height;

    private boolean isChange = false;

    private DeviceManager deviceManager;

    private VideoRecorder videoRecorder;
    /**
     * Starts true; recordVideo clears it when a recording is requested and sets it again on stop.
     */
    private boolean isRecordStopped = true;
    private boolean isStartRecording = false;
    private boolean isAudioClosed = true;
    private long curRecordVideoTime = 0;

    /**
     * Current lock command state; true after {"cmd":1} has been sent, false after {"cmd":0}.
     */
    private boolean isLock = false;

    private AnimationDrawable animationDrawable;
    private AnimationDrawable recordAnimationDrawable;

    private boolean isTalking = false;
    private boolean isSpeaking = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doorbell_play_screen1);
        initView();
        deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
        deviceManager.setPlayListener(this);
        String did = getIntent().getStringExtra("did");
        device = deviceManager.getDevice(did);
        // The renderer and recorder are attached before op 0 is queued, so they are in place when
        // the stream starts.
        device.setRender(myRender);
        device.initRecorder();
        device.setPlaying(true);
        setTitleText(device.getDeviceModel().getDevName());
        optThread = new OptThread();
        optThread.start();
        // Op 0 starts the stream and audio and sets two camera parameters, all on the worker
        // thread.
        optThread.notifyOpt(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Once recorded frames are flowing, back is refused with a toast, so the recording
            // must be stopped first.
            if (isStartRecording) {
                showToast(getResources().getString(R.string.ptz_takevideo_show));
            } else {
                DeviceManager.isDoorBellCalling = false;
                finish();
            }
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Op 1 is queued, then the thread is told to stop. Audio and the stream are also stopped
        // directly below, whether or not the thread got to op 1.
        optThread.notifyOpt(1);
        optThread.stopTask();
        optThread = null;
        // The recorder is stopped only if a recording was requested and not yet ended.
        if (!isRecordStopped && videoRecorder != null) {
            videoRecorder.stopRecorder();
        }

        if(isSpeaking){
            device.releaseRecord();
        }
        device.stopPlayAudio();
        device.stopPlayStream();
        device.setPlaying(false);
        DeviceManager.isDoorBellCalling = false;
    }

    @Override
    protected void back() {
        if (isStartRecording) {
            showToast(getResources().getString(R.string.ptz_takevideo_show));
        } else {
            DeviceManager.isDoorBellCalling = false;
            finish();
        }
    }

    // Runs queued device operations: 0 starts the stream, 1 stops it, 4 starts recording
    private class OptThread extends Thread {

        /**
         * Pending op codes in FIFO order; the Vector's own monitor is used for the wait/notify
         * handshake.
         */
        private Vector<Integer> queue;
        private boolean isRunning = true;

        public OptThread() {
            queue = new Vector<Integer>();
        }

        public void run() {
            while (isRunning) {
                synchronized (queue) {
                    // Waits only when nothing is queued. After waking, the queue is checked again
                    // because the notify from stopTask leaves it empty.
                    if (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!queue.isEmpty()) {
                        // Ops run while the queue lock is held, so a notifyOpt call from the UI
                        // thread blocks until the current op finishes.
                        int opt = queue.remove(0);
                        if (opt == 0) {
                            device.startPlayStream(1);
                            device.setCameraParam(13, 1024);
                            device.setCameraParam(6, 15);
                            device.startPlayAudio();
                        } else if (opt == 1) {
                            device.stopPlayAudio();
                            device.stopPlayStream();
                        } else if (opt == 4) {
                            // Op 4 creates the recorder here, so videoRecorder stays null between
                            // the request and this point.
                            videoRecorder = new VideoRecorder(device,
                                    DoorbellPlayActivity.this, height, width);
                            videoRecorder.start();
                        }

                    }
                }
            }
        }

        public void notifyOpt(int opt) {
            synchronized (queue) {
                queue.add(opt);
                queue.notify();
            }
        }

        /**
         * Sets the flag under the lock and wakes a waiting thread. After that, at most one more
         * queued op is handled before run returns.
         */
        public void stopTask() {
            synchronized (queue) {
                isRunning = false;
                queue.notify();
            }
        }
    }

    private void initView() {
        initHeaderView();
        hideFunction();
        setBackText(getResources().getString(R.string.back));
        glSurfaceView = (GLSurfaceView) findViewById(R.id.doorbell_glsurfaceview);
        // The activity is the renderer's listener, so initComplete and takePicture(byte[], int,
        // int) are called here.
        myRender = new MyRender(glSurfaceView);
        myRender.setListener(this);
        glSurfaceView.setRenderer(myRender);
        progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
        doorbell_status_item = (ImageView) findViewById(R.id.doorbell_status_item);
        doorbell_takephoto_item = (ImageView) findViewById(R.id.doorbell_takephoto_item);
        doorbell_record_item = (ImageView) findViewById(R.id.doorbell_record_item);
        doorbell_talk_item = (ImageButton) findViewById(R.id.doorbell_talk_item);

        doorbell_status_item.setOnClickListener(this);
        doorbell_takephoto_item.setOnClickListener(this);
        doorbell_record_item.setOnClickListener(this);
        doorbell_talk_item.setOnTouchListener(this);
    }

    private void startAnimation() {
    }

    private void stopAnimation() {
    }

    private void startRecordAnimation() {
        doorbell_record_item.setImageResource(R.drawable.recording_anim);
        recordAnimationDrawable = (AnimationDrawable) doorbell_record_item
                .getDrawable();
        recordAnimationDrawable.start();
    }

    private void stopRecordAnimation() {
        // The null check covers the case where no recording animation was ever started; the static
        // icon is restored in both cases.
        if (recordAnimationDrawable != null
                && recordAnimationDrawable.isRunning()) {
            recordAnimationDrawable.stop();
        }
        doorbell_record_item.setImageResource(R.drawable.doorbell_recorder_selector1);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Push-to-talk: pressing silences playback and opens talk, and releasing closes talk and
        // resumes playback.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            virbate();
            device.stopPlayAudio();
            device.startTalk();
            device.stopTalk();
            device.startTalk();

            doorbell_talk_item
                    .setBackgroundResource(R.drawable.speak1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            device.stopTalk();
            device.startPlayAudio();
            doorbell_talk_item
                    .setBackgroundResource(R.drawable.doorbell_talking_icon);
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }

    private void virbate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.doorbell_status_item) {

            // Any active talk is ended before the lock command is sent.
            if (isTalking) {
                isTalking = false;
                device.stopTalk();
                device.startPlayAudio();
                stopAnimation();
            }

            JSONObject obj;
            try {

                // Each click flips isLock. The first sends the string {"cmd":1} and shows the open
                // icon, the next sends {"cmd":0} and shows the closed one.
                if (!isLock) {
                    isLock = true;
                    obj = new JSONObject();
                    obj.put("cmd", 1);
                    device.setDoorBellOnOff(obj.toString());
                    doorbell_status_item
                            .setImageResource(R.drawable.open_door_icn);
                } else {
                    isLock = false;
                    obj = new JSONObject();
                    obj.put("cmd", 0);
                    device.setDoorBellOnOff(obj.toString());
                    doorbell_status_item
                            .setImageResource(R.drawable.close_door_icon);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (id == R.id.doorbell_takephoto_item) {
            takePicture();
        } else if (id == R.id.doorbell_record_item) {
            recordVideo();
        }
    }

    private Handler freshHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Message 0 hides the progress view once the frame size is known; messages 1 and 2 do
            // nothing, and message 3 finishes and queues op 1.
            if (msg.what == 0) {
                progressLayout.setVisibility(View.GONE);
            } else if (msg.what == 1) {
            } else if (msg.what == 2) {
            } else if (msg.what == 3) {
                finish();
                if (optThread != null) {
                    optThread.notifyOpt(1);
                }

            }
        }
    };

    private void openAudio() {
        if (isAudioClosed) {
            isAudioClosed = false;
            device.startPlayAudio();
        } else {
            isAudioClosed = true;
            device.stopPlayAudio();
            freshHandler.sendEmptyMessageDelayed(2, 2000);
        }

    }

    private void takePicture() {
        // Needs a mounted SD card. The renderer flag makes it call takePicture(byte[], int, int)
        // with a frame, and shutter-sound exceptions are only printed.
        if (FileHelper.isSDCardMounted()) {
            myRender.setTakePicture(true);
            try {
                MediaPlayer mediaPlayer = MediaPlayer.create(this,
                        R.raw.photoshutter);
                mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            freshHandler.sendEmptyMessageDelayed(2, 2000);
        } else {
            showToast(getResources().getString(R.string.local_picture_show_sd));
        }
    }

    private void recordVideo() {
        // A request is accepted only while both flags show idle; the recorder itself is created
        // later by op 4 on the worker thread.
        if (isRecordStopped) {
            if (!isStartRecording) {
                isRecordStopped = false;
                curRecordVideoTime = System.currentTimeMillis();
                startRecordAnimation();
                optThread.notifyOpt(4);
            }
        } else {
            // Recordings shorter than 10000 ms cannot be stopped. A tap 5 s after starting only
            // shows a toast, while a tap at 12 s stops the recorder and resets both flags.
            if (System.currentTimeMillis() - curRecordVideoTime < 10000) {
                showToast(getResources().getString(R.string.play_videoing_show));
            } else {
                videoRecorder.stopRecorder();
                isRecordStopped = true;
                isStartRecording = false;
                stopRecordAnimation();
            }
        }
    }


    @Override
    public void callBackAudioData(long userID, byte[] pcm, int size) {
        // Only data whose userID matches this device is queued; other callbacks are ignored.
        if (userID == device.getUserid()) {
            CustomBufferHead head = new CustomBufferHead();
            CustomBufferData data = new CustomBufferData();
            head.length = size;
            head.startcode = AUDIO_BUFFER_START_CODE;
            data.head = head;
            data.data = pcm;
            device.addAudioData(data);
        }
    }

    @Override
    public void callBackVideoData(long userID, byte[] data, int type, int size) {
        if (userID == device.getUserid()) {
            // isRecordStopped is false while recording. The first frame after a start marks the
            // recording as started.
            if (!isRecordStopped) {
                isStartRecording = true;
                // Frames that arrive before op 4 has built the recorder are skipped, but they
                // still mark the recording as started.
                if (videoRecorder != null)
                    videoRecorder.callBackVideoData(data, type, size);
                freshHandler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void initComplete(int size, int width, int height) {
        // Stores the frame size and hides the progress view through message 0 on the UI thread.
        if (!isChange) {
            this.width = width;
            this.height = height;
            freshHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void takePicture(byte[] imageBuffer, int width, int height) {
        // RGB_565 uses 2 bytes per pixel, so a 640x480 frame needs 614400 bytes, which matches
        // what copyPixelsFromBuffer reads for that bitmap.
        byte[] rgbData = new byte[width * height * 2];
        device.YUV420ToRGB565(imageBuffer, rgbData, width, height);
        ByteBuffer rgbBuffer = ByteBuffer.wrap(rgbData);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bmp.copyPixelsFromBuffer(rgbBuffer);
        device.savePicture(DoorbellPlayActivity.this, bmp);
    }

    /**
     * This and the next two PlayListener callbacks are required by the interface and do nothing
     * here.
     */
    @Override
    public void cameraGetParamsResult(long userid, String cameraParams) {

    }

    @Override
    public void smartAlarmCodeGetParamsResult(long userid, String params) {

    }

    @Override
    public void smartAlarmNotify(long userid, String message) {

    }


}
