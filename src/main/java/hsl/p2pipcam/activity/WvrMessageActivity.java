/*
 * Lets the user pick a year, month, day and hour on four wheel pickers and then opens
 * WvrRecordActivity for that one hour of the chosen device. initStartTimeWheelView seeds the
 * wheels from the current time and wires change and scroll listeners that resize the day wheel to
 * the chosen month and copy the wheel positions into the year, month, day and hour fields through
 * changeStartTime. onClick turns those fields into a start and end time in seconds and passes them
 * with the device id. onCreate closes the screen when the device or its model cannot be found.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hsl.p2pipcam.component.wheelview.NumericWheelAdapter;
import hsl.p2pipcam.component.wheelview.OnWheelChangedListener;
import hsl.p2pipcam.component.wheelview.OnWheelScrollListener;
import hsl.p2pipcam.component.wheelview.WheelView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import security.ipcam.R;

public class WvrMessageActivity extends BaseActivity implements View.OnClickListener  {
	/**
	 * Year wheel index 0 is this year, so index = year - START_YEAR; for example 2024 sits at
	 * index 54.
	 */
	private static int START_YEAR = 1970;
	private static int END_YEAR = 3000;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Device device;
	private DeviceManager deviceManager;
	private Button searchBtn;

	private Calendar startCalendar = Calendar.getInstance();
	private WheelView yearItem;
	private WheelView mounthItem;
	private WheelView dayItem;
	private WheelView hourItem;
	/**
	 * These fields hold the selection last read from the wheels: month is 0-based as Calendar uses
	 * it, day is 1-based.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	/**
	 * Month numbers are kept as strings because the checks below test String.valueOf(month + 1)
	 * against these lists; February is in neither list and falls through to the leap-year test.
	 */
	private String[] months_big = {"1","3","5","7","8","10","12"};
	private String[] months_little = {"4","6","9","11"};
	private final List<String> list_big = Arrays.asList(months_big);
	private final List<String> list_little = Arrays.asList(months_little);
	/**
	 * True while any wheel is being dragged, so the change listeners skip changeStartTime until
	 * onScrollingFinished reads every wheel once.
	 */
	private boolean timeScrolled = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_message_screen);
		initView();

		String did = this.getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(this.getApplicationContext());
		device = deviceManager.getDevice(did);
		// onClick dereferences device.getDeviceModel(), so the screen closes here rather than
		// showing pickers for an unknown device.
		if (device == null)
		{
			this.finish();
			return;
		}
		if (device.getDeviceModel() == null)
		{
			this.finish();
		}
	}
	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.main_pic));
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		initStartTimeWheelView();
		searchBtn = (Button) this.findViewById(R.id.search_item);
		searchBtn.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View view) {
		int vId = view.getId();
		switch(vId)
		{
		case R.id.search_item :
			
			Intent intent= new Intent(WvrMessageActivity.this, WvrRecordActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			
			Calendar sCalendar = Calendar.getInstance();
			Calendar endCalendar = Calendar.getInstance();
			// Example: hour 14 gives a start of 14:00:00 and an end of 14:59:59 on the chosen day,
			// 3599 seconds apart; the millisecond part left over from getInstance is dropped by
			// the division below.
			sCalendar.set(year, month, day,hour,0,0);
			endCalendar.set(year, month, day,hour,59,59);
			// WvrRecordActivity receives the range as whole seconds since the epoch.
			long startTime = sCalendar.getTimeInMillis()/1000;
			long endTime = endCalendar.getTimeInMillis()/1000;
			
			intent.putExtra("starttime", startTime);
			intent.putExtra("endtime", endTime);
			startActivity(intent);
			break;
		}
	}
	private void initStartTimeWheelView() {
		// The wheels start at the current date and hour, and these fields match them until a wheel
		// changes.
		year = startCalendar.get(Calendar.YEAR);
		month = startCalendar.get(Calendar.MONTH);
		day = startCalendar.get(Calendar.DAY_OF_MONTH);
		hour = startCalendar.get(Calendar.HOUR_OF_DAY);
		
		yearItem = (WheelView) this.findViewById(R.id.year_item);
		yearItem.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		yearItem.setCyclic(true);
		// The month wheel shows 1 to 12 but its index is 0 to 11, which matches Calendar.MONTH
		// directly.
		yearItem.setCurrentItem(year - START_YEAR);
		yearItem.setLabel(getResources().getString(R.string.wvr_year_lable));

		mounthItem = (WheelView) this.findViewById(R.id.mounth_item);
		mounthItem.setAdapter(new NumericWheelAdapter(1, 12));
		mounthItem.setCyclic(true);
		mounthItem.setCurrentItem(month);
		mounthItem.setLabel(getResources().getString(R.string.wvr_month_lable));

		dayItem = (WheelView) this.findViewById(R.id.day_item);
		// Day count depends on the month: for example month index 3 gives "4", found in
		// months_little, so the wheel shows 1 to 30.
		if (list_big.contains(String.valueOf(month+1))) {
			dayItem.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(month+1))) {
			dayItem.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// Gregorian leap rule: 2024 and 2000 give 29 days, 1900 gives 28.
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
				dayItem.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				dayItem.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		dayItem.setCyclic(true);
		// The day wheel's index is day - 1 because its values start at 1.
		dayItem.setCurrentItem(day - 1);
		dayItem.setLabel(getResources().getString(R.string.wvr_day_lable));
		
		OnWheelChangedListener yearWheelListener = new OnWheelChangedListener() {

			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The year only matters for February, but the day adapter is rebuilt for every
				// month; the month is read from the month wheel's current index.
				int year_num = newValue + START_YEAR;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(mounthItem
						.getCurrentItem() + 1))) {
					dayItem.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(mounthItem
						.getCurrentItem() + 1))) {
					dayItem.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((year_num % 4 == 0 && year_num % 100 != 0)
							|| year_num % 400 == 0){
						dayItem.setAdapter(new NumericWheelAdapter(1, 29));
					}
					else{
						dayItem.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
				// A change that comes without a drag, such as a fling ending or a programmatic
				// move, updates the fields right away.
				if (!timeScrolled) {
					changeStartTime();
				}
			}
		};

		OnWheelChangedListener monthWheelListener = new OnWheelChangedListener() {

			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num))) {
					dayItem.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					dayItem.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((yearItem.getCurrentItem() + START_YEAR) % 4 == 0 && (yearItem
							.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (yearItem.getCurrentItem() + START_YEAR) % 400 == 0){
						dayItem.setAdapter(new NumericWheelAdapter(1, 29));
					}
					else{
						dayItem.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
				if (!timeScrolled) {
					changeStartTime();
				}
			}
		};



		// Used by the day wheel only; its change does not affect any other wheel, so it just
		// refreshes the fields.
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {

			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!timeScrolled) {
					changeStartTime();
				}
			}
		};
		yearItem.addChangingListener(yearWheelListener);
		mounthItem.addChangingListener(monthWheelListener);
		dayItem.addChangingListener(wheelListener);

		// Shared by all four wheels, so finishing a drag on any of them re-reads all four.
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
				changeStartTime();
			}
		};

		// The hour wheel gets no change listener, so hour is updated only when a scroll on some
		// wheel finishes.
		hourItem = (WheelView) this.findViewById(R.id.hour_item);
		hourItem.setAdapter(new NumericWheelAdapter(0, 23));
		hourItem.setCyclic(true);
		hourItem.setLabel(getResources().getString(R.string.wvr_hour_lable));
		hourItem.setCurrentItem(hour);

		yearItem.addScrollingListener(scrollListener);
		mounthItem.addScrollingListener(scrollListener);
		dayItem.addScrollingListener(scrollListener);
		hourItem.addScrollingListener(scrollListener);
	}
	private void changeStartTime() {
		// Each wheel index is converted back to a value: year by adding START_YEAR, day by adding
		// 1, while month and hour keep the index as is.
		year = yearItem.getCurrentItem() + START_YEAR;
		month = mounthItem.getCurrentItem();
		day = dayItem.getCurrentItem() + 1;
		hour = hourItem.getCurrentItem();
	}
}
