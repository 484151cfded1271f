/*
 * Renders a list of MessageModel entries in three row layouts chosen by the model's message type:
 * 3 for alarm rows with text and picture, 1 for picture rows, and 2 for video recordings. getView
 * picks the layout through getItemViewType, fills a MsgHolder shared by all three layouts, and
 * wires taps on the picture to a picture viewer or a playback screen. setEdit switches a selection
 * mode in which each row shows a checkbox that writes straight into its model's selected flag.
 * setEdit does not redraw anything itself, so rows change only when the list is next refreshed.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.activity.DevicePlayRecordActivity;
import hsl.p2pipcam.activity.PictureViewActivity;
import hsl.p2pipcam.activity.WvrDevicePlayRecordActivity;
import hsl.p2pipcam.bean.MessageModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import security.ipcam.R;

public class MessageAdapter extends ArrayAdapter<MessageModel>
{
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Turns each model's time, read as epoch milliseconds by new Date, into year-month-day plus
	 * 24-hour time for the row title.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * When true, showSelectedView shows each row's checkbox; it changes only through setEdit.
	 */
	private boolean isEdit = false;

	public MessageAdapter(Context context, List<MessageModel> objects)
	{
		super(context, 0, objects);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setEdit(boolean isEdit){
		this.isEdit = isEdit;
	}

	/**
	 * The list recycles only views of the same type, which is what lets each branch of getView
	 * cast a recycled view's tag to the MsgHolder of the matching layout; the value must lie from
	 * 0 to getViewTypeCount() minus one.
	 */
	@Override
	public int getItemViewType(int position)
	{
		final MessageModel model = getItem(position);
		return model.getMsgType();
	}

	@Override
	public int getViewTypeCount()
	{
		// Four slots keep type values up to 3 valid; getView builds rows only for types 1, 2 and
		// 3.
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MsgHolder holder;
		final MessageModel model = getItem(position);
		// Computed once up front because every branch shows it as the row title.
		String date = format.format(new Date(model.getTime()));
		int msgType = getItemViewType(position);
		// Alarm rows are the only ones that fill the content text with the message body.
		if (msgType == 3)
		{

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.msg_item_alarm,
						null);
				holder = new MsgHolder(convertView);
				convertView.setTag(holder);
			} else
			{
				holder = (MsgHolder) convertView.getTag();
			}
			holder.title.setText(date);
			holder.name.setText(model.getDeviceName());
			holder.content.setText(model.getMessage());
			// The tap handler is attached only when there is a picture; it opens the viewer on the
			// stored file path rather than passing the bitmap.
			if(model.getBitmap() != null){
				holder.pic.setImageBitmap(model.getBitmap());
				holder.pic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent =  new Intent(context,PictureViewActivity.class);
						intent.putExtra("filePath", model.getPath());
						context.startActivity(intent);	
					}
				});
			}
			showSelectedView(holder.selectedItem,model);
		} else if (msgType == 1)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.msg_item_image,
						null);
				holder = new MsgHolder(convertView);
				convertView.setTag(holder);
			} else
			{
				holder = (MsgHolder) convertView.getTag();
			}
			holder.title.setText(date);
			holder.name.setText(model.getDeviceName());
			if(model.getBitmap() != null){
				holder.pic.setImageBitmap(model.getBitmap());
				holder.pic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent =  new Intent(context,PictureViewActivity.class);
						intent.putExtra("filePath", model.getPath());
						context.startActivity(intent);	
					}
				});
			}
			showSelectedView(holder.selectedItem,model);
		} else if (msgType == 2)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.msg_item_video,
						null);
				holder = new MsgHolder(convertView);
				convertView.setTag(holder);
			} else
			{
				holder = (MsgHolder) convertView.getTag();
			}
			holder.title.setText(date);
			holder.name.setText(model.getDeviceName());
			// findViewById gives null when a layout lacks source_item, so the label is set only
			// when the video layout provides that view; video type 0 gets the lc_video text and
			// any other type gets the tf_video text.
			if(holder.source != null){
				if(model.getVideoType() == 0){
					holder.source.setText(R.string.lc_video);
				}else{
					holder.source.setText(R.string.tf_video);
				}
			}

			holder.pic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Type 0 recordings are opened by turning the path into a file URI and handing
					// it to any installed player through ACTION_VIEW as AVI. Other types go to an
					// in-app playback screen, the Wvr variant for device type 1, with the path,
					// size and did passed as extras.
					if(model.getVideoType() == 0){
						String path = "file://" + model.getPath();
						Intent it = new Intent(Intent.ACTION_VIEW);  
					    Uri uri = Uri.parse(path);  	    
					    it.setDataAndType(uri, "video/avi");  
					    context.startActivity(it);	
					}else{
						Intent intent = null;
						if(model.getDeviceType() == 1){
							 intent = new Intent(context,WvrDevicePlayRecordActivity.class);
						}else{
							 intent = new Intent(context,DevicePlayRecordActivity.class);
						}
						
						intent.putExtra("filePath", model.getPath());
						intent.putExtra("size", model.getVideoSize());
						intent.putExtra("did", model.getDid());
						context.startActivity(intent);	
					}
					
				}
			});
			showSelectedView(holder.selectedItem,model);
		}
		return convertView;
	}

	/**
	 * One holder class serves all three layouts; ids a layout lacks come back null, so fields such
	 * as content or source can be null depending on the row type.
	 */
	private class MsgHolder
	{
		public CheckBox selectedItem;
		public TextView title;
		public TextView name;
		public TextView content;
		public TextView source;
		public ImageView pic;

		public MsgHolder(View view)
		{
			selectedItem = (CheckBox)view.findViewById(R.id.selected_icon);
			title=(TextView) view.findViewById(R.id.title);
			name=(TextView) view.findViewById(R.id.device_name);
			content=(TextView) view.findViewById(R.id.content);
			source=(TextView) view.findViewById(R.id.source_item);
			pic=(ImageView) view.findViewById(R.id.image_pic);
		}
	}

	/**
	 * In edit mode the checkbox is shown and bound to this row's model; otherwise it is only
	 * hidden.
	 */
	private void showSelectedView(CheckBox checkBox,final MessageModel model){
		if(isEdit){
			checkBox.setVisibility(View.VISIBLE);
			// The listener is removed before setChecked because a recycled checkbox still carries
			// the previous row's listener, which would otherwise copy this row's checked state
			// into that other model.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(model.isSelected());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					model.setSelected(isChecked);
				}
			});
		}else{
			checkBox.setVisibility(View.GONE);
		}
	}
}
