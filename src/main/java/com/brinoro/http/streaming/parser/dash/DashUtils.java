/*
 * Converts ISO 8601 style durations of the form "PT…H…M…S", as found in DASH manifests, into
 * milliseconds and then into units of a caller-given timescale through MediaUtil. parseTimeString
 * splits the string into hours, minutes and milliseconds. parseTimeToTimeScale sums those parts
 * into milliseconds. parseSecondsStringToMillis handles the seconds part, including any fraction.
 */
package com.brinoro.http.streaming.parser.dash;

import com.brinoro.http.streaming.playlist.MediaUtil;

public class DashUtils
{
  public static long SECOND_MS = 1000;
  /**
   * MINUTE_MS is 60000 and HOUR_MS is 3600000. They rely on SECOND_MS being initialized first,
   * which the textual order of these static fields guarantees.
   */
  public static long MINUTE_MS = SECOND_MS * 60;
  public static long HOUR_MS = MINUTE_MS * 60;

  public static long parseTimeToTimeScale(String aDashTimeString, long aTimeScale)
  {
    long[] hourMinSecLongArray = parseTimeString(aDashTimeString);

    // Example: "PT157M45.400S" gives {0, 157, 45400}, so millis = 157 * 60000 + 45400 = 9465400.
    // The third slot already holds milliseconds, so it is added unscaled.
    long millis = 0;
    // Hours
    millis = hourMinSecLongArray[0] * HOUR_MS;
    // Minutes
    millis += hourMinSecLongArray[1] * MINUTE_MS;
    // Seconds
    millis += (hourMinSecLongArray[2]);

    return MediaUtil.millisToTimeUnits(millis, aTimeScale);
  }

  public static long parseTimeToMillis(String dashTimeString)
  {
    return parseTimeToTimeScale(dashTimeString, SECOND_MS);
  }

  private static long[] parseTimeString(String aTimeString)
  {
    // Has format "PT157M45.400S"
    long[] hourMinSecLongArray = new long[3];
    String time = aTimeString.trim();

    if (time.startsWith("PT"))
    {
      time = time.substring(2, time.length());
      // Get hours
      int hourIndex = time.indexOf("H");
      // A unit letter must follow at least one character. An index of 0 or -1 leaves the component
      // at 0. Each matched component is cut off before the next letter is searched, so "PT2H30M"
      // gives hours 2 and then minutes 30.
      if (hourIndex > 0)
      {
        String hours = time.substring(0, hourIndex);
        time = time.substring(hourIndex + 1, time.length());
        long longHours = Long.valueOf(hours);
        hourMinSecLongArray[0] = longHours;
      }
      else
      {
        hourMinSecLongArray[0] = 0;
      }
      // Get minutes
      int minIndex = time.indexOf("M");
      if (minIndex > 0)
      {
        String mins = time.substring(0, minIndex);
        time = time.substring(minIndex + 1, time.length());
        long longMins = Long.valueOf(mins);
        hourMinSecLongArray[1] = longMins;
      }
      else
      {
        hourMinSecLongArray[1] = 0;
      }
      // Get seconds
      int secIndex = time.indexOf("S");
      if (secIndex > 0)
      {
        String secs = time.substring(0, secIndex);
        time = time.substring(secIndex, time.length());
        long longMillis = parseSecondsStringToMillis(secs);
        hourMinSecLongArray[2] = longMillis;
      }
      else
      {
        hourMinSecLongArray[2] = 0;
      }

      return hourMinSecLongArray;
    }

    // Durations with a date part, such as "P1DT2H", do not start with "PT" and also end up here.
    throw new RuntimeException("DashUtils.parseTimeString(aTimeString) ERROR: Encountered a yet unknown time format: " + aTimeString);
  }

  public static long parseSecondsStringToMillis(String aSecondsString)
  {
    long millis = 0;
    int dotIndex = aSecondsString.indexOf(".");
    if (dotIndex > 0)
    {
      // Pads or truncates the fraction to exactly three digits and joins it to the whole seconds,
      // so the digit string reads as milliseconds. For example, "45.4" gives "454" plus "00" =
      // 45400, and "1.23456" gives "123456" cut to "1234" = 1234.
      int numOfDecimals = aSecondsString.length() - dotIndex - 1;
      int decimalsToAdd = 3 - numOfDecimals;
      String millisString = aSecondsString.substring(0, dotIndex);
      millisString = millisString.concat(aSecondsString.substring(dotIndex + 1, aSecondsString.length()));
      for (int i = 0; i < decimalsToAdd; i++)
      {
        millisString = millisString.concat("0");
      }
      // Drop decimals beyond millisecond precision
      if (decimalsToAdd < 0)
      {
        millisString = millisString.substring(0, millisString.length() + decimalsToAdd);
      }
      millis = Long.valueOf(millisString);
    }
    else
    {
      // No dot means whole seconds, so "45" gives 45000.
      millis = Long.valueOf(aSecondsString) * SECOND_MS;
    }
    return millis;
  }
}
