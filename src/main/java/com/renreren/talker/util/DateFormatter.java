package com.renreren.talker.util;

import java.util.Calendar;
import java.util.Date;

public class DateFormatter {

    /**
     * Returns null for a null date. Within this year, same day gives the time only; one day earlier
     * gives "昨天"; earlier in the same week gives the weekday, e.g. "周三 9:05"; otherwise month and
     * day. Another year, or a day of year later than today's, gives the full date.
     */
    public static String formatTime(Date date) {
        if (date == null) {
            return null;
        }

        Calendar now = Calendar.getInstance();
        int nowDay = now.get(Calendar.DAY_OF_YEAR);
        int nowWeek = now.get(Calendar.WEEK_OF_YEAR);
        int nowYear = now.get(Calendar.YEAR);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_YEAR);
        int minute = cal.get(Calendar.MINUTE);

        // Hour is not padded, minute is: 9:05, 14:30.
        String timeText = cal.get(Calendar.HOUR_OF_DAY) + ":";
        if (minute < 10) {
            timeText += "0" + minute;
        } else {
            timeText += minute;
        }

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int week = cal.get(Calendar.WEEK_OF_YEAR);

        if (nowYear == year && nowDay == day) {
            return timeText;
        }

        // Another year takes the full date below.
        int diff = nowYear == year ? nowDay - day : -1;
        if (diff == 1) {
            return "昨天 " + timeText;
        } else if (diff > 1) {
            if (week == nowWeek && dayOfWeek != 0) {
                return getWeekdayName(dayOfWeek) + " " + timeText;
            } else {
                // Date forms end with a trailing space after the time.
                return (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日" + timeText + " ";
            }
        } else {
            return year + "年" + (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日" + timeText + " ";
        }
    }

    private static String getWeekdayName(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return "周日";
            case Calendar.MONDAY:
                return "周一";
            case Calendar.TUESDAY:
                return "周二";
            case Calendar.WEDNESDAY:
                return "周三";
            case Calendar.THURSDAY:
                return "周四";
            case Calendar.FRIDAY:
                return "周五";
            case Calendar.SATURDAY:
                return "周六";
            default:
                return "";
        }
    }
}
