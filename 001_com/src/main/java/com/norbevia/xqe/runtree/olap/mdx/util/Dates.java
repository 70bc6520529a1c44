package com.norbevia.xqe.runtree.olap.mdx.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Dates {
    
    /**
     * These arrays are indexed from zero. getQuarter(int) and getMonth(int) throw
     * ArrayIndexOutOfBoundsException outside 0..3 and 0..11.
     */
    private static  String[] quarters = {"Q1", "Q2", "Q3", "Q4"};
    private static  String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
    			"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    private static final int NUMBER_3 = 3;
    
	/**
	 * Get quarter name by index
	 * @param index index of quarter
	 * @return quarter
	 */
	static public String getQuarter(int index) {
           return quarters[index];
	}
    
    /**
     * Get quarter from GregorianCalendar
     * @param d GregorianCalendar object
     * @return String quarter
     */
    static public String getQuarter(GregorianCalendar d) {
        String qtr = "";
        int period = d.get(Calendar.MONTH);
        
// TODO: add error handling        
        if (period >=0 && period<=2){
            qtr = quarters[0];
        } else
        if (period >=3 && period <=5){
            qtr = quarters[1];
        } else
        if (period >=6 && period <=8){
            qtr = quarters[2];
        } else
        if (period >=9 && period <=11){
            qtr = quarters[3];
        }
        return qtr;       
    }

    /**
     * Get month name
     * @param index index of month
     * @return String
     */
    static public String getMonth(int index) {
        return months[index];
     }    
}
