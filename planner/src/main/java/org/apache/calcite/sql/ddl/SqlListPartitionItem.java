/*
 * Holds one entry of a list partition: its name node, a list of value lists and a multi-value
 * flag, all set once in the constructor. The value lists are returned as given, not copied.
 */
package org.apache.calcite.sql.ddl;

import java.util.List;

import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;

public class SqlListPartitionItem {

	private final SqlNode partitionName;
	private final List <SqlNodeList> valuesList;
	private final boolean isMultiValueList;
	
	public SqlListPartitionItem(
			final SqlNode partitionName,
			final List <SqlNodeList> valueList,
			final boolean isMultiValueList) {

		this.partitionName = partitionName;
		this.valuesList = valueList;
		this.isMultiValueList = isMultiValueList;
	}
	
	/**
	 * Returns the name followed by one space, the same text `toString` gives.
	 */
	public String getPartitionName() {
	    	return(partitionName.toString() + " ");
	}
	
	public List <SqlNodeList> getMultiValuesList() {
	    return valuesList;
	}
	
	public boolean isMultiValueList() {
	    return isMultiValueList;
	}
	
	@Override
	public String toString() {
		String retStr = partitionName.toString() + " ";
	 	
		return retStr;
	}
}
