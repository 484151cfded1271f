/*
 * Lists WvrRecordModel entries. Each row shows a start time, a name and a size that is turned from
 * bytes into a short KB or M string. Rows are recycled, with a holder kept in each view's tag.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hsl.p2pipcam.bean.WvrRecordModel;

import java.text.DecimalFormat;
import java.util.List;

import security.ipcam.R;

public class WvrRecordAdapter extends ArrayAdapter<WvrRecordModel> {
	private LayoutInflater inflater = null;
	public WvrRecordAdapter(Context context, List<WvrRecordModel> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wvr_record_item, null);
			holder = new RecordHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (RecordHolder) convertView.getTag();
		}
		WvrRecordModel model = getItem(position);
		holder.time_item.setText(model.getStarttime());
		holder.size_item.setText(formatFileSize(model.getSize()));
		holder.name_item.setText(model.getName());
		return convertView;
	}
	
	/**
	 * Divides the byte count by 1024 twice to get megabytes, and shows anything below one megabyte
	 * in kilobytes instead. The pattern keeps at most one decimal digit. For example, 1572864
	 * bytes is 1.5 megabytes and gives "1.5M", 512000 bytes is 500 kilobytes and gives "500KB",
	 * and 0 bytes gives "0KB".
	 */
	private String formatFileSize(long bytes) {
        String sizes = null;
        DecimalFormat df = new DecimalFormat("###.#");
        float megabytes = bytes / 1024f / 1024f;
        if (megabytes < 1) {
            float kilobytes = (float) bytes / 1024f;
            sizes = String.valueOf(df.format(new Float(kilobytes).doubleValue())) + "KB";
        } else {
            sizes = String.valueOf(df.format(new Float(megabytes).doubleValue())) + "M";
        }
        return sizes;
    }
	/**
	 * Keeps the time, name and size views of one inflated row.
	 */
	private class RecordHolder {
        public TextView time_item;
        public TextView name_item;
        public TextView size_item;

        public RecordHolder(View rowView) {
            this.time_item = (TextView) rowView.findViewById(R.id.time_item);
            this.name_item = (TextView) rowView.findViewById(R.id.name_item);
            this.size_item = (TextView) rowView.findViewById(R.id.size_item);
        }
    }
}
