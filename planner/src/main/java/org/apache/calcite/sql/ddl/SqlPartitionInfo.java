/*
 * Holds the parsed PARTITION BY clause of a table definition and renders it back as text. The
 * constructor keeps the partition type and keys, plus whichever partition form was given: named
 * range partitions, named list partitions, a partition count, a fill percentage, or a start with
 * an interval. getPartitionDefs picks one form by a fixed priority and prints it, and unparse
 * writes the type, the keys and that text to a SqlWriter. PlannerUtils helpers turn the value
 * lists into text.
 */
package org.apache.calcite.sql.ddl;

import com.talrotix.planner.PlannerUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlWriter;

public class SqlPartitionInfo {
	
	/**
	 * NONE makes unparse write nothing at all.
	 */
	public enum PartitionType {RANGE, INTERVAL, HASH, LIST, SERIES, NONE}

	private final PartitionType partitionType;
	private final SqlNodeList partitionList;
	private final List<SqlRangePartitionItem> rangePartitionList;
	private final SqlNodeList minValueList;
	private final SqlNodeList intervalValueList;
	private final List<SqlListPartitionItem> listValueList;
	private final SqlNode numOfPartitions;
	private final SqlNode percentFull;
	private final boolean automatic;
	
    public SqlPartitionInfo(PartitionType partitionType, SqlNodeList partitionList, List<SqlRangePartitionItem> rangePartitionList, SqlNodeList minValueList, SqlNodeList intervalValueList,  List<SqlListPartitionItem> listValueList, SqlNode numOfPartitions, SqlNode percentFull, boolean isAutomatic){

        this.partitionType=partitionType;
        this.partitionList=partitionList;
        this.rangePartitionList=rangePartitionList;
        this.minValueList=minValueList;
        this.intervalValueList=intervalValueList;
        this.numOfPartitions=numOfPartitions;
        this.percentFull=percentFull;
        this.listValueList=listValueList;
        this.automatic=isAutomatic;
        
    }
    
    public PartitionType getPartitionType(){
    	return partitionType;
    }

    public String getPartitionKeys(){

    	return PlannerUtils.getValueListAsString(partitionList,"",true);
    	
    }

    public String getMinValueList(){
    	
    	return PlannerUtils.getValueListAsString(minValueList,"MIN",false);
    
    }

	public String getIntervalValueList(){
		
		return PlannerUtils.getValueListAsString(intervalValueList,"INTERVAL",false);

	}
	
	/**
	 * Checks range items first, then list items, then the count, the fill percentage and the
	 * interval. The first one present decides the output, and if none is present the result is
	 * empty.
	 */
	public String getPartitionDefs(){
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		int i = 0;
		
		if(rangePartitionList != null && rangePartitionList.size() > 0) {
			
			for(SqlRangePartitionItem rangePartitionItem: rangePartitionList) {
				
				// Separator before every item but the first: two range items a and b print as a's
				// name, MIN and MAX text, then ", ", then the same for b.
				if(i > 0) pw.print(", ");
				
				pw.print(rangePartitionItem.getPartitionName());
				pw.print(PlannerUtils.getValueListAsString(rangePartitionItem.getMinValueList(),"MIN",false));
				pw.print(PlannerUtils.getValueListAsString(rangePartitionItem.getMaxValueList(),"MAX",false));
				i++;
		
			}
			
		} else if(listValueList != null && listValueList.size() > 0) {
			
			for(SqlListPartitionItem listPartitionItem: listValueList) {
				
				if(i > 0) pw.print(", ");
				
				pw.print(listPartitionItem.getPartitionName());
				// With more than one partition key, each item carries several value lists, and
				// with a single key only its first value list is printed. This relies on
				// partitionList being set whenever list items are.
				if(partitionList.size() > 1){
					
					pw.print(PlannerUtils.getMultiValueListAsString(listPartitionItem.getMultiValuesList(),"VALUES"));
					
				} else {
				
					pw.print(PlannerUtils.getValueListAsString(listPartitionItem.getMultiValuesList().get(0),"VALUES",false));
				
				}
				i++;
			
			}
			
		} else {
			
			if(numOfPartitions != null){
				
				// The count and the fill percentage return at once, so nothing from the writer is
				// used. A percentFull of 80 gives "PERCENT_FULL 80".
				return numOfPartitions.toString();
				
			} else if(percentFull != null){
				
				return "PERCENT_FULL " + percentFull;
				
			} else if(intervalValueList != null){
				
				// Start values get the " STARTING  " prefix with spaces around it, which is why
				// unparse trims this text.
				pw.print(PlannerUtils.getValueListAsString(minValueList," STARTING  ",false));
				pw.print(getIntervalValueList());
				
			} 
			
		}

    	return sw.toString();
	}
	
	public boolean isAutomatic(){
		return automatic;
	}

	/**
	 * Unparses the PARTITION BY clause: the partition type and keys, then the partitions in the
	 * form getPartitionDefs() gives them (a count, a fill percentage, a start and interval, or a
	 * list of named partitions).
	 */
	public void unparse(SqlWriter writer){

		if(partitionType == PartitionType.NONE) return;

		writer.keyword("PARTITION");
		writer.keyword("BY");
		writer.keyword(partitionType.name());
		writer.literal(getPartitionKeys());

		// Same branches as getPartitionDefs(): named partitions are listed in parentheses, a fill
		// percentage stands alone as PERCENT_FULL n, a count or a start and interval follow PARTITIONS.
		if((rangePartitionList != null && rangePartitionList.size() > 0)
				|| (listValueList != null && listValueList.size() > 0)) {

			writer.keyword("PARTITIONS");
			writer.literal("(" + getPartitionDefs() + ")");

		} else if(numOfPartitions == null && percentFull != null) {

			writer.literal(getPartitionDefs());

		} else if(numOfPartitions != null || intervalValueList != null) {

			writer.keyword("PARTITIONS");
			// trim removes the leading space from the STARTING prefix, while a count prints
			// unchanged.
			writer.literal(getPartitionDefs().trim());

		}

		if(automatic) writer.keyword("AUTOMATIC");
	}

}
