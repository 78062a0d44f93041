/*
 * Formats and compares millisecond timestamps by local calendar day. Most methods format to a
 * yyyy-MM-dd string and parse it back, which gives local midnight of that day. Each call makes a
 * new SimpleDateFormat, so calls from different threads never share a formatter.
 */
package com.norlenia.ubackup.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具，时间戳均为毫秒
 */
public class DateTimeUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * 只到日期 (yyyy-MM-dd)，相册按此字符串分组
     */
    public static String stampToDate(long stamp) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date(stamp));
    }

    public static String stampToMonthDay(long stamp) {
        return new SimpleDateFormat("MM月dd日", Locale.getDefault()).format(new Date(stamp));
    }

    /**
     * 是否在本周内 (周一为一周的第一天)
     */
    public static boolean isThisWeek(long stamp) {
        Calendar weekStart = Calendar.getInstance();
        weekStart.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday as the first day, this moves to Monday of the current week. Any later stamp
        // counts as this week, including stamps in the future.
        weekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
        return stamp >= weekStart.getTimeInMillis();
    }

    /**
     * 今天零点的时间戳
     */
    public static long currentDateParserLong() {
        return StrToDate(dateToStr(new Date())).getTime();
    }

    /**
     * 时间戳所在日期 (零点)
     */
    public static Date formatDate(long stamp) {
        return StrToDate(dateToStr(new Date(stamp)));
    }

    public static String dateToStr(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(date);
    }

    /**
     * 解析 yyyy-MM-dd，格式不对时返回 null
     */
    public static Date StrToDate(String str) {
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 两个日期相差的天数 (按自然日计)
     */
    public static int getGapCount(Date startDate, Date endDate) {
        long start = formatDate(startDate.getTime()).getTime();
        long end = formatDate(endDate.getTime()).getTime();
        // Rounding absorbs days of 23 or 25 hours at clock changes: a 23-hour gap gives 0.96,
        // which rounds to 1. The result is negative when endDate is before startDate.
        return (int) Math.round((end - start) / (double) DAY_MILLIS);
    }
}
