/*
 * Turns date-like inputs into Joda DateTime values and prints dates as ISO-8601 in UTC with
 * milliseconds. The shared default instance parses strings with Joda's ISO date-time parser and
 * keeps the offset written in the text rather than converting to the local zone.
 */
package com.ixsadex.apollo.common.util;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads dates given as dates, epoch milliseconds or ISO-8601 strings, and writes them in the
 * form Solr takes ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", UTC).
 */
public class DateUtils {

  private static final DateUtils DEFAULT = new DateUtils(ISODateTimeFormat.dateTimeParser().withOffsetParsed());
  private static final DateTimeFormatter SOLR_FORMAT = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);

  private final DateTimeFormatter parser;

  private DateUtils(DateTimeFormatter parser) {
    this.parser = parser;
  }

  public static DateUtils getDefault() {
    return DEFAULT;
  }

  public static String solrFormat(Date date) {
    return SOLR_FORMAT.print(date.getTime());
  }

  public static String solrFormat(DateTime dateTime) {
    return SOLR_FORMAT.print(dateTime);
  }

  /** @throws ParseException if the value is no date */
  public DateTime parse(Object value) throws ParseException {
    // DateTime, Date and Number inputs need no parsing; a number is read as milliseconds since the
    // epoch, so 0 is 1970-01-01T00:00:00.000Z. Anything else, null included, is turned into text
    // and parsed, and a Joda failure is rethrown as a ParseException that carries the cause.
    if (value instanceof DateTime) {
      return (DateTime) value;
    } else if (value instanceof Date) {
      return new DateTime(value);
    } else if (value instanceof Number) {
      return new DateTime(((Number) value).longValue());
    }
    String s = String.valueOf(value).trim();
    try {
      return parser.parseDateTime(s);
    } catch (IllegalArgumentException e) {
      ParseException pe = new ParseException("Cannot parse date '" + s + "'", 0);
      pe.initCause(e);
      throw pe;
    }
  }
}
