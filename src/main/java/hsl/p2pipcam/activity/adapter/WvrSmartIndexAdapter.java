/*
 * Shows SceneModel entries. A model with tag 0 is a real scene and shows its name, alias and an
 * icon picked by scene_type. Any other tag is drawn as an add entry with a fixed icon and a blank
 * alias. A tap on any row goes to the caller's onItemClick, and a long press on a real scene goes
 * to its delete. The add entry has its long-press listener cleared. Row views are reused through a
 * Holder kept in each view's tag.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.bean.SceneModel;

import java.util.List;

import security.ipcam.R;

public class WvrSmartIndexAdapter extends ArrayAdapter<SceneModel> {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Receives every tap and long press. Nothing here checks it for null, so it must be set before
	 * the user touches a row.
	 */
	private OnLongListener longListener;

	public WvrSmartIndexAdapter(Context context, List<SceneModel> objects, OnLongListener longListener) {
		super(context, 0, objects);
		this.context = context;

		inflater = LayoutInflater.from(this.context);
		this.longListener = longListener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wvr_smart_index_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final SceneModel model = getItem(position);

		if (model.getTag() == 0) {
			holder.name_item.setText(model.getName());
			holder.name_item1.setText(model.getAlias());

			holder.long_item.setOnClickListener(new OnClickListener(model));
			holder.long_item.setOnLongClickListener(new MyOnLongListener(model));

			// Each scene_type from 0 to 7 maps to one drawable. Any other value sets no image in
			// this branch.
			if (model.getScene_type() == 0) {
				holder.image_item.setImageResource(R.drawable.yard_gate);
			} else if (model.getScene_type() == 1) {
				holder.image_item.setImageResource(R.drawable.yard);
			} else if (model.getScene_type() == 2) {
				holder.image_item.setImageResource(R.drawable.corridor);
			} else if (model.getScene_type() == 3) {
				holder.image_item.setImageResource(R.drawable.hall);
			} else if (model.getScene_type() == 4) {
				holder.image_item.setImageResource(R.drawable.window);
			} else if (model.getScene_type() == 5) {
				holder.image_item.setImageResource(R.drawable.balcony);
			} else if (model.getScene_type() == 6) {
				holder.image_item.setImageResource(R.drawable.bedroom);
			} else if (model.getScene_type() == 7) {
				holder.image_item.setImageResource(R.drawable.kitchen);
			}
		} else {
			// Every non-zero tag takes this branch, not only one particular value.
			holder.image_item.setImageResource(R.drawable.wvr_add_scene_icon);
			holder.name_item.setText(model.getName());
			// The alias is cleared so that a reused view does not keep the alias of a scene it
			// showed before.
			holder.name_item1.setText("");

			holder.long_item.setOnClickListener(new OnClickListener(model));
			// Passing null removes a long-press listener left over from an earlier bind of this
			// view, so the add entry can never reach delete.
			holder.long_item.setOnLongClickListener(null);

		}

		return convertView;
	}

	private class OnClickListener implements View.OnClickListener {

		private SceneModel model;

		public OnClickListener(SceneModel model) {
			this.model = model;
		}

		@Override
		public void onClick(View arg0) {
			longListener.onItemClick(model);
		}

	}

	private class MyOnLongListener implements View.OnLongClickListener {

		private SceneModel model;

		public MyOnLongListener(SceneModel model) {
			this.model = model;
		}

		@Override
		public boolean onLongClick(View arg0) {
			longListener.delete(model);
			// Returning true marks the long press as consumed, so the view does not also deliver a
			// click for the same touch.
			return true;
		}

	}

	private class Holder {
		public LinearLayout long_item;
		public ImageView image_item;
		public TextView name_item;
		public TextView name_item1;

		public Holder(View view) {
			long_item = (LinearLayout) view.findViewById(R.id.long_item);
			image_item = (ImageView) view.findViewById(R.id.image_item);
			name_item = (TextView) view.findViewById(R.id.name_item);
			name_item1 = (TextView) view.findViewById(R.id.name_item1);
		}

	}

	/**
	 * The caller decides what delete and onItemClick do. This adapter only forwards the tapped
	 * model and changes no data itself.
	 */
	public interface OnLongListener {
		public void delete(SceneModel model);

		public void onItemClick(SceneModel model);

	}

}
