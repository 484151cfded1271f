/*
 * Shows a fixed list of six device types, each with an icon and a label, and returns the tapped
 * row to the caller. The caller can pass "select_pos" to mark one row with a check image, and the
 * adapter reads that field each time it draws a row. Tapping a row sets RESULT_OK with the row
 * index under the extra key "postion" and closes the screen, so the caller must read that exact
 * key.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import security.ipcam.R;

public class DeviceTypeSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private ListView list_device_type;
	/**
	 * Index of the row that shows the check image. It is 0, the camera row, when the caller passes
	 * nothing.
	 */
	private int select_pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_select_type_screen);
		initHeaderView();
		setTitleText(getResources().getString(R.string.device_select_str));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		list_device_type = (ListView)findViewById(R.id.list_device_type);
		list_device_type.setAdapter(new MyAdapter());
		list_device_type.setOnItemClickListener(this);

		// This is read after the adapter is attached. Rows are only drawn at layout time, after
		// onCreate returns, so the mark still appears.
		if(getIntent()!=null){
			select_pos = getIntent().getIntExtra("select_pos", 0);
		}
	}

	public void onBackClick(View view) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The index follows the order used in getView: 0 camera, 1 wvr, 2 switch, 3 smart camera,
		// 4 doorbell, 5 light.
		intent.putExtra("postion", position);
		setResult(RESULT_OK,intent);
		finish();
	}

	private class MyAdapter extends  BaseAdapter{
		@Override
		public int getCount() {
			// This must match the branches in getView. A higher count would draw rows that keep
			// whatever icon and text their recycled view last held.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(DeviceTypeSelectActivity.this).inflate(R.layout.device_type_item, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.type_icon);
			TextView textView = (TextView)convertView.findViewById(R.id.type_name);
			// Both branches are needed because a recycled view may still show the check image from
			// the row it last held.
			if(select_pos==pos){
				convertView.findViewById(R.id.image).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.image).setVisibility(View.GONE);
			}
			if(pos == 0){
				imageView.setImageResource(R.drawable.index_icon_ipc);
				textView.setText(R.string.type_camera_str);
			}else if(pos == 1){
				imageView.setImageResource(R.drawable.index_icon_wvr);
				textView.setText(R.string.type_wvr_str);
			}else if(pos == 2){
				imageView.setImageResource(R.drawable.index_icon_switch);
				textView.setText(R.string.type_switch_str);
			}else if(pos == 3){
				imageView.setImageResource(R.drawable.index_smart_icon_ipc);
				textView.setText(R.string.type_smart_camera_str);
			}else if(pos == 4){
				imageView.setImageResource(R.drawable.index_doorbell);
				textView.setText(R.string.type_doorbell_str);
			}else if(pos == 5){
				imageView.setImageResource(R.drawable.light__type_icon);
				textView.setText(R.string.type_light_str);
			}
			return convertView;
		}
	} 
}
