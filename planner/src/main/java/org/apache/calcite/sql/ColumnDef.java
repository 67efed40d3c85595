/*
 * Holds one DDL column definition: its name, type name, array flag and dimensions, default value,
 * comment and attribute nodes. When built, it derives nullability, the primary-key flag, precision
 * and scale from those attributes. The main constructor scans the attribute list twice, first for
 * bare lengths and then for named flags. The copy constructor takes every field from another
 * instance as is, including the same list objects.
 */
package org.apache.calcite.sql;

import java.util.ArrayList;
import java.util.List;

public class ColumnDef {
    private final String columnDefName;

    private final String dataType;
    private Boolean isNull = false;
    private boolean isArray = false;
    private List<Integer> arrDims = new ArrayList<>();
    private Integer scale;
    private Integer precision;
    private boolean isPK = false;

    private final SqlNodeList AttributeList;
    private final SqlNode defaultValue;
    private final SqlNode columnComment;

    public ColumnDef(ColumnDef def){
        this.columnDefName = def.columnDefName;
        this.dataType = def.dataType;
        this.isNull = def.isNull;
        this.isArray = def.isArray;
        this.arrDims = def.arrDims;
        this.precision = def.precision;
        this.scale = def.scale;
        this.isPK = def.isPK;
        this.defaultValue = def.defaultValue;
        this.AttributeList = def.AttributeList;
        this.columnComment = def.columnComment;
    }

    /**
     * AttributeList must be non-null and hold only SqlColumnAttributeNode elements, because every
     * element is cast without a check.
     */
    public ColumnDef(String columnDefName, String sqlTypeName, boolean isArray, List<Integer> arrDims, SqlNode defaultValue,  SqlNodeList AttributeList, SqlNode columnComment){
        this.columnDefName = columnDefName;
        this.dataType = sqlTypeName;
        this.isArray = isArray;
        this.arrDims = arrDims;
        this.AttributeList = AttributeList;
        this.defaultValue = defaultValue;
        this.columnComment = columnComment;

        // Collects, in order, the Length of each attribute that has no AttributeString; the loop
        // stops once four values are held, so later lengths are ignored.
        ArrayList<Integer> TotalInts = new ArrayList<Integer>();
        for(int i = 0; i< AttributeList.size(); i++){
            if(((SqlColumnAttributeNode) AttributeList.get(i)).AttributeString == null){
                TotalInts.add(((SqlColumnAttributeNode) AttributeList.get(i)).Length);
            }
            if(TotalInts.size() > 3) break;
        }

        // Attribute strings are compared case-sensitively: "nullable" sets isNull and
        // "primary_key" sets isPK, and both stay false when absent.
        for(int i = 0; i< AttributeList.size(); i++){
            String attribute = ((SqlColumnAttributeNode) AttributeList.get(i)).AttributeString;

            if(attribute != null && attribute.equals("nullable"))
                this.isNull = true;

            if(attribute != null && attribute.equals("primary_key"))
                this.isPK = true;
        }
        // Precision and scale default to 0 for every type; only the types matched below, compared
        // ignoring case, read the collected lengths.
        this.precision = 0;
        this.scale = 0;
        if(sqlTypeName.equalsIgnoreCase("DECIMAL") || sqlTypeName.equalsIgnoreCase("NUMERIC")){
            // For DECIMAL(10,2) the lengths are [10, 2], giving precision 10 and scale 2;
            // DECIMAL(10) gives precision 10 and scale 0; any third or fourth length is unused.
            if(TotalInts.size() > 1){
                this.precision = TotalInts.get(0);
                this.scale = TotalInts.get(1);
            }else if (TotalInts.size() == 1){
                this.precision = TotalInts.get(0);
            }
        }else if(sqlTypeName.equalsIgnoreCase("VARCHAR") ||
                sqlTypeName.equalsIgnoreCase("CHAR") ||
                sqlTypeName.equalsIgnoreCase("STRING") ||
                sqlTypeName.equalsIgnoreCase("BINARY")){
            // For VARCHAR(32) the lengths are [32], so precision becomes 32 and scale stays 0.
            if(TotalInts.size() > 0){
                this.precision = TotalInts.get(0);
            }
        }
    }

    public String getColumnDefName() {
        return columnDefName;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Returns the first positive Length among all attributes, including those that carry an
     * AttributeString, or 0 when none is positive.
     */
    public Integer getCharLength() {
        for(int i = 0; i < AttributeList.size(); i++){
            if(((SqlColumnAttributeNode) AttributeList.get(i)).Length > 0){
                return ((SqlColumnAttributeNode) AttributeList.get(i)).Length;
            }
        }

        return 0;
    }
    public boolean isArray() {
        return isArray;
    }

    public List<Integer> getArrayDims(){
        return arrDims;
    }

    public boolean isNull() {
        return isNull;
    }
    public boolean isPK() {
        return isPK;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Integer getScale() {
        return scale;
    }

    public SqlNodeList getAttributeList(){
        return AttributeList;
    }

    public SqlNode getColumnComment() {
        return columnComment;
    }

    public SqlNode getDefaultValue(){
        return defaultValue;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(columnDefName);
        buf.append(' ');
        buf.append(dataType);
        // The main constructor sets a missing precision or scale to 0, so only positive values
        // are printed: VARCHAR(32), DECIMAL(10,2), or INTEGER with no parentheses.
        if(precision != null && precision > 0){
            buf.append('(');
            buf.append(precision);
            if (scale != null && scale > 0) {
                buf.append(',');
                buf.append(scale);
            }
            buf.append(')');
        }
        return buf.toString();
    }
}
