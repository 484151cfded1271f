/*
 * Shows an instruction picture for the chosen device type, in Chinese or English depending on the
 * system language. When Next is pressed it passes the type on to WifiConnectionActivity, and it
 * adds itself to voiceConnetActivits so the bind screen can close it later.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Locale;

import security.ipcam.R;

public class WifiToastActivity extends BaseActivity {

	private int type =0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_toast_screen);// 设置布局
		type = this.getIntent().getIntExtra("type", 0);
        voiceConnetActivits.add(this);

		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.wifi_add));
		setBackText(this.getResources().getString(R.string.back));
		
		ImageView type_item = (ImageView)findViewById(R.id.type_item);
		String lang = Locale.getDefault().getLanguage();// 获取软件语言
		// Uses the default locale's language. Types 0, 1 and 2 pick the doorbell, battery-camera
		// or IPC picture; any other type keeps the layout's image.
		if(lang.equals("zh")||lang.equals("zh_CN")){
			if(type==0){
				type_item.setImageResource(R.drawable.type_doorbell_bg_cn);
			}else if(type ==1){
				type_item.setImageResource(R.drawable.type_batcamera_bg_cn);
			}else if(type ==2){
				type_item.setImageResource(R.drawable.type_ipc_bg_cn);
			}
		}else{
			if(type==0){
				type_item.setImageResource(R.drawable.type_doorbell_bg_en);
			}else if(type ==1){
				type_item.setImageResource(R.drawable.type_batcamera_bg_en);
			}else if(type ==2){
				type_item.setImageResource(R.drawable.type_ipc_bg_en);
			}
		}
		
		Button next_btn = (Button)findViewById(R.id.next_btn);
		next_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(WifiToastActivity.this,WifiConnectionActivity.class);
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
	}
}
