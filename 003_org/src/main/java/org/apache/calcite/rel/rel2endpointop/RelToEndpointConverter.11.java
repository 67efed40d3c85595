/*
 * Converts the literal rows of a Values node into records shaped by a target Type for an insert,
 * and checks whether an operator tree reads a table without materializing it first. getInsertData
 * visits every cell of every tuple and picks one conversion from three things: the literal's type
 * family, the Java class of the target column, and that column's property strings. It collects one
 * record per tuple. Afterwards it may drop default-marked columns and retype as strings the
 * timestamp columns that held unparsable text, writing the reduced schema into the caller's
 * options map. isTargetTableMaterialized recurses through join and projection operators.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.midadex.GenericRecord;
import com.midadex.Type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexDigestIncludeType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql2rel.TalrotixConvertletTable;
import org.apache.calcite.util.ReflectiveVisitor;

public class RelToEndpointConverter implements ReflectiveVisitor {

    /**
     * Marks value errors whose own message should reach the caller; getInsertData rethrows it
     * unchanged instead of wrapping it in the generic per-column message.
     */
    private static final class InvalidInsertValueException extends RuntimeException
    {
        InvalidInsertValueException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Columns are matched by position: cell i of each tuple is cast to RexLiteral and paired with
     * column i of tgtType and field i of the input row type, so tgtType needs at least as many
     * columns as that row type. Zero tuples give an empty list. Columns are dropped only when
     * options is non-null; defaultMarkerCols holds target column indexes to remove.
     */
    private ArrayList<Object> getInsertData(Values input, Type tgtType, RelDataType tgtRowType, Map<String, String> options, Set<Integer> defaultMarkerCols)
    {
        ArrayList<Object> data = new ArrayList<>();
        List<RelDataTypeField> fieldList = input.getRowType().getFieldList();

        // Each cell reassigns both names before any branch reads them.
        SqlTypeName sourceSqlType = SqlTypeName.ANY;
        SqlTypeName tgtSqlType = SqlTypeName.ANY;

        // Columns whose timestamp values could only be kept as strings
        Set<Integer> stringTimestampCols = new HashSet<>();

        // Declared outside the loops so the error message can name the failing column
        int i = 0;

        // Any failure inside the loops, AssertionError included, is reported through the handlers
        // below using the column index i that was current when it failed.
        try
        {
            for (int j = 0; j < input.getTuples().size(); j++)
            {
                GenericRecord insertRecord = new GenericRecord(tgtType);
                for (i = 0; i < fieldList.size(); i++)
                {
                    // The family drives most branch choices; the exact type name read next is used
                    // only for the CHAR-to-INTEGER case.
                    SqlTypeFamily srcTypeFamily = ((RexLiteral)input.getTuples().get(j).get(i)).getTypeName().getFamily();
                    sourceSqlType = ((RexLiteral)input.getTuples().get(j).get(i)).getTypeName();
                    Class<?> tgtJavatype = tgtType.getColumn(i).getType();

                    RelDataTypeField fieldType = fieldList.get(i);
                    tgtSqlType = fieldType.getType().getSqlTypeName();

                    // A character literal bound for a Long column is parsed through BigDecimal
                    // first, so "12.7" stores 12 (longValue drops the fraction) and "1e3" stores
                    // 1000.
                    if ((tgtJavatype == Long.class) && (srcTypeFamily == SqlTypeFamily.CHARACTER))
                    {
                        String insertValue = ((RexLiteral)input.getTuples().get(j).get(i)).getValueAs(String.class);

                        // support string timestamps
                        boolean tryStringAsDatTime = false;

                        try
                        {
                            insertRecord.put(i, new BigDecimal(insertValue).longValue());
                        }
                        catch (Exception ex)
                        {
                            //
                            // check to see if this column was defined as a timestamp
                            //
                            if (tgtType.getColumn(i).getProperties().contains("timestamp"))
                                tryStringAsDatTime = true;
                            else
                                throw ex;
                        }

                        // Only reached after the numeric parse failed on a column carrying the
                        // "timestamp" property; on any other column the parse error is rethrown
                        // and reported by the outer catch.
                        if (tryStringAsDatTime)
                        {
                            RexBuilder rexBuilder = input.getCluster().getRexBuilder();
                            // A null result keeps the raw text and records the column index, so
                            // the schema rewrite below retypes that column as String.
                            Long epochMillis = stringToEpochMillis(rexBuilder, insertValue);

                            if (epochMillis != null)  // null means unrecognized formats
                                insertRecord.put(i, epochMillis);
                            else
                            {
                                // save it as a string
                                insertRecord.put(i, insertValue);

                                // save the column index
                                stringTimestampCols.add(i);
                            }
                        }  // end string as timestamp
                    }
                    else if ((tgtJavatype == Float.class) && (srcTypeFamily == SqlTypeFamily.CHARACTER))
                        insertRecord.put(i, Float.parseFloat(((RexLiteral)input.getTuples().get(j).get(i)).getValueAs(String.class)));
                    else if (((srcTypeFamily != SqlTypeFamily.NUMERIC) &&
                                    (srcTypeFamily != SqlTypeFamily.DATE) &&
                                    (srcTypeFamily != SqlTypeFamily.TIME) &&
                                    (srcTypeFamily != SqlTypeFamily.TIMESTAMP)) ||
                                    (tgtJavatype != String.class) ||
                                    (((RexLiteral)input.getTuples().get(j).get(i)).isNull()))
                        if ((tgtJavatype == ByteBuffer.class) && !(((RexLiteral)input.getTuples().get(j).get(i)).isNull()))
                        {
                            // The target JavaType is a ByteBuffer, which is given for decimal as well vectors.
                            // Decimals are stored as the bytes of their unscaled value.
                            // Unlike decimals, vectors are not encoded that way. Instead, the byte
                            // stream contains the native floating point representation of the vector values. We need to
                            // do some extra work for vectors that haven't been done for decimals
                            
                            int nDims = -1;
                            // Both decimals and vectors arrive with a ByteBuffer target class, so
                            // the column properties decide which encoding applies.
                            Type.Column tgtColumn = tgtType.getColumn(i); 
                            for (String prop : tgtColumn.getProperties())
                            {
                                // The first property that yields something other than -1 gives the
                                // vector dimension; if every property yields -1, the column is not
                                // treated as a vector.
                                nDims = EndpointOpUtil.getVectorTypeDimensions(prop);
                                if (nDims != -1)
                                    break;
                            }

                            byte[] temp;
                            // A decimal becomes the big-endian two's-complement bytes of its
                            // unscaled value, e.g. 12.34 at scale 2 has unscaled value 1234,
                            // giving bytes 0x04 0xD2.
                            if (((RexLiteral)input.getTuples().get(j).get(i)).getTypeName() == SqlTypeName.DECIMAL)
                            {
                                BigDecimal value = ((RexLiteral)input.getTuples().get(j).get(i)).getValueAs(BigDecimal.class);
                                BigInteger bigInteger = value.unscaledValue();
                                temp = bigInteger.toByteArray();
                            }
                            else if (nDims != -1 && ((RexLiteral)input.getTuples().get(j).get(i)).getTypeName() == SqlTypeName.CHAR)
                            {
                                String value = ((RexLiteral)input.getTuples().get(j).get(i)).getValueAs(String.class);
                                float[] fArray = null;
                                try
                                {
                                   // Vector text is read as a JSON array of floats such as "[1.0,
                                   // 2.5]"; any parse failure becomes a message naming the column.
                                   fArray = new ObjectMapper().readValue(value, float[].class);
                                }
                                catch (Exception ex)
                                {
                                    // well we didn't get a vector worth putting. 
                                    throw new RuntimeException("Unable to read vector data for column:" + tgtColumn.getName());
                                }
                                
                                // The array length must equal the declared dimension count, so
                                // "[1.0, 2.5]" into a 3-dimensional column is rejected.
                                if (fArray.length != nDims)
                                    throw new RuntimeException("Unmatched vector dimensions: " + nDims + " for column:" + tgtColumn.getName());
                                // Each float takes Float.BYTES (4) bytes, so three dimensions give
                                // 12 bytes, written little-endian whatever the platform byte
                                // order.
                                temp = new byte[Float.BYTES*fArray.length];
                                ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().put(fArray);
                            }
                            else
                                temp = ((RexLiteral)input.getTuples().get(j).get(i)).getValueAs(byte[].class);
                            // ByteBuffer.wrap shares the array rather than copying it.
                            insertRecord.put(i, ByteBuffer.wrap(temp));
                        }
                        else if (((srcTypeFamily == SqlTypeFamily.NUMERIC) && (fieldType.getType().getFamily() == SqlTypeFamily.NUMERIC))
                                    && !(((RexLiteral)input.getTuples().get(j).get(i)).isNull()))
                        {
                            // A value already of the column's class is stored as is; any other
                            // value is passed through its string form into BigDecimal.
                            Comparable value = ((RexLiteral)input.getTuples().get(j).get(i)).getValue();
                            Object newValue = null;
                            Class<?> clazz = tgtType.getColumn(i).getType();
                            if (clazz == value.getClass())
                                newValue = value;
                            else
                            {
                                BigDecimal val = new BigDecimal(value.toString());
                                // The exact conversions throw ArithmeticException when a fraction
                                // or range would be lost, e.g. 3.5 into Integer or 300 into Byte,
                                // and the outer catch reports the column; Double and Float only
                                // round.
                                if (clazz == Long.class)
                                    newValue = clazz.cast(val.longValueExact());
                                if (clazz == Integer.class)
                                    newValue = clazz.cast(val.intValueExact());
                                if (clazz == Short.class)
                                    newValue = clazz.cast(val.shortValueExact());
                                if (clazz == Byte.class)
                                    newValue = clazz.cast(val.byteValueExact());
                                if (clazz == Double.class)
                                    newValue = clazz.cast(val.doubleValue());
                                if (clazz == Float.class)
                                    newValue = clazz.cast(val.floatValue());
                            }
                            insertRecord.put(i, newValue);
                        }
                        else if (sourceSqlType == SqlTypeName.CHAR && (tgtSqlType == SqlTypeName.INTEGER) && !(((RexLiteral)input.getTuples().get(j).get(i)).isNull()))
                        {
                            // Integer.parseInt accepts only plain integer text, so "42" stores 42
                            // while "4.2" or " 42" throws NumberFormatException, reported for this
                            // column.
                            String value = ((RexLiteral)input.getTuples().get(j).get(i)).getValueAs(String.class);

                            Integer newValue = Integer.parseInt(value);

                            insertRecord.put(i, newValue);
                        }
                        else if ((srcTypeFamily == SqlTypeFamily.CHARACTER)
                                && (tgtType.getColumn(i).getProperties().contains("boolean"))
                                && !(((RexLiteral)input.getTuples().get(j).get(i)).isNull()))
                        {
                            String value = ((RexLiteral)input.getTuples().get(j).get(i)).getValueAs(String.class);

                            // A null result means the text is not a boolean; that error keeps its
                            // own message, and valid values are stored as 1 or 0.
                            Boolean newValue = TalrotixConvertletTable.parseBoolean(value);

                            if (newValue == null)
                                throw new InvalidInsertValueException("invalid input syntax for type boolean: \"" + value + "\"");

                            insertRecord.put(i, newValue ? 1 : 0);
                        }
                        else if (((RexLiteral)input.getTuples().get(j).get(i)).getTypeName() == SqlTypeName.BOOLEAN)
                            insertRecord.put(i, ((RexLiteral)input.getTuples().get(j).get(i)).isAlwaysTrue() ? 1 : 0);
                        else
                            insertRecord.put(i, ((RexLiteral)input.getTuples().get(j).get(i)).getValueAs(tgtType.getColumn(i).getType()));
                    else
                    {
                        // A numeric or datetime literal going into a string column: insert
                        // the literal's text without its type.
                        String insertValue = ((RexLiteral)input.getTuples().get(j).get(i)).computeDigest(RexDigestIncludeType.NO_TYPE);
                        insertRecord.put(i, insertValue);
                    }
                }

                // Records are appended in tuple order, one per tuple.
                data.add(insertRecord);
            } // for each tuple
        }
        catch (InvalidInsertValueException ex)
        {
            // Caught first, so the generic handler below never replaces its message.
            throw ex;
        }
        catch (Exception | AssertionError ex)
        {
            // i still holds the inner loop's index at the failure, so the message names the column
            // being converted.
            throw new RuntimeException("Invalid data value supplied for " + fieldList.get(i).getName());
        }

        //
        // Drop the columns marked as defaults from the records and send
        // string timestamps as string columns
        //
        if (options != null
            && !data.isEmpty()
            && (!defaultMarkerCols.isEmpty() || !stringTimestampCols.isEmpty()))
        {
            // keep is indexed by target column, so every index in defaultMarkerCols must lie in
            // 0..colCount-1 or the assignment below throws ArrayIndexOutOfBoundsException.
            int colCount = tgtType.getColumnCount();
            boolean[] keep = new boolean[colCount];
            Arrays.fill(keep, true);

            // which columns do we keep?
            for (int col : defaultMarkerCols)
                keep[col] = false;

            // create the reduced schema
            List<Type.Column> partialColumns = new ArrayList<>();
            // The reduced schema lists kept columns in their original order.
            for (int col = 0; col < colCount; col++)
            {
                if (keep[col])
                {
                    Type.Column tcol = tgtType.getColumn(col);
                    if (stringTimestampCols.contains(col))
                    {
                        //
                        // we want the special timestamp -- we're expecting a string
                        //
                        List<String> props = new ArrayList<>();

                        // A retyped timestamp column keeps only the nullable property and becomes
                        // String-typed; its other properties are left out.
                        if (tcol.isNullable())
                            props.add("nullable");

                        partialColumns.add(new Type.Column(tcol.getName(), String.class, props));
                    }
                    else
                        partialColumns.add(new Type.Column(tcol.getName(), tcol.getType(), tcol.getProperties()));
                }
            }

            // All rows share this one reduced type.
            Type partialType = new Type(partialColumns);

            // copy the data
            ArrayList<Object> newData = new ArrayList<>();
            for (Object row : data)
            {
                GenericRecord oldRec = (GenericRecord)row;
                GenericRecord newRec = new GenericRecord(partialType);

                // newIdx advances only for kept columns, so values shift left: with four columns
                // and default marker {1}, old columns 0, 2 and 3 land at 0, 1 and 2.
                for (int col = 0, newIdx = 0; col < colCount; col++)
                {
                    if (keep[col])
                    {
                        Object value = oldRec.get(col);

                        // Rows whose cell did parse to epoch millis are turned into text here, so
                        // every cell of a retyped column is a string, e.g. 1000L becomes "1000";
                        // nulls stay null.
                        if (stringTimestampCols.contains(col) && value != null)
                            value = value.toString();
                        newRec.put(newIdx++, value);
                    }
                }
                newData.add(newRec);
            }
            data = newData;

            // The caller's map is updated in place, so the reduced schema text travels with the
            // rewritten records.
            options.put("request_schema_str", partialType.getBaseDefinition());
        }
        return data;
    }

    /**
     * Returns false if input is null, or if the target table is named by a join or read by an
     * unmaterialized projection anywhere along the searched paths; otherwise returns true.
     */
    boolean isTargetTableMaterialized(EndpointOperator input, String targetTableName)
    {
        List<EndpointOperator> inputs = new ArrayList<>();

        if (input == null)
            return false;

        if (input instanceof JoinOp)
        {
            inputs.addAll(((JoinOp)input).getInputs());
            // A join with no child operators is judged only by its own table names.
            if (inputs.isEmpty() && ((JoinOp)input).tableNames.contains(targetTableName))
                return false;
        }
        else
            inputs.add(input);
        // Operators other than joins and unmaterialized projections are neither checked nor
        // searched below.
        for (EndpointOperator currentOp : inputs)
        {
            if (currentOp instanceof JoinOp)
            {
                if (((JoinOp)currentOp).tableNames.contains(targetTableName))
                    return false;
                // Recursing on a nested join scans that join's own children.
                if (!(isTargetTableMaterialized(currentOp, targetTableName)))
                    return false;
            }
            else if ((currentOp instanceof CreateProjectionOp) && !currentOp.isMaterialized())
            {
                if (((CreateProjectionOp)currentOp).getInputTableName().equals(targetTableName))
                    return false;
                // A projection whose input is null makes the recursion return false, so such a
                // projection counts as not materialized.
                if (!(isTargetTableMaterialized(currentOp.getInput(), targetTableName)))
                    return false;
            }
        }
        return true;
    }

}
