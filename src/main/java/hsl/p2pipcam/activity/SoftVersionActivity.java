/*
 * Shows the installed app's version name under a standard header whose function button is hidden.
 */
package hsl.p2pipcam.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import security.ipcam.R;

public class SoftVersionActivity extends BaseActivity
{
    private TextView tvVersionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_version_screen);
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(getResources().getString(R.string.soft_version_str));
		
		tvVersionName = (TextView)findViewById(R.id.tvVersionName);
		tvVersionName.setText(getVersionName());
	}
	
    /**
     * Looks up this app's own PackageInfo; any exception, such as the package not being found,
     * leaves "N/A".
     */
    private String getVersionName()	
    {  
        // get packagemanager    
        PackageManager packageManager = getPackageManager();  
		String versionName = "N/A";
        try  
        {  
        	PackageInfo packageInfo = packageManager.getPackageInfo(getApplication().getPackageName(), 0);
        	versionName = packageInfo.versionName;
        }  
        catch(Exception e)  
        {  
        }  
          
        return versionName;
    }
}
