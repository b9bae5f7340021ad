/*
 * Formats the current time and date, converts between "yyyy-MM-dd HH:mm:ss" text and
 * android.text.format.Time, and renders millisecond durations as clock-style or worded strings.
 * The ONE_* constants are millisecond spans, each built from the one before, while SECONDS,
 * MINUTES and HOURS are plain counts per larger unit.
 */
package ixviLio.Util.DosaMix;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil
{
  public static final long ONE_SECOND = 1000;
  public static final long SECONDS = 60;

  public static final long ONE_MINUTE = ONE_SECOND * 60;
  public static final long MINUTES = 60;

  public static final long ONE_HOUR = ONE_MINUTE * 60;
  public static final long HOURS = 24;

  public static final long ONE_DAY = ONE_HOUR * 24;

  public static String getTime ()
  {
    SimpleDateFormat sdf = new SimpleDateFormat ("[yyyy/MM/dd hh:mm:ss] ");
    return sdf.format (new Date ());
  }

  public static String getDate ()
  {
    SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd");
    return sdf.format (new Date ());
  }

  /**
   * Expects exactly "yyyy-MM-dd HH:mm:ss". A missing part or a non-numeric field throws, while
   * null input returns null.
   */
  public static Time toTime (String date)
  {
    Time result;
    if (date == null)
      result = null;
    else
    {
      String[] d = date.split (" ");
      String[] dayPart = d[0].split ("-");
      String[] timePart = d[1].split (":");
      int year = Integer.parseInt (dayPart[0]);
      // Time counts months from 0, so the text month is reduced by one.
      int month = Integer.parseInt (dayPart[1]) - 1;
      int day = Integer.parseInt (dayPart[2]);
      int hour = Integer.parseInt (timePart[0]);
      int minute = Integer.parseInt (timePart[1]);
      int second = Integer.parseInt (timePart[2]);
      result = new Time ();
      result.set (second, minute, hour, day, month, year);
    }
    return result;
  }

  public static String toTimeString (long msecs)
  {
    // Time () uses the device's default time zone, so the same msecs can print differently on
    // another device.
    Time time = new Time ();
    time.set (msecs);
    StringBuilder sb = new StringBuilder ();
    sb.append (time.year);
    sb.append ("-");
    // Adds one to turn the 0-based month back into a calendar month, then zero-pads it to two
    // digits.
    if (time.month + 1 < 10)
      sb.append ("0");
    sb.append (time.month + 1);
    sb.append ("-");
    if (time.monthDay < 10)
      sb.append ("0");
    sb.append (time.monthDay);
    sb.append (" ");
    if (time.hour < 10)
      sb.append ("0");
    sb.append (time.hour);
    sb.append (":");
    if (time.minute < 10)
      sb.append ("0");
    sb.append (time.minute);
    sb.append (":");
    if (time.second < 10)
      sb.append ("0");
    sb.append (time.second);
    return sb.toString ();
  }

  public static String toTimeStringNoSec (long msecs)
  {
    Time time = new Time ();
    time.set (msecs);
    StringBuilder sb = new StringBuilder ();
    sb.append (time.year);
    sb.append ("-");
    if (time.month + 1 < 10)
      sb.append ("0");
    sb.append (time.month + 1);
    sb.append ("-");
    if (time.monthDay < 10)
      sb.append ("0");
    sb.append (time.monthDay);
    sb.append (" ");
    if (time.hour < 10)
      sb.append ("0");
    sb.append (time.hour);
    sb.append (":");
    if (time.minute < 10)
      sb.append ("0");
    sb.append (time.minute);
    return sb.toString ();
  }

  /**
   * Example: 3725000 ms gives 3725 s, then secs 5, mins 2, hrs 1, so the result is "01:02:05". For
   * 125000 ms, hrs is 0 and the result is "02:05". Hours wrap at 24, so whole days are dropped.
   */
  public static String msecToTime (long msecs)
  {
    String result;
    long total = msecs / 1000;
    int secs = (int) (total % 60);
    total = total / 60;
    int mins = (int) (total % 60);
    int hrs = (int) ((total / 60) % 24);
    if (hrs == 0) // is less than hours
    {
      result = String.format ("%02d:%02d", mins, secs);
    }
    else
    {
      result = String.format ("%02d:%02d:%02d", hrs, mins, secs);
    }
    return result;
  }

  /**
   * Example: 90061000 ms gives 90061 s, then days 1 with 3661 s left, hours 1, minutes 1 and
   * seconds 1, so the result is "1d01:01:01". With no days the prefix is omitted, giving
   * "01:01:01".
   */
  public static String millisToShortDHMS (long duration)
  {
    String res = "";
    duration /= ONE_SECOND;
    long days = duration / 86400;
    duration = duration % 86400;
    long hours = duration / 3600;
    long minutes;
    duration = duration % 3600;
    minutes = duration / 60;
    duration = duration % 60;
    long seconds = duration;

    if (days == 0)
    {

      res = String.format ("%02d:%02d:%02d", hours, minutes, seconds);

    }
    else
    {
      res = String.format ("%dd%02d:%02d:%02d", days, hours, minutes, seconds);
    }
    return res;
  }

  /**
   * Example: 90061000 ms gives "1 day, 1 hour, 1 minute and 1 second". A whole 86400000 ms gives
   * "1 day", with no comma, since less than a minute remains. Anything under one second gives "0
   * second".
   */
  public static String millisToLongDHMS (long millisLeft)
  {
    String res;
    if (millisLeft < ONE_SECOND)
    {
      res = "0 second";
    }
    else
    {
      StringBuffer appendTime = new StringBuffer ();
      long days = millisLeft / ONE_DAY;
      if (days > 0)
      {
        millisLeft -= (ONE_DAY * days);
        // The comma is added only if at least a minute remains. Remaining seconds are joined by "
        // and " further down instead.
        appendTime.append (days).append (" day").append (days > 1 ? "s" : "").append (millisLeft >= ONE_MINUTE ? ", "
                : "");
      }
      long hours = millisLeft / ONE_HOUR;
      if (hours > 0)
      {
        millisLeft -= (ONE_HOUR * hours);
        appendTime.append (hours).append (" hour").append (hours > 1 ? "s" : "").append (millisLeft >= ONE_MINUTE ? ", "
                : "");
      }
      long minutes = millisLeft / ONE_MINUTE;
      if (minutes > 0)
      {
        millisLeft -= (ONE_MINUTE * minutes);
        appendTime.append (minutes).append (" minute").append (minutes > 1 ? "s" : "");
      }
      // " and " goes before the seconds only when some larger unit was already written. For
      // example, 61000 ms reads "1 minute and 1 second", while 1000 ms reads "1 second".
      if (!appendTime.toString ().equals ("") && millisLeft >= ONE_SECOND)
      {
        appendTime.append (" and ");
      }
      long seconds = millisLeft / ONE_SECOND;
      if (seconds > 0)
      {
        appendTime.append (seconds).append (" second").append (seconds > 1 ? "s" : "");
      }
      res = appendTime.toString ();
    }

    return res;
  }

}
