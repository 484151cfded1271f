/*
 * A row of indicator dots, one ImageView per page of a ScrollScreen. Tapping a dot makes the
 * ScrollScreen snap to that page, and setCurrentScreen gives the dot at the current index the
 * selected background. setScrollScreen must be called before any dot is tapped.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import security.ipcam.R;

/**
 * The Widget is responsible for showing the number of and current screen. The
 * Widget associate with the {@link ScrollScreen}.
 * 
 */
public class SimpleScreenIndicatorWidget extends LinearLayout implements ScrollScreen.ScreenIndicator{
	
	private ScrollScreen scrollScreen;

	public SimpleScreenIndicatorWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void addIndicator(int position) {

		ImageView slidePot = new ImageView(getContext());
		slidePot.setPadding(5, 5, 5, 5);
		// The tag stores the page index, which the click handler reads back for snapToScreen.
		slidePot.setTag(position);
		addView(slidePot);
		slidePot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollScreen.snapToScreen((Integer) v.getTag());
			}
		});
	}

	@Override
	public void setCurrentScreen(int index) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child is expected to be an ImageView added by addIndicator, because of this
			// cast.
			ImageView imageView = (ImageView) getChildAt(i);
			// If the index matches no child, every dot gets the default background.
			if (i == index) {
				imageView.setBackgroundResource(R.drawable.screen_pot_selected);
			} else {
				imageView.setBackgroundResource(R.drawable.screen_pot_default);
			}
		}
	}

	@Override
	public void setScrollScreen(ScrollScreen scrollScreen) {
		this.scrollScreen = scrollScreen;
	}
}
