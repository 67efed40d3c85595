/*
 * Holds one named range partition with its MIN and MAX value lists, which SqlPartitionInfo reads
 * when printing range definitions.
 */
package org.apache.calcite.sql.ddl;

import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;

public class SqlRangePartitionItem {
	
	private final SqlNode partitionName;
	private final SqlNodeList  minValueList;
	private final SqlNodeList  maxValueList;
	
	public SqlRangePartitionItem(SqlNode partitionName, SqlNodeList minValueList, SqlNodeList maxValueList){
		
		this.partitionName=partitionName;
		this.minValueList=minValueList;
		this.maxValueList=maxValueList;
		
	}
	
	public String getPartitionName(){
		
		// The trailing space separates the name from the MIN text printed right after it.
		return partitionName.toString()+ " ";
	}
	
	public SqlNodeList getMaxValueList(){
		
		return maxValueList;
		
	}
	
	public SqlNodeList getMinValueList(){
		return minValueList;
	}


}
