/*
 * Base fragment that holds a shared header with back, title and function text views. Subclasses
 * call initHeaderView with their inflated view before using any of the set*Text methods, since
 * those write straight into the views it looks up.
 */
package hsl.p2pipcam.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import security.ipcam.R;

public class BaseFragment extends Fragment {

	private TextView backItem;
	private TextView titleItem;
	private TextView functionItem;
	
	public BaseFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Expects the view to contain back_item, title_item and fun_item; a missing id leaves the
	 * field null.
	 */
	protected void initHeaderView(View view) {
		backItem = (TextView)view.findViewById(R.id.back_item);
		titleItem = (TextView)view.findViewById(R.id.title_item);
		functionItem = (TextView)view.findViewById(R.id.fun_item);
		backItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Pops the activity's fragment back stack, then finishes the whole host activity.
	 */
	protected void back() {
		getActivity().getFragmentManager().popBackStack();
		getActivity().finish();
	}

    protected void setBackText(String text)
    {
        backItem.setText(text);
    }

    protected void setTitleText(String title)
    {
        titleItem.setText(title);
    }

    protected void setFunctionText(String text)
    {
        functionItem.setText(text);
    }
	
}
