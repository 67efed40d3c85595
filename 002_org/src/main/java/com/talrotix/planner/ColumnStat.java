package com.talrotix.planner;

/**
 * Statistics for a single column.
 */
// Constructor arguments, in order:
// 0: collection_timestamp, 1: mode_freq, 2: minimum, 3: maximum
// 4: column name, 5: count, 6: number of nulls, 7: cardinality (uniq vals)
public class ColumnStat {
  private final Double collection_timestamp;
  private final Double mode_frequency;
  private final String min;
  private final String max;
  private final String column_name;
  private final Double count;
  private final Double num_nulls;
  private final Double unique_vals;

  ColumnStat(String collection_timestamp,
      String mode_frequency,
      String min,
      String max,
      String column_name,
      String count,
      String num_nulls,
      String unique_vals) {
    this.collection_timestamp = Double.parseDouble(collection_timestamp);
    this.mode_frequency = Double.parseDouble(mode_frequency);
    this.min = min;
    this.max = max;
    this.column_name = column_name;
    this.count = Double.parseDouble(count);
    this.num_nulls = Double.parseDouble(num_nulls);
    this.unique_vals = Double.parseDouble(unique_vals);
  }

  /**
   * @return the column count
   */
  public Double getCount() {
    return count;
  }

  /**
   * @return the column name
   */
  public String getColumnName() {
    return column_name;
  }

  /**
   * @return the column unique values
   */
  public Double getUniqueVals() {
    return unique_vals;
  }

  /**
   * @return the column number of nulls
   */
  public Double getNumNulls() {
    return num_nulls;
  }

  /**
   * @return the column maximum
   */
  public String getMax() {
    return max;
  }

  /**
   * @return the column minimum
   */
  public String getMin() {
    return min;
  }
}
// End ColumnStat.java
