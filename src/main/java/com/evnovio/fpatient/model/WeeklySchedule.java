/*
 * Holds one doctor's weekly timetable as fourteen int fields, a morning and an afternoon slot for
 * each day from Monday to Sunday, plus the doctor's id, each behind a getter and setter. Nothing
 * here gives the slot values a meaning or a range; the class only stores and returns them.
 */
package com.evnovio.fpatient.model;

public class WeeklySchedule {
	
	/**
	 * doctorid is an int here, while FastReply keeps doctorid as a String.
	 */
	private int doctorid;
	/**
	 * Each day's field names start with a capital letter and end in _AM or _PM; the getter and
	 * setter names repeat that spelling.
	 */
	private int Monday_AM;
	private int Monday_PM;
	private int Tuesday_AM;
	private int Tuesday_PM;
	private int Wednesday_AM;
	private int Wednesday_PM;
	private int Thursday_AM;
	private int Thursday_PM;
	private int Friday_AM;
	private int Friday_PM;
	private int Saturday_AM;
	private int Saturday_PM;
	private int Sunday_AM;
	private int Sunday_PM;
	
	public int getDoctorid() {
		return doctorid;
	}
	public void setDoctorid(int doctorid) {
		this.doctorid = doctorid;
	}
	
	
	public int getMonday_AM() {
		return Monday_AM;
	}
	/**
	 * Assigns without this. because the parameter's lowercase initial already differs from the
	 * field name; renaming either side to match would make the line a self-assignment that
	 * silently drops the value. Every other setter except setDoctorid follows the same pattern.
	 */
	public void setMonday_AM(int monday_AM) {
		Monday_AM = monday_AM;
	}
	public int getMonday_PM() {
		return Monday_PM;
	}
	public void setMonday_PM(int monday_PM) {
		Monday_PM = monday_PM;
	}
	public int getTuesday_AM() {
		return Tuesday_AM;
	}
	public void setTuesday_AM(int tuesday_AM) {
		Tuesday_AM = tuesday_AM;
	}
	public int getTuesday_PM() {
		return Tuesday_PM;
	}
	public void setTuesday_PM(int tuesday_PM) {
		Tuesday_PM = tuesday_PM;
	}
	public int getWednesday_AM() {
		return Wednesday_AM;
	}
	public void setWednesday_AM(int wednesday_AM) {
		Wednesday_AM = wednesday_AM;
	}
	public int getWednesday_PM() {
		return Wednesday_PM;
	}
	public void setWednesday_PM(int wednesday_PM) {
		Wednesday_PM = wednesday_PM;
	}
	public int getThursday_AM() {
		return Thursday_AM;
	}
	public void setThursday_AM(int thursday_AM) {
		Thursday_AM = thursday_AM;
	}
	public int getThursday_PM() {
		return Thursday_PM;
	}
	public void setThursday_PM(int thursday_PM) {
		Thursday_PM = thursday_PM;
	}
	public int getFriday_AM() {
		return Friday_AM;
	}
	public void setFriday_AM(int friday_AM) {
		Friday_AM = friday_AM;
	}
	public int getFriday_PM() {
		return Friday_PM;
	}
	public void setFriday_PM(int friday_PM) {
		Friday_PM = friday_PM;
	}
	public int getSaturday_AM() {
		return Saturday_AM;
	}
	public void setSaturday_AM(int saturday_AM) {
		Saturday_AM = saturday_AM;
	}
	public int getSaturday_PM() {
		return Saturday_PM;
	}
	public void setSaturday_PM(int saturday_PM) {
		Saturday_PM = saturday_PM;
	}
	public int getSunday_AM() {
		return Sunday_AM;
	}
	public void setSunday_AM(int sunday_AM) {
		Sunday_AM = sunday_AM;
	}
	public int getSunday_PM() {
		return Sunday_PM;
	}
	public void setSunday_PM(int sunday_PM) {
		Sunday_PM = sunday_PM;
	}
	

}
