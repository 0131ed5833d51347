package com.melvivia.audiolizelite.utils;

import android.annotation.SuppressLint;

import java.util.Calendar;

public class DateHandler {

    // return true if String 1 date is after String 2 date
    public boolean isAfter(String sDate1, String sDate2) {
        Calendar oDate1 = generateString2Calendar(sDate1);
        Calendar oDate2 = generateString2Calendar(sDate2);
        return oDate1.after(oDate2);
    }

    // return true if String 1 date is before String 2 date
    public boolean isBefore(String sDate1, String sDate2) {
        Calendar oDate1 = generateString2Calendar(sDate1);
        Calendar oDate2 = generateString2Calendar(sDate2);
        return oDate1.before(oDate2);
    }

    /**
     * Reads fixed positions of a dd?MM?yyyy string: day from 0-1, month from 3-4, year from 6-9.
     * Separators are not checked, and strings shorter than 10 characters throw.
     */
    @SuppressLint("UseValueOf")
    private Calendar generateString2Calendar(String sString2Date) {
        // create a calendar for a date
        Calendar oCalendar = Calendar.getInstance();

        oCalendar.set(Calendar.DAY_OF_MONTH, new Integer(sString2Date
                .substring(0, 2)));
        // Calendar months are zero-based, so "03" is stored as 2.
        oCalendar.set(Calendar.MONTH, new Integer(
                sString2Date.substring(3, 5)) - 1);
        oCalendar.set(Calendar.YEAR, new Integer(sString2Date.substring(6, 10)));

        return oCalendar;

    }
}
