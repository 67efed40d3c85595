/*
 * Holds statistics for one column, built from text values. Counts, null count, distinct-value
 * count, mode frequency and collection timestamp are parsed into Double once, at construction. Min
 * and max stay as unparsed strings. The most-common-value entries can be looked up one at a time
 * by exact value or totalled by frequency.
 */
package com.talrotix.planner;

import java.util.Collections;
import java.util.List;

public class ColumnStat {
  private final Double collection_timestamp;
  private final Double mode_frequency;
  private final String mode;
  private final String min;
  private final String max;
  private final String column_name;
  private final Double count;
  private final Double num_nulls;
  private final Double unique_vals;
  private final List<McvEntry> mcv;


  /**
   * Shorter form for callers without mode or MCV data: mode becomes "" and the MCV list becomes
   * empty.
   */
  ColumnStat(String collection_timestamp, String mode_frequency,
             String min, String max, String column_name, String count,
             String num_nulls, String unique_vals) {
    this(collection_timestamp, mode_frequency, "", min, max, column_name,
        count, num_nulls, unique_vals, Collections.emptyList());
  }

  ColumnStat(String collection_timestamp, String mode_frequency,
             String mode,
             String min, String max, String column_name, String count,
             String num_nulls, String unique_vals, List<McvEntry> mcv) {
    // Double.parseDouble throws NumberFormatException for non-numeric text and
    // NullPointerException for null, so every numeric argument must be present and parseable.
    this.collection_timestamp = Double.parseDouble(collection_timestamp);
    this.mode_frequency = Double.parseDouble(mode_frequency);
    this.mode = (mode == null) ? "" : mode;
    this.min = min;
    this.max = max;
    this.column_name = column_name;
    this.count = Double.parseDouble(count);
    this.num_nulls = Double.parseDouble(num_nulls);
    this.unique_vals = Double.parseDouble(unique_vals);
    // A null list becomes empty, so findMcv and mcvFrequencySum never see null. Otherwise the list
    // is wrapped read-only, and callers cannot change it through getMcv.
    this.mcv = (mcv == null) ? Collections.emptyList()
        : Collections.unmodifiableList(mcv);
  }

  public Double getCount() {
    return count;
  }

  public String getColumnName() {
    return column_name;
  }

  public Double getUniqueVals() {
    return unique_vals;
  }

  public Double getNumNulls() {
    return num_nulls;
  }

  public String getMax() {
    return max;
  }

  public String getMin() {
    return min;
  }


  public Double getModeFrequency() {
    return mode_frequency;
  }


  public String getMode() {
    return mode;
  }

  public List<McvEntry> getMcv() {
    return mcv;
  }

  /**
   * Linear scan returning the first entry whose value equals the argument exactly
   * (case-sensitive). Returns null for a null argument, an empty list or no match.
   */
  public McvEntry findMcv(String value) {
    if (value == null || mcv.isEmpty()) return null;
    for (McvEntry e : mcv) {
      if (value.equals(e.getValue())) return e;
    }
    return null;
  }

  /**
   * Adds up the entries' frequencies, for example 0.2 and 0.3 give 0.5. An empty list gives 0.0.
   */
  public double mcvFrequencySum() {
    double s = 0.0;
    for (McvEntry e : mcv) {
      s += e.getFrequency();
    }
    return s;
  }
}
