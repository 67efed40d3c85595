/*
 * Turns a generic partitionByTime Feature into typed settings and computes time partitions from
 * them. The date methods need an instance built by fromFeature, since only it sets periodAmount
 * and periodField; it reads each param with defaults from PartitionByTimeFeatureConstants, then
 * parses timePeriod into a count and a Calendar field. findPartitionDate truncates a date to the
 * start of its period in timezoneId, findNextPartitionStartDate steps one period forward, and
 * getCollectionNameForDate formats such a start into a collection name with a pattern whose finest
 * field is the unit.
 */
package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.PartitionByTimeFeatureConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings of a "partitionByTime" feature: documents of the collection go to one Solr
 * collection per time period, named "&lt;collection&gt;_&lt;date of the period start&gt;". The period is
 * given as "&lt;n&gt;&lt;unit&gt;" (e.g. "1DAYS", "6HOURS"; units MINUTES, HOURS, DAYS, MONTHS, YEARS).
 */
public class PartitionByTimeFeature implements PartitionByTimeFeatureConstants {

  /**
   * Matches a count followed by a unit, singular or plural, with optional spaces between, on input
   * already trimmed and uppercased; e.g. "6 hours" becomes "6 HOURS" and matches with groups 6 and
   * HOURS, while "1WEEKS" does not match.
   */
  private static final Pattern TIME_PERIOD_PATTERN = Pattern.compile("(\\d+)\\s*(MINUTES?|HOURS?|DAYS?|MONTHS?|YEARS?)");

  public String collectionId;
  public String timestampFieldName = DEFAULT_TIMESTAMP_FIELD_NAME;
  public String timePeriod = DEFAULT_TIME_PERIOD;
  public String timezoneId = DEFAULT_TIMEZONE_ID;
  public int scheduleIntervalMinutes = DEFAULT_SCHEDULE_INTERVAL_MINUTES;
  public boolean preemptiveCreateEnabled;
  public Integer maxActivePartitions;
  public boolean deleteExpired;
  public Integer numShards;
  public Integer replicationFactor;
  public String configName;

  private int periodAmount;
  private int periodField;

  public static PartitionByTimeFeature fromFeature(Feature feature) {
    PartitionByTimeFeature f = new PartitionByTimeFeature();
    Map<String, Object> params = feature.params;
    f.collectionId = feature.collectionId;
    // Each param falls back to the current field value, which is the class default from the
    // constants.
    f.timestampFieldName = string(params.get(TIMESTAMP_FIELD_NAME), f.timestampFieldName);
    f.timePeriod = string(params.get(TIME_PERIOD), f.timePeriod);
    f.timezoneId = string(params.get(TIMEZONE_ID), f.timezoneId);
    f.scheduleIntervalMinutes = integer(params.get(SCHEDULE_INTERVAL_MINUTES), f.scheduleIntervalMinutes);
    // Any value but the string "true" in any letter case, including a missing param, gives false.
    f.preemptiveCreateEnabled = Boolean.parseBoolean(string(params.get(PREEMPTIVE_CREATE_ENABLED), "false"));
    f.maxActivePartitions = integer(params.get(MAX_ACTIVE_PARTITIONS), null);
    f.deleteExpired = Boolean.parseBoolean(string(params.get(DELETE_EXPIRED), "false"));
    f.numShards = integer(params.get(NUM_SHARDS), null);
    f.replicationFactor = integer(params.get(REPLICATION_FACTOR), null);
    f.configName = string(params.get(CONFIG_NAME), null);

    Matcher m = TIME_PERIOD_PATTERN.matcher(f.timePeriod.trim().toUpperCase());
    // Rejects periods that do not match as well as a count of 0, e.g. "0DAYS"; a count too large
    // for int makes parseInt throw NumberFormatException instead.
    if (!m.matches() || Integer.parseInt(m.group(1)) < 1) {
      throw new IllegalArgumentException("Invalid " + TIME_PERIOD + " '" + f.timePeriod + "' for collection " + f.collectionId);
    }
    f.periodAmount = Integer.parseInt(m.group(1));
    String unit = m.group(2);
    // Tells units apart by prefix, with MI and MO separating MINUTES from MONTHS; e.g. "MONTHS"
    // gives Calendar.MONTH and "YEAR" falls through to Calendar.YEAR.
    f.periodField = unit.startsWith("MI") ? Calendar.MINUTE : unit.startsWith("H") ? Calendar.HOUR_OF_DAY
        : unit.startsWith("D") ? Calendar.DAY_OF_MONTH : unit.startsWith("MO") ? Calendar.MONTH : Calendar.YEAR;
    return f;
  }

  private static String string(Object value, String defaultValue) {
    return value == null ? defaultValue : value.toString();
  }

  private static Integer integer(Object value, Integer defaultValue) {
    // An empty string counts as missing; other text that is not an integer makes Integer.valueOf
    // throw NumberFormatException, e.g. "abc", or a Double 3.0, whose string is "3.0".
    return value == null || value.toString().isEmpty() ? defaultValue : Integer.valueOf(value.toString());
  }

  public String getTimezoneId() {
    return timezoneId;
  }

  /**
   * E.g. collection "logs" gives the prefix "logs_".
   */
  public String getPartitionNamePrefix() {
    return collectionId + "_";
  }

  /** The date format of partition names; the finest field is the period's unit */
  public String getDateTimePattern() {
    // E.g. "1DAYS" sets periodField to DAY_OF_MONTH, so names end in year, month and day joined by
    // underscores.
    switch (periodField) {
      case Calendar.MINUTE: return "yyyy_MM_dd_HH_mm";
      case Calendar.HOUR_OF_DAY: return "yyyy_MM_dd_HH";
      case Calendar.DAY_OF_MONTH: return "yyyy_MM_dd";
      case Calendar.MONTH: return "yyyy_MM";
      default: return "yyyy";
    }
  }

  /** The start of the period that holds the date */
  public Date findPartitionDate(Date date) {
    // Works in timezoneId, so boundaries fall at local midnight or month start there;
    // TimeZone.getTimeZone returns GMT for an ID it does not know.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
    cal.setTime(date);
    int[] finerFields = {Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
    // Resets every field finer than the unit to its minimum; e.g. for DAYS, 14:37:05.120 becomes
    // 00:00:00.000 on the same day.
    for (int field : finerFields) {
      if (isFiner(field)) {
        cal.set(field, cal.getActualMinimum(field));
      }
    }
    // Aligns the unit field down to a multiple of periodAmount counted from its minimum. For
    // 6HOURS at 14:37: origin 0, 14 - (14 - 0) % 6 = 12, giving 12:00. For 2MONTHS in April (MONTH
    // 3, origin 0): 3 - 3 % 2 = 2, giving March. Days start at 1, so 7DAYS on day 10 gives 10 -
    // (10 - 1) % 7 = 8.
    int origin = cal.getActualMinimum(periodField);
    int value = cal.get(periodField);
    cal.set(periodField, value - (value - origin) % periodAmount);
    return cal.getTime();
  }

  /** The start of the period after the one starting at the given date */
  public Date findNextPartitionStartDate(Date partitionDate) {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
    cal.setTime(partitionDate);
    // Adding a whole period and then re-aligning keeps the result on a period start when the unit
    // restarts: 7DAYS from day 29 of a 31-day month reaches day 5 of the next month, which aligns
    // to 5 - (5 - 1) % 7 = 1, so the month's last period is 3 days long.
    cal.add(periodField, periodAmount);
    return findPartitionDate(cal.getTime());
  }

  public String getCollectionNameForDate(Date partitionDate) {
    // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is shared
    // between callers; it formats in timezoneId so the name shows the same period start that
    // findPartitionDate computed there.
    SimpleDateFormat format = new SimpleDateFormat(getDateTimePattern());
    format.setTimeZone(TimeZone.getTimeZone(timezoneId));
    return getPartitionNamePrefix() + format.format(partitionDate);
  }

  /**
   * Chooses the fields findPartitionDate resets: for YEAR every listed field including MONTH, and
   * for MINUTE only seconds and milliseconds.
   */
  private boolean isFiner(int field) {
    switch (periodField) {
      case Calendar.YEAR: return true;
      case Calendar.MONTH: return field != Calendar.MONTH;
      case Calendar.DAY_OF_MONTH: return field == Calendar.HOUR_OF_DAY || field == Calendar.MINUTE || field == Calendar.SECOND || field == Calendar.MILLISECOND;
      case Calendar.HOUR_OF_DAY: return field == Calendar.MINUTE || field == Calendar.SECOND || field == Calendar.MILLISECOND;
      default: return field == Calendar.SECOND || field == Calendar.MILLISECOND;
    }
  }
}
