/*
 * Draws text items from a WheelAdapter centred on currentItem, with two lines marking the middle
 * slot. Finger moves and Scroller steps both feed doScroll, which adds to scrollingOffset and
 * turns each whole itemHeight of it into a change of currentItem. On release a fling starts. When
 * it ends, computeScroll runs a short justify scroll to the nearest item, and after that the
 * offset is reset and the scrolling listeners hear onScrollingFinished.
 */
package hsl.p2pipcam.component.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel: shows the adapter's items around the current one, scrolls with the finger,
 * keeps turning after a fling and snaps to the nearest item when it stops.
 */
public class WheelView extends View {
	/**
	 * Rows the measured height asks for; onDraw draws as many rows as the actual height holds.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Digits the value column is sized for when no adapter is set or the adapter reports a
	 * negative length.
	 */
	private static final int DEFAULT_LENGTH = 4;
	private static final int JUSTIFY_DURATION = 200;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private String label;

	private Paint itemPaint, valuePaint, labelPaint, linePaint;
	/**
	 * Twice the text size, so 40 px text gives 80 px rows and 20 px padding.
	 */
	private int itemHeight;
	private int padding;

	// Pixels the items are moved from their rest position, always less than one item
	private float scrollingOffset = 0;
	private float lastTouchY;
	/**
	 * The last Scroller y seen. computeScroll passes on only the difference, so this is reset to 0
	 * whenever a fling or justify starts at 0.
	 */
	private int lastScrollerY;
	/**
	 * True while the snap-to-item scroll runs, which lets computeScroll tell its end from the
	 * fling's end.
	 */
	private boolean justifying = false;
	/**
	 * Set on the first touch of a scroll and cleared when justifying ends, so onScrollingStarted
	 * fires once per scroll even if the wheel is touched again mid-fling.
	 */
	private boolean scrollingPerformed = false;
	private Scroller scroller;
	private VelocityTracker velocityTracker;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				getResources().getDisplayMetrics());
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(textSize);
		itemPaint.setColor(Color.GRAY);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint = new Paint(itemPaint);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setFakeBoldText(true);
		labelPaint = new Paint(valuePaint);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		linePaint = new Paint();
		linePaint.setColor(Color.GRAY);
		itemHeight = (int) (textSize * 2);
		padding = (int) (textSize / 2);
		scroller = new Scroller(context);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// A shorter list (e.g. fewer days in the month) keeps the last item selected.
		if (currentItem >= adapter.getItemsCount()) {
			// currentItem is set directly here, so no changing listener hears of it; an empty
			// adapter gives index 0.
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// Drops any partial scroll so the chosen item sits exactly in the middle. The index is
		// stored as given, so callers must keep it within the adapter's range.
		scrollingOffset = 0;
		changeItem(index);
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	private void changeItem(int index) {
		// Listeners hear only real changes, with the old and new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	private float valueWidth() {
		// Example: an adapter for 0 to 59 gives length 2, so the value column is two widths of
		// "0".
		int length = adapter == null || adapter.getMaximumLength() < 0 ? DEFAULT_LENGTH : adapter.getMaximumLength();
		return valuePaint.measureText("0") * length;
	}

	private float labelWidth() {
		return label == null ? 0 : labelPaint.measureText(label) + padding;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wanted width is the widest value plus the label plus padding on both sides;
		// resolveSize lets the parent's spec override it.
		int width = (int) (valueWidth() + labelWidth()) + padding * 2;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getHeight() / 2;
		canvas.drawLine(0, center - itemHeight / 2, getWidth(), center - itemHeight / 2, linePaint);
		canvas.drawLine(0, center + itemHeight / 2, getWidth(), center + itemHeight / 2, linePaint);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		// Puts the text's middle on the item's middle
		float baseline = -(valuePaint.ascent() + valuePaint.descent()) / 2;
		// Values are centred in the space left of the label, and the label is drawn just right of
		// the value column.
		float x = (getWidth() - labelWidth()) / 2;
		int count = adapter.getItemsCount();
		// One extra row each way keeps partly scrolled rows visible at the edges: height 400 with
		// 80 px rows gives half = 3, so rows -3 to 3 are drawn.
		int half = getHeight() / itemHeight / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				// The double modulo wraps negative indexes: with count 12, index -1 becomes 11.
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text != null) {
				canvas.drawText(text, x, center + i * itemHeight + scrollingOffset + baseline,
						i == 0 ? valuePaint : itemPaint);
			}
		}
		if (label != null) {
			canvas.drawText(label, x + valueWidth() / 2 + padding, center + baseline, labelPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// Stops any fling or justify part-way; the wheel then moves on from the offset it had.
			scroller.forceFinished(true);
			justifying = false;
			lastTouchY = event.getY();
			if (!scrollingPerformed) {
				scrollingPerformed = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			doScroll(event.getY() - lastTouchY);
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			lastScrollerY = 0;
			// The fling starts at 0 so that computeScroll sees only relative y. The wide bounds
			// let it run until friction stops it.
			scroller.fling(0, 0, 0, (int) velocityTracker.getYVelocity(), 0, 0,
					-Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			velocityTracker.recycle();
			velocityTracker = null;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (!scroller.computeScrollOffset()) {
			return;
		}
		int y = scroller.getCurrY();
		// Scroller movement goes through the same path as a drag, so a fling changes items the
		// same way a finger does.
		doScroll(y - lastScrollerY);
		lastScrollerY = y;
		if (!scroller.isFinished()) {
			invalidate();
		} else if (!justifying) {
			// The fling is over: move the nearest item into the middle.
			int offset = (int) scrollingOffset;
			// Example: with itemHeight 80, an offset of 50 is past half, so delta is 30 and the
			// items move on to the next slot; an offset of 30 gives delta -30, and they return.
			int delta = -offset;
			if (Math.abs(offset) > itemHeight / 2) {
				delta = offset > 0 ? itemHeight - offset : -itemHeight - offset;
			}
			justifying = true;
			lastScrollerY = 0;
			scroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
			invalidate();
		} else {
			// After the justify scroll only the part lost by the int cast can remain, and it is
			// cleared.
			justifying = false;
			scrollingOffset = 0;
			scrollingPerformed = false;
			invalidate();
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	/**
	 * Moves the items by delta pixels; each whole item passed changes the current item.
	 */
	private void doScroll(float delta) {
		int count = adapter.getItemsCount();
		scrollingOffset += delta;
		// The cast truncates toward zero: offset -170 with 80 px rows gives steps -2 and leaves
		// -10.
		int steps = (int) (scrollingOffset / itemHeight);
		int pos = currentItem - steps;
		if (cyclic) {
			pos = (pos % count + count) % count;
		} else if (pos < 0 || pos >= count) {
			// A plain wheel stops at its first and last item.
			pos = pos < 0 ? 0 : count - 1;
			// At the first or last item, steps and offset are recomputed so the subtraction below
			// brings the offset to zero.
			steps = currentItem - pos;
			scrollingOffset = steps * itemHeight;
		}
		scrollingOffset -= steps * itemHeight;
		changeItem(pos);
		invalidate();
	}
}
