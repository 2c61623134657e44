package com.solviza.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solviza.android.Extras.DateHelper;

import java.text.DateFormat;
import java.util.Calendar;

import widget.picker.DateTimePicker;

/**
 * Dialog that combines date and time selection in one DateTimePicker and reports them through two
 * separate callbacks when Set is pressed.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DateTimePicker.OnTimeChangedListener,
DateTimePicker.OnDateChangedListener {

	private final DateTimePicker mDateTimePicker;
	private final OnTimeSetListener mTimeCallback;
	private final OnDateSetListener mDateCallback;
	TextView mTitle;
	int mInitialHourOfDay;
	int mInitialMinute;
	boolean mIs24HourView;

	int mInitialMonthOfYear;
	int mInitialYear;
	int mInitialDayOfMonth;

	private final java.text.DateFormat mDateFormat;

	// Just so we don't have to instantiate one each time in updateTitle.
	private final Calendar mCalendar;

	private static final String HOUR = "hour";
	private static final String MINUTE = "minute";
	private static final String IS_24_HOUR = "is24hour";

	private static final String MONTH = "month";
	private static final String DAY = "day";
	private static final String YEAR = "year";

	/**
	 * The callback interface used to indicate the user is done filling in
	 * the time (they clicked on the 'Set' button).
	 */
	public interface OnTimeSetListener {

		/**
		 * @param view The view associated with this listener.
		 * @param hourOfDay The hour that was set.
		 * @param minute The minute that was set.
		 */
		void onTimeSet(DateTimePicker view, int hourOfDay, int minute);
	}


	/**
	 * @param context Parent.
	 * @param timeCallBack How parent is notified of the time.
	 * @param dateCallback How parent is notified of the date.
	 * @param hourOfDay The initial hour.
	 * @param minute The initial minute.
	 * @param is24HourView Whether this is a 24 hour view, or AM/PM.
	 * @param monthOfYear The initial month.
	 * @param year The initial year.
	 * @param dayOfMonth The initial day of the month.
	 */
	public DateTimePickerDialog(Context context, 
			OnTimeSetListener timeCallBack, 
			OnDateSetListener dateCallback,
			int hourOfDay, int minute, 
			boolean is24HourView, 
			int monthOfYear,
			int year,
			int dayOfMonth
			) {
		super(context);
		mTimeCallback = timeCallBack;
		mDateCallback = dateCallback;
		mInitialHourOfDay = hourOfDay;
		mInitialMinute = minute;
		mIs24HourView = is24HourView;

		mInitialMonthOfYear = monthOfYear;
		mInitialYear = year;
		mInitialDayOfMonth = dayOfMonth;

		// This is a time-only format; the date part of the title comes from DateHelper.
		mDateFormat = android.text.format.DateFormat.getTimeFormat(context);
		mCalendar = Calendar.getInstance();

		setButton(BUTTON_POSITIVE, context.getText(R.string.date_time_set), this);
		// A null listener means Cancel just closes the dialog and neither callback runs.
		setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
		setIcon(R.drawable.ic_dialog_time);
		View view = getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
		mTitle = (TextView)view.findViewById(R.id.alertTitle);

		setCustomTitle(view);
		// The title is set before the picker exists, using the initial time and today's date from
		// mCalendar.
		updateTitle(mInitialHourOfDay, mInitialMinute);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.date_time_picker_dialog, null);
		setView(view);
		mDateTimePicker = (DateTimePicker) view.findViewById(R.id.dateTimePicker);

		// initialize state
		mDateTimePicker.setCurrentHour(mInitialHourOfDay);
		mDateTimePicker.setCurrentMinute(mInitialMinute);
		mDateTimePicker.setIs24HourView(mIs24HourView);
		// The listeners are attached before the date setters run, so those setters may already
		// call back into updateTitle.
		mDateTimePicker.setOnTimeChangedListener(this);

		mDateTimePicker.setOnDateChangedListener(this);

		mDateTimePicker.setCurrentMonth(mInitialMonthOfYear);
		mDateTimePicker.setCurrentYear(mInitialYear);
		mDateTimePicker.setCurrentDay(mInitialDayOfMonth);
	}

	/** 
	 * The callback interface used to indicate the user is done filling in
	 * the date (they clicked on the 'Set' button).
	 */
	public interface OnDateSetListener {

		/**
		 * @param view The view associated with this listener.
		 * @param year The year that was set.
		 * @param monthOfYear The month that was set.
		 * @param dayOfMonth The day of the month that was set.
		 */
		void onDateSet(DateTimePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Both callbacks are required; if either one is null, pressing Set reports nothing.
		if (mTimeCallback != null && mDateCallback != null) {
			// Clearing focus first lets a value being typed into the picker be committed before it
			// is read.
			mDateTimePicker.clearFocus();

			mTimeCallback.onTimeSet(mDateTimePicker, mDateTimePicker.getCurrentHour(),
					mDateTimePicker.getCurrentMinute());

			mDateCallback.onDateSet(mDateTimePicker, mDateTimePicker.getYear(),
					mDateTimePicker.getMonth(), mDateTimePicker.getDayOfMonth());

		}
	}

	private void updateTitle(Calendar date) {

		// Only the date fields are replaced; the hour and minute from the last time change stay in
		// mCalendar, so the title shows both.
		mCalendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
		mCalendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
		mCalendar.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));

		String dateDisplay = DateHelper.formatDayandDate(mCalendar.getTimeInMillis());
		mTitle.setText(dateDisplay + " " + mDateFormat.format( mCalendar.getTime( )));

	}

	public void updateTime(int hourOfDay, int minuteOfHour)
	{
		mDateTimePicker.setCurrentHour(hourOfDay);
		mDateTimePicker.setCurrentMinute(minuteOfHour);
	}

	private void updateTitle(int hour, int minute) {

		// Only the time fields are replaced, so the last chosen date stays in the title.
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, minute);
		String dateDisplay = DateHelper.formatDayandDate(mCalendar.getTimeInMillis());
		mTitle.setText(dateDisplay + " " + mDateFormat.format( mCalendar.getTime( )));

	}

	/**
	 * Only the time and the 24-hour flag are saved, so the selected date reverts after the
	 * instance is recreated.
	 */
	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt(HOUR, mDateTimePicker.getCurrentHour());
		state.putInt(MINUTE, mDateTimePicker.getCurrentMinute());
		state.putBoolean(IS_24_HOUR, mDateTimePicker.is24HourView());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int hour = savedInstanceState.getInt(HOUR);
		int minute = savedInstanceState.getInt(MINUTE);
		mDateTimePicker.setCurrentHour(hour);
		mDateTimePicker.setCurrentMinute(minute);
		mDateTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
		// The date listener is not re-attached here; it remains set from the constructor.
		mDateTimePicker.setOnTimeChangedListener(this);
		updateTitle(hour, minute);
	}

	@Override
	public void onTimeChanged(DateTimePicker view, int hourOfDay, int minute) {
		updateTitle(hourOfDay, minute);
	}

	@Override
	public void onDateChanged(DateTimePicker view, Calendar date) {
		updateTitle(date);
	}

	public void setDate(int hourOfDay, int minute, boolean is24HourView, int monthOfYear,
			int dayOfMonth) {
		mDateTimePicker.setCurrentHour(hourOfDay);
		mDateTimePicker.setCurrentMinute(minute);
		// The day is set before the month, so a day that is invalid for the old month may be
		// adjusted by the picker. The year is left unchanged.
		mDateTimePicker.setCurrentDay(dayOfMonth);
		mDateTimePicker.setCurrentMonth(monthOfYear);
		mDateTimePicker.setIs24HourView(is24HourView);
	}
}
