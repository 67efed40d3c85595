/*
 * Holds column statistics for one table, keyed by column name, together with a row count. One
 * constructor takes only a count and leaves the column map empty. The other fetches statistics for
 * the named table and builds a ColumnStat from each column's string map, including a JSON list of
 * most-common values parsed into McvEntry objects.
 */
package com.talrotix.planner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.midadex.MidaDexException;
import com.midadex.protocol.ShowStatisticsResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Per-table collection of ColumnStat instances, loaded from a
// ShowStatisticsResponse.  Also carries the table row count.

public class TableStats {
	/**
	 * Keyed by each entry's column_name; a repeated name keeps the later entry.
	 */
	private final Map<String,ColumnStat> columnStatsList;

	/**
	 * Stays null when the fetched response has no statistics entries.
	 */
	private Double rowCount;

	public static Logger log = LoggerFactory.getLogger(TableStats.class);


	TableStats(long rowCnt){
		columnStatsList = new HashMap<String,ColumnStat>();
		rowCount = (double) rowCnt;
	}

	// Populate columnStatsList from the first entry of the statistics
	// response; a missing "mode" is treated as empty.
	TableStats(Map<String,String> connectionOptions, String tableName) throws MidaDexException {
		ArrayList<String> tableNames = new ArrayList<String>();
		HashMap<String,String> options = new HashMap<String,String>();
		tableNames.add(tableName);

		ShowStatisticsResponse statisticsResponse=MetadataUtils.showStatistics(tableNames, options,connectionOptions);
		columnStatsList = new HashMap<String,ColumnStat>();
		// Only the first list is read, the one for the single table requested. A missing or empty
		// map leaves no columns and a null row count.
		if ( (statisticsResponse.getStastisticsMap()!=null) && (statisticsResponse.getStastisticsMap().size()>0)){
			for (Map<String, String> colStat : statisticsResponse.getStastisticsMap().get(0)) {
				String modeVal = colStat.get("mode");
				if (modeVal == null) modeVal="";
				List<McvEntry> mcv = parseMcv(colStat.get("mcv"));
				ColumnStat columnStats=new ColumnStat(colStat.get("collection_timestamp"),
						colStat.get("mode_frequency"),
						modeVal,
						colStat.get("min"),
						colStat.get("max"),
						colStat.get("column_name"),
						colStat.get("count"),
						colStat.get("num_nulls"),
						colStat.get("unique_vals"),
						mcv);
				// Overwritten for each column, so the last column's count becomes the table's row
				// count.
				rowCount=columnStats.getCount();
				columnStatsList.put(columnStats.getColumnName(),columnStats);
				log.debug("statistics found for column:"+colStat.get("column_name"));
				log.debug("column statistics:"+ columnStats);
			}
		}
	}

	/**
	 * Expects a JSON array of objects with value and frequency. An element lacking either is
	 * dropped, so [{"value":"a","frequency":0.4},{"value":"b"}] gives one entry. A non-array, a
	 * parse error or empty input gives an empty list.
	 */
	private static List<McvEntry> parseMcv(String json) {
		if (json == null || json.isEmpty()) return Collections.<McvEntry>emptyList();
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode root = mapper.readTree(json);
			if (!root.isArray()) return Collections.<McvEntry>emptyList();
			List<McvEntry> out = new ArrayList<McvEntry>(root.size());
			for (JsonNode el : root) {
				JsonNode v = el.get("value");
				JsonNode f = el.get("frequency");
				if (v != null && f != null) {
					out.add(new McvEntry(v.asText(), f.asDouble()));
				}
			}
			return out;
		} catch (Exception e) {
			log.debug("Failed to parse mcv json, ignoring: " + e.getMessage());
			return Collections.<McvEntry>emptyList();
		}
	}

	/**
	 * Returns the field itself, so callers share the live map.
	 */
	public Map<String, ColumnStat> getColumnStatsList() {
		return columnStatsList;
	}

	/**
	 * Null for a column with no statistics.
	 */
	ColumnStat getColumnStat(String columnName){
		return columnStatsList.get(columnName);
	}

	Double getRowCount() {
		return rowCount;
	}
}
