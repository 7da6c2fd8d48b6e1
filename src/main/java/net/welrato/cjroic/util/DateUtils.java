/*
 * Formats times for display, mostly from "yyyyMMddHHmmss" timestamp strings. getTimeSince and
 * getElapsedParts follow one path. They first count whole elapsed days; for less than a day they
 * build the current time in the same string format, let diffSeconds measure the gap, and pick the
 * largest unit that is at least one. getCurrentTimestamp produces the format those methods parse.
 * The duration formatters turn plain second or millisecond counts into text, leaving out zero
 * parts.
 */
package net.welrato.cjroic.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static String convertDateFormat(String sourceFormat, String targetFormat, String dateString) {
        // The source is parsed with Korean locale names, while the output uses the default locale;
        // input that does not parse returns an empty string.
        SimpleDateFormat ORIGINAL_FORMAT = new SimpleDateFormat(sourceFormat, Locale.KOREA);

        try {
            Date date = ORIGINAL_FORMAT.parse(dateString);
            SimpleDateFormat TARGET_FORMAT = new SimpleDateFormat(targetFormat);
            return TARGET_FORMAT.format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    public static String getTimeSince(String timestamp) {
        // Parse the timestamp string to a Date object
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar current = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        int betweenDays = -1;
        try {
            cal.setTime(format.parse(timestamp));
            // Integer division drops partial days, so 30 hours ago gives 1 and 20 hours ago gives
            // 0. If parsing fails the value stays -1, which also enters the under-one-day branch
            // below.
            betweenDays = (int) ((current.getTime().getTime() - cal.getTime().getTime()) / (24 * 60 * 60 * 1000));
        } catch (Exception e) {

        }

        // If difference is less than 1 day
        if (betweenDays < 1) {
            Calendar current2 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
            String to = String.format("%04d%02d%02d%02d%02d%02d", current2.get(Calendar.YEAR), current2.get(Calendar.MONTH) + 1, current2.get(Calendar.DATE), current2.get(Calendar.HOUR_OF_DAY), current2.get(Calendar.MINUTE), current2.get(Calendar.SECOND));
            long seconds = diffSeconds(to, timestamp);

            // For a timestamp 90 minutes old, seconds is 5400, which gives hour 1, minute 30 and
            // second 0, so the hour branch returns first.
            long hour = (seconds / 3600) % 24;
            long minute = (seconds / 60) % 60;
            long second = seconds % 60;

            // Check if difference is 1 hour or more
            if (hour >= 1) {
                return hour + "시간";
            }

            // Check if difference is 1 minute or more
            if (minute >= 1) {
                return minute + "분";
            }

            // Check if difference is 1 second or more
            if (second >= 1) {
                return second + "초";
            }
        }

        // Same day with no measurable difference, otherwise the number of days
        if (betweenDays == 0) {
            // Inside one day, this is reached only when no part is at least one, as with a
            // timestamp equal to the current second.
            return "방금 전";
        } else {
            return betweenDays + "일";
        }
    }

    public static String formatSecondsDuration(String duration) {
        String displayDuration = "";
        if (!duration.equals("") && !duration.equals("-")) {

            int iDuration;
            if (duration.indexOf(".") > 0) {
                // A fractional value is cut at the dot, so "90061.5" becomes 90061.
                iDuration = Integer.parseInt(duration.substring(0, duration.indexOf(".")));
            } else {
                iDuration = Integer.parseInt(duration);
            }
            int day = iDuration / 86400;
            // For 90061 seconds, day is 1, hours is 3661 / 3600 = 1 and min is 61 / 60 = 1, giving
            // "1일 1시간 1분 " with a trailing space. When day is 0, hours is taken from the full
            // count instead.
            int hours = day == 0 ? iDuration / 3600 : ((iDuration % 86400) / 3600);
            int min = (hours != 0 ? iDuration % 3600 : iDuration % 86400) / 60;
            int sec = (min != 0 ? iDuration % 60 : iDuration % 3600) % 60;
            if (day != 0) {
                displayDuration += Integer.toString(day) + "일 ";
            }
            if (hours != 0) {
                displayDuration += Integer.toString(hours) + "시간 ";
            }
            if (min != 0) {
                displayDuration += Integer.toString(min) + "분 ";
            }
        }
        return displayDuration;
    }

    public static String formatMillisDuration(int time) {
        // Zero, negative values and Integer.MAX_VALUE map to the fixed fallback text. A positive
        // value under 1000 gives an empty string, and 3723000 ms gives 1 hour, 2 minutes and 3
        // seconds.
        if (time > 0 && time < Integer.MAX_VALUE) {
            long second = time / 1000;
            long hours = second / 3600;
            long minute = (second % 3600) / 60;
            second = second % 60;

            String duration = "";
            if (hours != 0)
                duration = hours + "시간 ";
            if (minute != 0)
                duration += minute + "분 ";
            if (second != 0)
                duration += second + "초";

            return duration;
        }

        return "유지";
    }

    public static String getCurrentTimestamp() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        // Calendar stores months from zero, hence the +1; all fields are read in Seoul time.
        return String.format("%04d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    public static String[] getElapsedParts(String timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar current = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        int betweenDays = -1;
        try {
            cal.setTime(formatter.parse(timestamp));
            betweenDays = (int) ((current.getTime().getTime() - cal.getTime().getTime()) / (24 * 60 * 60 * 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (betweenDays < 1) {
            Calendar current2 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
            String to = String.format("%04d%02d%02d%02d%02d%02d", current2.get(Calendar.YEAR), current2.get(Calendar.MONTH) + 1, current2.get(Calendar.DATE), current2.get(Calendar.HOUR_OF_DAY), current2.get(Calendar.MINUTE), current2.get(Calendar.SECOND));
            long seconds = DateUtils.diffSeconds(to, timestamp);

            long hour = (seconds / 3600) % 24;
            long minute = (seconds / 60) % 60;
            long second = seconds % 60;

            // Only one unit is returned, with the number as text in the first element and its unit
            // label in the second.
            if (hour >= 1) return new String[]{hour + "", "시간"};
            if (minute >= 1) return new String[]{minute + "", "분"};
            if (second >= 1) return new String[]{second + "", "초"};
        }

        if (betweenDays == 0) {
            return new String[]{"", "방금"};
        } else if (betweenDays >= 7) {
            // Seven days or more are shown in whole weeks, so 15 days becomes 2.
            return new String[]{betweenDays / 7 + "", "주"};
        } else {
            return new String[]{betweenDays + "", "일"};
        }
    }

    public static int diffSeconds(String from, String to) {
        try {
            // Parse the from and to timestamps to Calendar objects
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar fromCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
            fromCal.setTime(format.parse(from));

            format = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar toCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
            toCal.setTime(format.parse(to));

            // Return the difference between the two calendars in seconds
            return (int) ((fromCal.getTimeInMillis() - toCal.getTimeInMillis()) / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getTodayDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Produces a four-digit year and a two-digit month and day, joined by dots.
        return String.format("%04d.%02d.%02d", calendar.get(Calendar.YEAR), month, day);
    }

}
