/*
 * Turns Wi-Fi scan results into list rows. Each recycled row reuses its view holder, so
 * findViewById runs once per inflated row. The security column looks up a name by number, and the
 * signal column shows the dbm0 text followed by a percent sign.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hsl.p2pipcam.bean.WifiModel;

import java.util.List;

import security.ipcam.R;

/**
 * Rows of the Wi-Fi networks a scan found: name, security and signal strength in percent.
 */
public class WifiAdapter extends ArrayAdapter<WifiModel> {
	/**
	 * Indexed by the security value: 0 open, 1 WEP, 2 WPA_PSK AES, 3 WPA_PSK TKIP, 4 WPA2_PSK AES,
	 * 5 WPA2_PSK TKIP.
	 */
	private static final String[] SECURITY_NAMES = { null, "WEP", "WPA_PSK(AES)", "WPA_PSK(TKIP)",
			"WPA2_PSK(AES)", "WPA2_PSK(TKIP)" };
	private LayoutInflater inflater;

	public WifiAdapter(Context context, List<WifiModel> objects) {
		// The base class never inflates resource id 0, because getView builds rows from
		// wifi_list_item itself.
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WifiHolder holder;
		// A null convertView means there is no row to recycle: inflate one and attach its holder
		// as the tag that later calls read back.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wifi_list_item, null);
			holder = new WifiHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (WifiHolder) convertView.getTag();
		}
		WifiModel model = getItem(position);
		holder.ssidItem.setText(model.getSsid());
		int security = model.getSecurity();
		// Index 0 and anything outside 1 to 5 fall to the no-security text, so the null first
		// entry is never shown; security 4 shows WPA2_PSK(AES).
		if (security > 0 && security < SECURITY_NAMES.length) {
			holder.safeItem.setText(SECURITY_NAMES[security]);
		} else {
			holder.safeItem.setText(R.string.wifi_no_safe);
		}
		// dbm0 is text, so "72" shows as 72%.
		holder.signalItem.setText(model.getDbm0() + "%");
		return convertView;
	}

	private class WifiHolder {
		public TextView ssidItem;
		public TextView safeItem;
		public TextView signalItem;

		public WifiHolder(View rowView) {
			ssidItem = (TextView) rowView.findViewById(R.id.wifi_ssid);
			safeItem = (TextView) rowView.findViewById(R.id.wifi_safe);
			signalItem = (TextView) rowView.findViewById(R.id.wifi_signal_strong);
		}
	}
}
