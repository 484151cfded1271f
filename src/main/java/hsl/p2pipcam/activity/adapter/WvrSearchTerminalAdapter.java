/*
 * Binds each WvrSearchDeviceModel into a row that shows the alias and, when present, the IP
 * address; when type is 1 it also shows a checkbox image. Tapping the checkbox flips the model's
 * checked flag, but no more than four items in the whole list may be checked at once. The checked
 * state lives on the models themselves, so getView redraws the checkbox from isChecked every time
 * a row is bound. Row views are reused through a Holder kept in each view's tag.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hsl.p2pipcam.bean.WvrSearchDeviceModel;

import java.util.List;

import security.ipcam.R;

public class WvrSearchTerminalAdapter extends ArrayAdapter<WvrSearchDeviceModel>
{
	private LayoutInflater inflater;
	/**
	 * This is the same list handed to ArrayAdapter, so the four-item cap counts every item,
	 * including rows that are off screen.
	 */
	private List<WvrSearchDeviceModel> listData;
	private int type; //0：不带复选框，1：待复选框
	
	public WvrSearchTerminalAdapter(Context context, List<WvrSearchDeviceModel> objects,int type)
	{
		super(context, 0, objects);
		this.listData=objects;
		this.type=type;
		inflater=LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if(convertView==null)
		{
			convertView=inflater.inflate(R.layout.wvr_search_terminal_item, null);
			holder=new Holder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder=(Holder)convertView.getTag();
		}
		WvrSearchDeviceModel model=getItem(position);
		holder.nameItem.setText(model.getAlias());
		// A null or empty address hides the IP line. The other branch must set VISIBLE again,
		// because a reused view may have been hidden by an earlier row.
		if(TextUtils.isEmpty(model.getIpaddr()))
		{
			holder.ipItem.setVisibility(View.GONE);
		}
		else
		{
			holder.ipItem.setVisibility(View.VISIBLE);
			holder.ipItem.setText(model.getIpaddr());
		}
		if(type==1)
		{
			holder.checkItem.setVisibility(View.VISIBLE);
			if(model.isChecked())
			{
				holder.checkItem.setImageResource(R.drawable.checkbox_pressed);
			}
			else
			{
				holder.checkItem.setImageResource(R.drawable.checkbox_normal);
			}
		}
		else
		{
			holder.checkItem.setVisibility(View.GONE);
		}
		// A new listener is attached on every bind, so a reused view acts on its current model.
		// The listener is set even when type is 0, but onClick then does nothing.
		holder.checkItem.setOnClickListener(new OnCheckListener(model,holder));
		return convertView;
	}
	
	private class OnCheckListener implements View.OnClickListener
	{
		private WvrSearchDeviceModel model;
		private Holder holder;
		
		public OnCheckListener(WvrSearchDeviceModel model,Holder holder)
		{
			this.model=model;
			this.holder=holder;
		}

		@Override
		public void onClick(View arg0)
		{
			if(type==1)
			{
				if(!model.isChecked())
				{
					// Only checking is capped. For example, with four items already checked, count
					// reaches 4, the toast is shown and the model stays unchecked. Unchecking is
					// always allowed.
					int count=0;
					for(WvrSearchDeviceModel m:listData)
					{
						if(m.isChecked())
						{
							count++;
						}
					}
					if(count<4)
					{
						holder.checkItem.setImageResource(R.drawable.checkbox_pressed);
						model.setChecked(true);
					}
					else
					{
						Toast.makeText(getContext(), "已经选中4个设备", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					holder.checkItem.setImageResource(R.drawable.checkbox_normal);
					model.setChecked(false);
				}
			}
		}
		
	}
	
	private class Holder
	{
		public TextView nameItem;
		public TextView ipItem;
		public ImageView checkItem;
		
		public Holder(View view)
		{
			nameItem=(TextView)view.findViewById(R.id.name_item);
			ipItem=(TextView)view.findViewById(R.id.ip_item);
			checkItem=(ImageView)view.findViewById(R.id.check_item);
		}
	}
}
