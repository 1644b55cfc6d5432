/*
 * Date arithmetic by days and weeks, done through Calendar, plus parsing text with a given
 * pattern. Both use the default time zone.
 */
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具类
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 日期加减天数
     *
     * @param date 日期
     * @param days 天数，负数为往前
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar rolls over months and years, so one day after the last day of a month is the
        // first day of the next; the input Date is not changed.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 日期加减周数
     *
     * @param date  日期
     * @param weeks 周数，负数为往前
     */
    public static Date addWeek(Date date, int weeks) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Each week shifts the date by 7 days, so -2 moves it 14 days back.
        calendar.add(Calendar.WEEK_OF_YEAR, weeks);
        return calendar.getTime();
    }

    /**
     * 按格式把文本转为日期
     *
     * @param text    日期文本
     * @param pattern 格式，如 yyyy-MM-dd
     */
    public static Date string2date(String text, String pattern) {
        try {
            // A new formatter is created for each call. Parsing reads from the start of the text,
            // so extra characters after a full match are ignored.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // Only a ParseException is converted, into a business exception that carries the
            // parser's message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 下一天
     */
    public static Date getNextDay(Date date) {
        return addDays(date, 1);
    }
}
