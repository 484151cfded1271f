/*
 * Builds the "About" screen: inflates about_screen, binds eight settings rows and an exit button
 * to one click handler, and dispatches each click by view id. Most rows open an activity, the
 * update row only shows a toast, and exit hands off to the owning MainActivity. The three
 * help-style rows share SoftHelpActivity and are told apart by an integer "type" extra.
 * setMainActivity must be called before the exit button is tapped, because that branch goes
 * through the stored reference.
 */
package hsl.p2pipcam.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import hsl.p2pipcam.activity.FunctionIntroduceActivity;
import hsl.p2pipcam.activity.MailFeedbackActivity;
import hsl.p2pipcam.activity.SoftHelpActivity;
import hsl.p2pipcam.activity.SoftVersionActivity;
import hsl.p2pipcam.activity.SystemSetActivity;

import security.ipcam.R;

/**
 * 关于
 */
public class AboutFragment extends Fragment implements View.OnClickListener{

    private LinearLayout new_func_layout;

    private LinearLayout check_update_layout;

    private LinearLayout system_set_layout;

    private LinearLayout soft_help_layout;

    private LinearLayout soft_dec_layout;

    private LinearLayout soft_impr_layout;

    private LinearLayout soft_version_layout;

    private LinearLayout email_feedback_layout;

    private Button exit_item;

    /**
     * Captured in onCreate and used as the Intent and Toast context in every click branch.
     */
    private Context context;

    /**
     * Set only through setMainActivity; stays null until the host supplies it.
     */
    private MainActivity mainActivity;

    public void setMainActivity(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so context is ready before any listener can fire.
		context = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_screen, container, false);
		initView(view);
		return view;
	}
	
	
	private void initView(View view)
	{
		system_set_layout = (LinearLayout)view.findViewById(R.id.system_set_layout);
		new_func_layout = (LinearLayout)view.findViewById(R.id.new_func_layout);
		check_update_layout = (LinearLayout)view.findViewById(R.id.check_update_layout);
		email_feedback_layout = (LinearLayout)view.findViewById(R.id.email_feedback_layout);
		soft_version_layout = (LinearLayout)view.findViewById(R.id.soft_version_layout);
		soft_help_layout = (LinearLayout)view.findViewById(R.id.soft_help_layout);
		soft_dec_layout = (LinearLayout)view.findViewById(R.id.soft_dec_layout);
		soft_impr_layout = (LinearLayout)view.findViewById(R.id.soft_impr_layout);
		exit_item = (Button)view.findViewById(R.id.exit_item);
		// Every view bound here uses this fragment as its listener, so onClick is the single place
		// that routes taps.
		exit_item.setOnClickListener(this);
		
		system_set_layout.setOnClickListener(this);
		new_func_layout.setOnClickListener(this);
		check_update_layout.setOnClickListener(this);
		email_feedback_layout.setOnClickListener(this);
		soft_version_layout.setOnClickListener(this);
		soft_help_layout.setOnClickListener(this);
		soft_dec_layout.setOnClickListener(this);
		soft_impr_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.system_set_layout)
		{
			Intent intent = new Intent(context, SystemSetActivity.class);
			startActivity(intent);
		}
		else if(id == R.id.new_func_layout)
		{
			Intent intent = new Intent(context, FunctionIntroduceActivity.class);
			startActivity(intent);
		}
		else if(id == R.id.check_update_layout)
		{
			// No activity is started here; the row only shows a fixed message.
			Toast.makeText(context, R.string.version_toast, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.email_feedback_layout)
		{
			Intent intent = new Intent(context, MailFeedbackActivity.class);
			startActivity(intent);
		}
		else if(id == R.id.soft_version_layout)
		{
			Intent intent = new Intent(context, SoftVersionActivity.class);
			startActivity(intent);
		}
		else if(id == R.id.soft_help_layout)	//软件帮助
		{
			Intent intent = new Intent(context, SoftHelpActivity.class);
			// The value 0, 1 or 2 in "type" is the only thing that separates the help, declaration
			// and improvement rows, which all open the same activity.
			intent.putExtra("type", 0);
			startActivity(intent);
		}
		else if(id == R.id.soft_dec_layout)		//软件声明
		{
			Intent intent = new Intent(context, SoftHelpActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
		}
		else if(id == R.id.soft_impr_layout)	//软件改进
		{
			Intent intent = new Intent(context, SoftHelpActivity.class);
			intent.putExtra("type", 2);
			startActivity(intent);
		}
		else if(id == R.id.exit_item)	//退出
		{
			// The exit confirmation belongs to the host activity, so a null mainActivity here
			// throws NullPointerException.
			mainActivity.showSureDialog();
		}
	}
	
	
}
