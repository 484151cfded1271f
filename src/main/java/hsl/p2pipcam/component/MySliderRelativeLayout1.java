/*
 * A horizontal slide control in which pressing on the slider icon hides it and draws a bitmap that
 * follows the finger. On release, it checks the position: near the right edge or at the far left
 * it vibrates and sends message 1 or 0 to the handler given through setMainHandler. Otherwise the
 * bitmap either slides back to the left or resets at once. The field mLastMoveX is the state that
 * touch handling, drawing and the back animation all share. resetViewState ends every gesture by
 * restoring the icon and dropping the bitmap, and the next draw decodes the bitmap again.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import security.ipcam.R;

public class MySliderRelativeLayout1 extends RelativeLayout {
	private final static String TAG = "SliderRelativeLayout";

	private final static int BACK_DURATION = 20;
	/**
	 * Speed of the back animation in pixels per millisecond; each step moves BACK_DURATION times
	 * this.
	 */
	private static float VE_HORIZONTAL = 2.0f;

	private Context mContext = null;
	private ImageView slider_icon;

	/**
	 * Last finger x used to place the dragged bitmap; 5000 is the value it is reset to between
	 * gestures.
	 */
	private int mLastMoveX = 5000;

	private Bitmap dragBitmap;
	private Handler mainHandler = null;
	/**
	 * Handler on the creating thread that runs the back animation steps.
	 */
	private Handler mHandler = new Handler();

	public MySliderRelativeLayout1(Context context) {
		super(context);
		setWillNotDraw(false);
		mContext = context;
		initDragBitmap();
	}

	public MySliderRelativeLayout1(final Context context, final AttributeSet attrs) {
		super(context, attrs, 0);
		setWillNotDraw(false);
		mContext = context;
		initDragBitmap();
	}

	public MySliderRelativeLayout1(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		mContext = context;
		initDragBitmap();
	}

	/**
	 * initialize the dragged bitmap which will be drawn to the screen
	 */
	private void initDragBitmap() {
		// resetViewState sets the bitmap to null, so this check decodes it again only when it is
		// needed.
		if (null == dragBitmap) {
			dragBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ring_alarm1);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		slider_icon = (ImageView) findViewById(R.id.door_slider_icon);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean isSucess = true;
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMoveX = (int) event.getX();
			// Returning false on a miss means this view does not take the gesture, so Android
			// sends it no further MOVE or UP events.
			isSucess = handleActionDownEvenet(event);
			break;
		case MotionEvent.ACTION_UP:
			handleActionUpEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			mLastMoveX = x;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			resetViewState();
			break;
		default:
			isSucess = super.onTouchEvent(event);
			break;
		}
		return isSucess;
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		invalidateDragImg(canvas);
	}

	private void invalidateDragImg(Canvas canvas) {
		// Called on every draw because a reset may have released the bitmap since the last frame.
		initDragBitmap();
		// The bitmap's right edge sits 45 px past the finger; for example, finger 300 with a 100
		// px bitmap draws at x 245.
		int drawXCor = mLastMoveX - dragBitmap.getWidth() + 45;
		int drawYCor = slider_icon.getTop();
		canvas.drawBitmap(dragBitmap, drawXCor, drawYCor, null);
	}

	private boolean handleActionDownEvenet(final MotionEvent event) {
		Rect rect = new Rect();
		slider_icon.getHitRect(rect);
		boolean isHit = rect.contains((int) event.getX(), (int) event.getY());
		if (isHit) {
			slider_icon.setVisibility(INVISIBLE);
		}
		return isHit;
	}

	private void handleActionUpEvent(final MotionEvent event) {
		int x = (int) event.getX();
		// A release counts as a right-hand success within 135 px of the view width; for example,
		// width 1080 with release at 960 gives 120, which succeeds.
		boolean isRightSucess = Math.abs(x - this.getWidth()) <= 135;
		if (isRightSucess) {
			resetViewState();
			virbate();
			// mainHandler must be set before any release, since both success branches send through
			// it.
			mainHandler.obtainMessage(1).sendToTarget();
		} else if (x <= 200) {
			resetViewState();
			virbate();
			mainHandler.obtainMessage(0).sendToTarget();
		} else {
			mLastMoveX = x;
			int distance = x - slider_icon.getRight();
			// Only a release to the right of the icon's right edge starts the slide-back
			// animation.
			if (distance >= 0) {
				mHandler.postDelayed(BackDragImgTask, BACK_DURATION);
			} else {
				resetViewState();
			}
		}
	}

	// backs the drag image to the origin
	private Runnable BackDragImgTask = new Runnable() {
		public void run() {
			// Each step moves left by 20 × 2.0 = 40 px every 20 ms.
			mLastMoveX = mLastMoveX - (int) (BACK_DURATION * VE_HORIZONTAL);
			invalidate();
			// Steps repeat only while x stays in (0, 400); for example, a release at 380 goes 340,
			// 300 … 20, then reaches −20 and resets. A release at 600 resets after its first step
			// to 560.
			if (mLastMoveX < 400 && mLastMoveX > 0) {
				mHandler.postDelayed(BackDragImgTask, BACK_DURATION);
			} else {
				resetViewState();
			}
		}
	};

	/**
	 * reset all the flags and release the bitmap after backs the drag image to
	 * the origin
	 */
	private void resetViewState() {
		dragBitmap = null;
		mLastMoveX = 5000;
		slider_icon.setVisibility(VISIBLE);
		invalidate();
	}

	private void virbate() {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}

	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}
}
