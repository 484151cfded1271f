/*
 * Shows a four-page swipeable feature tutorial, using Chinese or English images chosen by the
 * device language. The layout's ScrollScreen is wired to its page indicator once the content view
 * is set. This class supplies each page's image and watches page changes. A second arrival on the
 * last page closes the tutorial, and it opens the main screen first when the intent's "from" extra
 * is 1.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hsl.p2pipcam.component.ScrollScreen;
import hsl.p2pipcam.fragment.MainActivity;

import java.util.Locale;

import security.ipcam.R;

public class FunctionIntroduceActivity extends BaseActivity implements
		ScrollScreen.OnScreenChangeListener, ScrollScreen.ScreenContentFactory {

	private ScrollScreen screen;
	private int localIndex;
	private ScrollScreen.ScreenIndicator mTutorialIndicator;

	/**
	 * Set on the first arrival at the last page; cleared whenever the user goes back below it.
	 */
	private boolean isSecond3 = false;// 第二次到达最后一页时退出
	private int from = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fun_introduce_screen);

		from = getIntent().getIntExtra("from", 0);
	}

	/**
	 * Called when setContentView runs, so the ScrollScreen and indicator exist here; the indicator
	 * is optional in the layout.
	 */
	@Override
	public void onContentChanged() {

		mTutorialIndicator = (ScrollScreen.ScreenIndicator) findViewById(R.id.screen_indicator);
		screen = (ScrollScreen) findViewById(R.id.scroll_screen);
		if (mTutorialIndicator != null) {
			screen.setScreenIndicator(mTutorialIndicator);
			mTutorialIndicator.setScrollScreen(screen);
		}
		screen.addScreen(4, this);
		screen.setOnScreenChangedListener(this);
	}

	@Override
	public void onScreenChanged(int index) {
		localIndex = index;
		if (localIndex < 3) {
			isSecond3 = false;
		}
		if (localIndex == 3) {

			if (isSecond3) {
				if (from == 1) {
					Intent intent = new Intent(FunctionIntroduceActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					finish();
				}
			}
			isSecond3 = true;
		}
	}

	@Override
	public View createScreenContent(int index) {
		ImageView tutorialPage = new ImageView(FunctionIntroduceActivity.this);
		tutorialPage.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		switch (index) {
		case 0:
			if (Locale.getDefault().getLanguage().toString().equals("zh")
					|| Locale.getDefault().getLanguage().toString()
							.equals("zh_CN")) {
				tutorialPage.setImageResource(R.drawable.new_func1);
			} else {
				tutorialPage.setImageResource(R.drawable.new_func1en);
			}
			break;
		case 1:
			if (Locale.getDefault().getLanguage().toString().equals("zh")
					|| Locale.getDefault().getLanguage().toString()
							.equals("zh_CN")) {
				tutorialPage.setImageResource(R.drawable.new_func2);
			} else {
				tutorialPage.setImageResource(R.drawable.new_func2en);
			}
			break;
		case 2:
			if (Locale.getDefault().getLanguage().toString().equals("zh")
					|| Locale.getDefault().getLanguage().toString()
							.equals("zh_CN")) {
				tutorialPage.setImageResource(R.drawable.new_func3);
			} else {
				tutorialPage.setImageResource(R.drawable.new_func3en);
			}
			break;
		case 3:
			if (Locale.getDefault().getLanguage().toString().equals("zh")
					|| Locale.getDefault().getLanguage().toString()
							.equals("zh_CN")) {
				tutorialPage.setImageResource(R.drawable.new_func4);
			} else {
				tutorialPage.setImageResource(R.drawable.new_func4en);
			}
			break;
		}

		return tutorialPage;
	}

}
