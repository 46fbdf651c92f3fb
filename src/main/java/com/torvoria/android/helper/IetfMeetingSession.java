/*
 * Holds one meeting session's name, room and link, with its date and time as raw text, and turns
 * the date and time into start and end calendars in a given time zone. isHappening then compares
 * the current moment with that window. Until setDateTime has parsed a full date, both calendars
 * stay null and isHappening reports 1.
 */
package com.torvoria.android.helper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class IetfMeetingSession {
	private String session = null;
	private String date = null;
	private String time = null;
	private String room = null;
	private String link = null;

	private Calendar startTime = null;
	private Calendar endTime = null;
	
	public String getSession() {
		return session;
	}
	
	public void setSession(String session) {
		this.session = session;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getTime() {
		return time;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	/**
	 * Expects date as three or more ', '-separated parts: the second is '<month name> <day>' and
	 * the third is the year. Time must be four digits, one separator character and four more
	 * digits. For example, time '0930-1100' gives a 9:30 start and an 11:00 end on the same day.
	 */
	public void setDateTime(String date, String time, TimeZone timezone) {
		this.date = date;
		this.time = time;
		
		int day = 0;
		int month = 0;
		int year = 0;
		if(date != null && date.contains(", ")) {
			String[] parts = date.split(", ");
			if(parts.length >= 3) {  
				try {
					year = Integer.parseInt(parts[2]);
					
					// If the second part has no space the method returns here, with the raw
					// strings updated but any earlier calendars unchanged.
					parts = parts[1].split(" ");
					if(parts.length < 2) {
						return;
					}
					
					day = Integer.parseInt(parts[1]);
					
					// The name is matched case-insensitively against full English month names; an
					// unknown name leaves month at 0, which is Calendar.JANUARY.
					String monthName = parts[0].toLowerCase();
					if(monthName.equals("january")) {
						month = Calendar.JANUARY;
					} else if(monthName.equals("february")) {
						month = Calendar.FEBRUARY;
					} else if(monthName.equals("march")) {
						month = Calendar.MARCH;
					} else if(monthName.equals("april")) {
						month = Calendar.APRIL;
					} else if(monthName.equals("may")) {
						month = Calendar.MAY;
					} else if(monthName.equals("june")) {
						month = Calendar.JUNE;
					} else if(monthName.equals("july")) {
						month = Calendar.JULY;
					} else if(monthName.equals("august")) {
						month = Calendar.AUGUST;
					} else if(monthName.equals("september")) {
						month = Calendar.SEPTEMBER;
					} else if(monthName.equals("october")) {
						month = Calendar.OCTOBER;
					} else if(monthName.equals("november")) {
						month = Calendar.NOVEMBER;
					} else if(monthName.equals("december")) {
						month = Calendar.DECEMBER;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				Logger.getInstance().println("IETF", "day=" + day + ", month=" + month + ", year = " + year);
				
				int hourS = Integer.parseInt(time.substring(0, 2));
				int minS = Integer.parseInt(time.substring(2, 4));
				int hourE = Integer.parseInt(time.substring(5, 7));
				int minE = Integer.parseInt(time.substring(7, 9));
				
				// Each calendar starts at the current moment in the given zone, so fields not set
				// here, such as milliseconds, keep their current values.
				startTime = new GregorianCalendar(timezone);
				startTime.set(Calendar.DAY_OF_MONTH, day);
				startTime.set(Calendar.MONTH, month);
				startTime.set(Calendar.YEAR, year);
				startTime.set(Calendar.HOUR_OF_DAY, hourS);
				startTime.set(Calendar.MINUTE, minS);
				startTime.set(Calendar.SECOND, 0);
				
				endTime = new GregorianCalendar(timezone);
				endTime.set(Calendar.DAY_OF_MONTH, day);
				endTime.set(Calendar.MONTH, month);
				endTime.set(Calendar.YEAR, year);
				endTime.set(Calendar.HOUR_OF_DAY, hourE);
				endTime.set(Calendar.MINUTE, minE);
				endTime.set(Calendar.SECOND, 0);
			}
		}
	}
	
	/**
	 * Returns -1 before the start, 0 from the start to the end inclusive, and 1 after the end or
	 * when no window was parsed. Calendar.compareTo compares instants, so the local zone of 'here'
	 * need not match the session's zone.
	 */
	public int isHappening() {
		if(endTime != null && startTime != null) {
			Calendar here = Calendar.getInstance(); // Always in local TimeZone
			if(here.compareTo(startTime) < 0) {
				return -1;
			} else if(here.compareTo(endTime) <= 0) {
				return 0;
			}
			return 1;
		}
		
		return 1;
	}
	
	public String getRoom() {
		return room;
	}
	
	public void setRoom(String room) {
		this.room = room;
	}
	
	public String getLink() {
		return link;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
}
