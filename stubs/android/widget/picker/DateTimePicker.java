// Stand-in for the widget.picker.DateTimePicker widget (not served): one view that picks a date and a time, made of the platform
// DatePicker and TimePicker; months are 0-based as in Calendar.
package widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateTimePicker extends LinearLayout {

	/** Called when the user (or a setter) changes the time. */
	public interface OnTimeChangedListener {
		void onTimeChanged(DateTimePicker view, int hourOfDay, int minute);
	}

	/** Called when the user (or a setter) changes the date; the calendar holds the new date. */
	public interface OnDateChangedListener {
		void onDateChanged(DateTimePicker view, Calendar date);
	}

	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;
	private final Calendar mDate = Calendar.getInstance();
	private OnTimeChangedListener mOnTimeChangedListener;
	private OnDateChangedListener mOnDateChangedListener;
	// True while a setter moves the platform pickers, so their own callbacks are not reported twice.
	private boolean mSetting;

	public DateTimePicker(Context context) {
		this(context, null);
	}

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		mDatePicker = new DatePicker(context);
		mDatePicker.setCalendarViewShown(false);
		mDatePicker.init(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						if (!mSetting) {
							mDate.set(year, monthOfYear, dayOfMonth);
							notifyDateChanged();
						}
					}
				});
		addView(mDatePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mTimePicker = new TimePicker(context);
		mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (!mSetting) {
					notifyTimeChanged();
				}
			}
		});
		addView(mTimePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		mOnTimeChangedListener = listener;
	}

	public void setOnDateChangedListener(OnDateChangedListener listener) {
		mOnDateChangedListener = listener;
	}

	public void setIs24HourView(boolean is24HourView) {
		mSetting = true;
		mTimePicker.setIs24HourView(is24HourView);
		mSetting = false;
	}

	public boolean is24HourView() {
		return mTimePicker.is24HourView();
	}

	/** Hour of day, 0-23. */
	public void setCurrentHour(int hourOfDay) {
		mSetting = true;
		mTimePicker.setHour(hourOfDay);
		mSetting = false;
		notifyTimeChanged();
	}

	public void setCurrentMinute(int minute) {
		mSetting = true;
		mTimePicker.setMinute(minute);
		mSetting = false;
		notifyTimeChanged();
	}

	/** Hour of day, 0-23. */
	public int getCurrentHour() {
		return mTimePicker.getHour();
	}

	public int getCurrentMinute() {
		return mTimePicker.getMinute();
	}

	/** Month 0-11, as Calendar.MONTH; the day is kept, or cut to the last day of the new month. */
	public void setCurrentMonth(int month) {
		setDate(mDate.get(Calendar.YEAR), month, mDate.get(Calendar.DAY_OF_MONTH));
	}

	/** The day is kept, or cut to the last day of the month in the new year. */
	public void setCurrentYear(int year) {
		setDate(year, mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
	}

	/** Day of the month; a day past the end of the current month is cut to its last day. */
	public void setCurrentDay(int dayOfMonth) {
		setDate(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), dayOfMonth);
	}

	public int getYear() {
		return mDate.get(Calendar.YEAR);
	}

	/** Month 0-11, as Calendar.MONTH. */
	public int getMonth() {
		return mDate.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return mDate.get(Calendar.DAY_OF_MONTH);
	}

	private void setDate(int year, int month, int dayOfMonth) {
		mDate.set(Calendar.DAY_OF_MONTH, 1);
		mDate.set(Calendar.YEAR, year);
		mDate.set(Calendar.MONTH, month);
		int lastDay = mDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		mDate.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(dayOfMonth, lastDay)));
		mSetting = true;
		mDatePicker.updateDate(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
		mSetting = false;
		notifyDateChanged();
	}

	private void notifyDateChanged() {
		if (mOnDateChangedListener != null) {
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(mDate.getTimeInMillis());
			mOnDateChangedListener.onDateChanged(this, date);
		}
	}

	private void notifyTimeChanged() {
		if (mOnTimeChangedListener != null) {
			mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
		}
	}
}
