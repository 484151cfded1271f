/*
 * Binds a list of RoomModel entries to rows of the smart_audio_setting_item layout, each showing
 * the entry's name and an icon picked from its name and audio status. A new row gets an
 * AudioHolder stored as its tag. A recycled row gets that holder back from the tag, so the id
 * lookups run once per row.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.bean.RoomModel;

import java.util.List;

import security.ipcam.R;

public class AudioSettingAdapter  extends ArrayAdapter<RoomModel> {
	private LayoutInflater inflater;

	public AudioSettingAdapter(Context context, List<RoomModel> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AudioHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.smart_audio_setting_item, null);
			 holder = new AudioHolder(convertView);
			 convertView.setTag(holder);
		}else{
			holder = (AudioHolder) convertView.getTag();
		}
		RoomModel model = getItem(position);
		holder.nameItem.setText(model.getName());
 		// The clear entry is recognised by its text matching the localized clear label, and it
 		// gets the clear icon whatever its audio status. For other entries, a status of 0 or 1
 		// picks the microphone icon. Any other status leaves the icon untouched, so a recycled row
 		// keeps the icon it had.
 		if (model.getName().equals(getContext().getResources().getString(R.string.smart_clear_lable)))
 		{
 			holder.audioBtn.setImageResource(R.drawable.smart_clear_icon);
 		}
		else if (model.getAudioStatus() == 0) {
			holder.audioBtn.setImageResource(R.drawable.ptz_microphone_off1);
		}
		else if (model.getAudioStatus() == 1)
		{
			holder.audioBtn.setImageResource(R.drawable.ptz_microphone_on);
		}
		
		return convertView;
	}
	
	/**
	 * Caches the icon and name views of one row so getView can rebind a recycled row without
	 * searching the view tree again.
	 */
	private class AudioHolder
	{
		public ImageView audioBtn;
		public TextView nameItem;
		public AudioHolder(View view)
		{
			audioBtn = (ImageView) view.findViewById(R.id.audio_item);
			nameItem = (TextView) view.findViewById(R.id.name_item);
		}
	}
}
