/*
 * Holds one table's per-column statistics, keyed by column name, plus a row count. One constructor
 * takes a known row count and leaves the map empty. The other fetches statistics through
 * MetadataUtils.showStatistics for a single table and builds a ColumnStat from each column entry
 * in the first result list. Its row count is copied from each column's count as it goes, so it
 * stays null when no statistics come back.
 */
package com.talrotix.planner;

import com.midadex.MidaDexException;
import com.midadex.protocol.ShowStatisticsResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableStats {
    /**
     * Keyed by column name; a repeated name in the response overwrites the earlier entry.
     */
    private final Map<String, ColumnStat> columnStatsList;
    private Double rowCount;
    public static Logger log = LoggerFactory.getLogger(TableStats.class);

    TableStats(long rowCnt) {
        this.columnStatsList = new HashMap<String, ColumnStat>();
        rowCount = (double)rowCnt;
    }
    TableStats(Map<String, String> connectionOptions, String tableName) throws MidaDexException
    {
        ArrayList<String> tableNames = new ArrayList<>();
        // Must be mutable, because showStatistics adds no_error_if_not_exists to it.
        HashMap<String, String> options = new HashMap<>();
        tableNames.add(tableName);

        ShowStatisticsResponse statisticsResponse = MetadataUtils.showStatistics(tableNames, options, connectionOptions);
        this.columnStatsList = new HashMap<String, ColumnStat>();
        if (statisticsResponse.getStastisticsMap() != null && statisticsResponse.getStastisticsMap().size() > 0) {
            // Only one table was requested, so its stats are the first entry
            for(Map<String, String> colStat: (List<Map<String, String>>) (List) statisticsResponse.getStastisticsMap().get(0)) {
                ColumnStat columnStats = new ColumnStat(colStat.get("collection_timestamp"),
                        colStat.get("mode_frequency"),
                        colStat.get("min"),
                        colStat.get("max"),
                        colStat.get("column_name"),
                        colStat.get("count"),
                        colStat.get("num_nulls"),
                        colStat.get("unique_vals")
                );
                // Overwritten on every column, so the final value is the last column's count;
                // columns counted 100 then 98 leave 98.
                rowCount = columnStats.getCount();
                this.columnStatsList.put(columnStats.getColumnName(),columnStats);
                log.debug("statistics found for column:" + colStat.get("column_name"));
                log.debug("column statistics:" + columnStats);
            }
        }
    }
    /**
     * Returns the live internal map, not a copy.
     */
    public Map<String, ColumnStat> getColumnStatsList() {
        return this.columnStatsList;
    }
    ColumnStat getColumnStat(String columnName) {
        return this.columnStatsList.get(columnName);
    }
    /**
     * Null when the fetching constructor found no column statistics.
     */
    Double getRowCount() {
        return this.rowCount;
    }

}
