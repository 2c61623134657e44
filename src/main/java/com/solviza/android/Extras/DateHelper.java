/*
 * Turns millisecond timestamps into short English labels: a clock time, a weekday or
 * month-and-day, or "Today"/"Tomorrow" when the timestamp falls on the current or next local
 * calendar day. Each method stands alone and builds fresh Calendar and SimpleDateFormat objects on
 * every call, so calls share no state. All methods but formatDayandDate first shift the input back
 * by the default zone's offset before formatting. The day tests compare "yyyyMMdd" strings in the
 * default zone. A null argument throws a NullPointerException when it is unboxed for
 * setTimeInMillis.
 */
package com.solviza.android.Extras;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateHelper {

	/**
	 * Builds "Today @ 3:40 PM", "Tomorrow @ 3:40 PM" or "Wednesday, Dec 16 @ 3:40 PM". The time
	 * piece carries its own leading space, so it is appended with no separator.
	 */
	public String formatWhen(Long date) {
		// Today OR Tommorow HH:MM  OR  Wensday,Dec 16 @ 3:40 PM

		Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		Date today = new Date(c.getTime().getTime());
		
		// Tomorrow is one calendar day after now on the same Calendar, so the key rolls over
		// months and years: Dec 31 becomes Jan 1 of the next year.
		c.add(Calendar.DATE, 1);
	    Date tomorrow = new Date(c.getTime().getTime());

	    // Built with no locale or zone, so it uses the device defaults; both sides of every
	    // comparison go through this one format, so their keys line up.
	    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
	    
	    
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		// Server times are the wall-clock time encoded as if it were UTC (PlanActivity sends them
		// so); subtracting the zone's offset gives the instant, which formats below as that time.
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		// With a zone at UTC+2, an input of 15:00 UTC becomes 13:00 UTC, which prints locally as
		// 3:00 PM.
		Date convertedDate = new Date(ltime);
		

		// Gives the full weekday and short month, e.g. "Wednesday, Dec"; the unpadded day of month
		// is formatted separately and joined after a space in the last branch.
		SimpleDateFormat dayAndMonthFormat = new SimpleDateFormat("EEEE, MMM",Locale.ENGLISH);
		String dayAndMonth = dayAndMonthFormat.format(convertedDate);
		
		SimpleDateFormat formatDayOfMonth  = new SimpleDateFormat("d",Locale.ENGLISH);
		String day = formatDayOfMonth.format(convertedDate);
		
		SimpleDateFormat timeFormat = new SimpleDateFormat(" @ h:mm a",Locale.ENGLISH);
		String time = timeFormat.format(convertedDate);
			
		String dayAndDate;
		
		// Days are compared as "yyyyMMdd" strings, so anything at any hour of the matching
		// calendar day counts; today and the shifted input are both instants, read in the local zone.
		if(dayKeyFormat.format(today).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Today" + time;
		}
		else if(dayKeyFormat.format(tomorrow).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Tomorrow" + time;
		}
		else
		{
			dayAndDate = dayAndMonth + " " + day + time;
		}
		
		return dayAndDate;
	}
	
	/**
	 * Returns only the clock time of the shifted input, e.g. "3:40 PM", so two days with the same
	 * wall time give the same text.
	 */
	public String formatPostRowTime(Long date) {
		// HH:MM  
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		Date convertedDate = new Date(ltime);
		

		SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a",Locale.ENGLISH);
		String time = timeFormat.format(convertedDate);
			
		
		
		return time;
	}
	
	/**
	 * Gives the full weekday, e.g. "Wednesday", or "Today"/"Tomorrow" when the local day matches.
	 * No date is added, so an input seven days away shows the same name as one on that weekday
	 * this week.
	 */
	public String formatPlanRowHeaderDay(Long date) {
		// MON / TUE  OR   TODAY  / TOMMOROW

		Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		Date today = new Date(c.getTime().getTime());
		
		c.add(Calendar.DATE, 1);
	    Date tomorrow = new Date(c.getTime().getTime());

	    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
	    
	    
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		Date convertedDate = new Date(ltime);
		

		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE",Locale.ENGLISH);
		String dayOfWeek = dayFormat.format(convertedDate);
		
		if(dayKeyFormat.format(today).equals(dayKeyFormat.format(convertedDate)))
		{
			dayOfWeek ="Today";
		}
		else if(dayKeyFormat.format(tomorrow).equals(dayKeyFormat.format(convertedDate)))
		{
			dayOfWeek = "Tomorrow";
		}
		
		return dayOfWeek;
	}
	
	/**
	 * Month and zero-padded day of the shifted input, e.g. "Nov 04"; no Today/Tomorrow check is
	 * made.
	 */
	public String formatPlanRowHeaderDate(Long date) {
		// Nov 04
		
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		Date convertedDate = new Date(ltime);
		
		SimpleDateFormat formatMonthAndDay  = new SimpleDateFormat("MMM dd",Locale.ENGLISH);
		String monthAndDay = formatMonthAndDay.format(convertedDate);
		
		return monthAndDay;
	}
	
	
	/**
	 * The only method that formats the instant unshifted: its callers pass a local instant, not a
	 * server time.
	 */
	public static String formatDayandDate(Long date) {
		// Today,Nov 4Wensday, Nov 5

		Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		Date today = new Date(c.getTime().getTime());
		
		c.add(Calendar.DATE, 1);
	    Date tomorrow = new Date(c.getTime().getTime());

	    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
	    
	    
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Date convertedDate = new Date(cal.getTimeInMillis());
		

		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE",Locale.ENGLISH);
		String dayOfWeek = dayFormat.format(convertedDate);
		
		SimpleDateFormat formatMonthAndDay  = new SimpleDateFormat("MMM dd",Locale.ENGLISH);
		String monthAndDay = formatMonthAndDay.format(convertedDate);	
			
		// Gives "Today, Nov 04", "Tomorrow, Nov 05" or "Wednesday, Nov 06": the padded date is
		// kept in every branch.
		String dayAndDate;
		
		if(dayKeyFormat.format(today).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Today, " + monthAndDay;
		}
		else if(dayKeyFormat.format(tomorrow).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Tomorrow, " + monthAndDay;
		}
		else
		{
			dayAndDate = dayOfWeek + ", " + monthAndDay;
		}
		
		return dayAndDate;
	}
	
	
	/**
	 * Like formatWhen but with the abbreviated weekday and the padded day, e.g. "Wed, Nov 05 @
	 * 9:02 PM". The Today and Tomorrow forms keep the date here.
	 */
	public String formatPlansDayAndDate(Long date) {
		// Today, Nov 04 @ 8:02 PM  OR  Wed, Nov 05 @ 9:02 PM

		Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		Date today = new Date(c.getTime().getTime());
		
		c.add(Calendar.DATE, 1);
	    Date tomorrow = new Date(c.getTime().getTime());

	    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
	    
	    
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		Date convertedDate = new Date(ltime);
		

		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE",Locale.ENGLISH);
		String dayOfWeek = dayFormat.format(convertedDate);
		
		SimpleDateFormat formatMonthAndDay  = new SimpleDateFormat("MMM dd",Locale.ENGLISH);
		String monthAndDay = formatMonthAndDay.format(convertedDate);
		
		SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a",Locale.ENGLISH);
		String time = timeFormat.format(convertedDate);
			
		String dayAndDate;
		
		if(dayKeyFormat.format(today).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Today, " + monthAndDay + " @ " + time;
		}
		else if(dayKeyFormat.format(tomorrow).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Tomorrow, " + monthAndDay + " @ " + time;
		}
		else
		{
			dayAndDate = dayOfWeek + ", " + monthAndDay + " @ " + time;
		}
		
		return dayAndDate;
	}
	
	/**
	 * Static overload that drops the date for today and tomorrow, and drops " @ time" when hasTime
	 * is false, e.g. "Today" or "Wed, Nov 05".
	 */
	public static String formatPlansDayAndDate(Long date, boolean hasTime) {
		// Today @ 8:02 PM  OR  Wed, Nov 05 @ 9:02 PM

		Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		Date today = new Date(c.getTime().getTime());
		
		c.add(Calendar.DATE, 1);
	    Date tomorrow = new Date(c.getTime().getTime());

	    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
	    
	    
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		Date convertedDate = new Date(ltime);
		

		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE",Locale.ENGLISH);
		String dayOfWeek = dayFormat.format(convertedDate);
		
		SimpleDateFormat formatMonthAndDay  = new SimpleDateFormat("MMM dd",Locale.ENGLISH);
		String monthAndDay = formatMonthAndDay.format(convertedDate);
		
		SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a",Locale.ENGLISH);
		String time = timeFormat.format(convertedDate);
			
		String dayAndDate;
		
		if(dayKeyFormat.format(today).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Today" + (hasTime ? " @ " + time : "");
		}
		else if(dayKeyFormat.format(tomorrow).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Tomorrow" + (hasTime ? " @ " + time : "");
		}
		else
		{
			dayAndDate = dayOfWeek + ", " + monthAndDay + (hasTime ? " @ " + time : "");
		}
		
		return dayAndDate;
	}
	
	/**
	 * Same as the hasTime overload of formatPlansDayAndDate, except that tomorrow is labelled
	 * "Tmrw".
	 */
	public static String formatPlansShortDayAndDate(Long date, boolean hasTime) {
		// Today @ 8:02 PM  OR  Tmrw @ 8:02 PM  OR  Wed, Nov 05 @ 9:02 PM

		Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		Date today = new Date(c.getTime().getTime());
		
		c.add(Calendar.DATE, 1);
	    Date tomorrow = new Date(c.getTime().getTime());

	    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
	    
	    
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		Date convertedDate = new Date(ltime);
		

		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE",Locale.ENGLISH);
		String dayOfWeek = dayFormat.format(convertedDate);
		
		SimpleDateFormat formatMonthAndDay  = new SimpleDateFormat("MMM dd",Locale.ENGLISH);
		String monthAndDay = formatMonthAndDay.format(convertedDate);
		
		SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a",Locale.ENGLISH);
		String time = timeFormat.format(convertedDate);
			
		String dayAndDate;
		
		if(dayKeyFormat.format(today).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Today" + (hasTime ? " @ " + time : "");
		}
		else if(dayKeyFormat.format(tomorrow).equals(dayKeyFormat.format(convertedDate)))
		{
			dayAndDate = "Tmrw" + (hasTime ? " @ " + time : "");
		}
		else
		{
			dayAndDate = dayOfWeek + ", " + monthAndDay + (hasTime ? " @ " + time : "");
		}
		
		return dayAndDate;
	}


	/**
	 * Splits the label in two: index 0 is the day word and index 1 the rest. Today at 3:40 PM
	 * gives {"Today", "@ 3:40 PM"}; another day gives {"Wednesday,", "Dec 16 @ 3:40 PM"}.
	 */
	public static String[] formatWhenDetailSection(Long date) {
		// Today OR Tommorow HH:MM  OR  Wensday,Dec 16 @ 3:40 PM

		Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		Date today = new Date(c.getTime().getTime());
		
		c.add(Calendar.DATE, 1);
	    Date tomorrow = new Date(c.getTime().getTime());

	    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
	    
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		Date convertedDate = new Date(ltime);
		

		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE",Locale.ENGLISH);
		String dayOfWeek = dayFormat.format(convertedDate);
		
		SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMM",Locale.ENGLISH);
		String nameOfMonth = monthNameFormat.format(convertedDate);
		
		SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("d",Locale.ENGLISH);
		String day = dayOfMonthFormat.format(convertedDate);
			
		// This pattern has no leading space, because the time either stands alone at index 1 or
		// follows an explicit space.
		SimpleDateFormat timeFormat = new SimpleDateFormat("@ h:mm a",Locale.ENGLISH);
		String time = timeFormat.format(convertedDate);
			
		String[] dayDate = new String[2];
		
		if(dayKeyFormat.format(today).equals(dayKeyFormat.format(convertedDate)))
		{
			dayDate[0] = "Today" ;
			dayDate[1] = time;
		}
		else if(dayKeyFormat.format(tomorrow).equals(dayKeyFormat.format(convertedDate)))
		{
			dayDate[0] = "Tomorrow";
			dayDate[1] = time;
		}
		else
		{
			dayDate[0] = dayOfWeek + ",";
			dayDate[1] = nameOfMonth + " " +  day + " " + time;
		}
		
		return dayDate;
	}
	
	
	/**
	 * With hasTime false the time is dropped, giving {"Today", ""} or {"Wednesday,", "Dec 16"}.
	 * Index 1 is then an empty string, not null.
	 */
	public static String[] formatWhenDetailSection(Long date,boolean hasTime) {
		// Today OR Tommorow HH:MM  OR  Wensday,Dec 16 @ 3:40 PM

		Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		Date today = new Date(c.getTime().getTime());
		
		c.add(Calendar.DATE, 1);
	    Date tomorrow = new Date(c.getTime().getTime());

	    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
	    
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		Date convertedDate = new Date(ltime);
		

		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE",Locale.ENGLISH);
		String dayOfWeek = dayFormat.format(convertedDate);
		
		SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMM",Locale.ENGLISH);
		String nameOfMonth = monthNameFormat.format(convertedDate);
		
		SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("d",Locale.ENGLISH);
		String day = dayOfMonthFormat.format(convertedDate);
			
		SimpleDateFormat timeFormat = new SimpleDateFormat("@ h:mm a",Locale.ENGLISH);
		String time = timeFormat.format(convertedDate);
			
		String[] dayDate = new String[2];
		
		if(dayKeyFormat.format(today).equals(dayKeyFormat.format(convertedDate)))
		{
			dayDate[0] = "Today" ;
			dayDate[1] = hasTime ? time : "";
		}
		else if(dayKeyFormat.format(tomorrow).equals(dayKeyFormat.format(convertedDate)))
		{
			dayDate[0] = "Tomorrow";
			dayDate[1] = hasTime ?time : "";
		}
		else
		{
			dayDate[0] = dayOfWeek + ",";
			dayDate[1] = nameOfMonth + " " +  day + (hasTime ? " " + time : "");
		}
		
		return dayDate;
	}
	
	
	/**
	 * Turns the age of a timestamp into a relative label: "just now" under a minute, "N min" under
	 * an hour, "N hr" under a day, and otherwise month and day such as "Nov 4".
	 */
	public String formatChatTime(Long date)
	{
		Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		// Now is shifted by the zone offset too, so the gap computed below is (now − input) −
		// (offset now − offset at input). When both instants have the same offset, that is simply
		// now minus the raw input.
		Date today = new Date(c.getTimeInMillis() - TimeZone.getDefault().getOffset(c.getTimeInMillis()));
		
		c.add(Calendar.DATE, 1);
	    Date tomorrow = new Date(c.getTime().getTime());

	    SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
	    
	    Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTimeInMillis(date);
		Long ltime =cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		Date convertedDate = new Date(ltime);
		
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE",Locale.ENGLISH);
		String dayOfWeek = dayFormat.format(convertedDate);
		
		SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMM",Locale.ENGLISH);
		String nameOfMonth = monthNameFormat.format(convertedDate);
		
		SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("d",Locale.ENGLISH);
		String day = dayOfMonthFormat.format(convertedDate);
			
		SimpleDateFormat timeFormat = new SimpleDateFormat(" @ h:mm a",Locale.ENGLISH);
		String time = timeFormat.format(convertedDate);
		
		// toMillis on the millisecond unit returns the value unchanged; the result is positive for
		// inputs in the past.
		long timeDifferenceinMilliseconds=  TimeUnit.MILLISECONDS.toMillis(today.getTime() - convertedDate.getTime());
		
		long seconds = (timeDifferenceinMilliseconds/1000) % 60 ;
		// Each unit is a whole, truncated count taken from the total. For example, 119 minutes
		// gives minutes 119 and hours 1, so the label is "1 hr".
		long minutes = ((timeDifferenceinMilliseconds/1000)/ 60);
		long hours   = ((timeDifferenceinMilliseconds/1000) / 3600);
		long days =(timeDifferenceinMilliseconds/1000) / 86400;
		long weeks =(timeDifferenceinMilliseconds/1000) / 604800;
		
		//if less that a minute return just now
		if(minutes < 1)
		{
			// A future input gives a count of zero or below, so it also lands here as "just now".
			return "just now";
		}
		else if(minutes >= 1 && minutes < 60) //age in minutes
		{
			return String.valueOf(minutes) + " min";
		}
		else if(hours < 24)
		{
			// Reached from 60 minutes up to just under 86,400 seconds: 23 h 59 min still shows "23
			// hr".
			return String.valueOf(hours) + " hr" ;
		}
		else
		{
			// Older items show the month and unpadded day of the shifted input with no year, e.g.
			// "Nov 4".
			return nameOfMonth + " " + day;
		}
		
	}
	
}
