package org.apache.calcite.rel.rel2endpointop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.midadex.GenericRecord;
import com.midadex.Type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexDigestIncludeType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ReflectiveVisitor;

// Turns literal values from a VALUES clause into typed records for the target table, and
// checks whether a target table has been materialized in an operator tree. Uses
//   private Long stringToEpochMillis(RexBuilder rexBuilder, String value)
// which is declared elsewhere in the class.
public class RelToEndpointConverter implements ReflectiveVisitor {

    //TODO: test this function extensively
    @SuppressWarnings("unchecked")
    private ArrayList<Object> getInsertData(Values input, Type tgtType, RelDataType tgtRowType)
    {
        ArrayList<Object> data = new ArrayList<>();

        //TODO: add type validation and conversion
        List<RelDataTypeField> fieldList = input.getRowType().getFieldList();

        SqlTypeName sourceSqlType=SqlTypeName.ANY;
        SqlTypeName tgtSqlType=SqlTypeName.ANY;
        // i is declared outside the loops so the catch block can name the field being processed
        // when the failure happened.
        int i = 0;

        try {
            for(int j = 0; j < input.getTuples().size(); j++)
            {
                GenericRecord insertRecord = new GenericRecord(tgtType);
                for(i = 0; i < fieldList.size(); i++)
                {
                    final SqlTypeFamily srcTypeFamily = ((RexLiteral) input.getTuples().get(j).get(i)).getTypeName().getFamily();
                    sourceSqlType = ((RexLiteral) input.getTuples().get(j).get(i)).getTypeName();
                    // Source and target columns are matched by position, so the Values row type
                    // and the target type must list their columns in the same order.
                    Class<?> tgtJavatype = tgtType.getColumn(i).getType();
                    RelDataTypeField fieldType = tgtRowType.getFieldList().get(i);
                    tgtSqlType = fieldType.getType().getSqlTypeName();

                    if(tgtJavatype == Long.class && srcTypeFamily == SqlTypeFamily.CHARACTER)
                    {
                        // BigDecimal avoids precision loss; date/time strings are converted separately below
                        final String insertValue = ((RexLiteral) input.getTuples().get(j).get(i)).getValueAs(String.class);
                        // We may have a date/time/datetime/timestamp string, so should try converting it to
                        // epoch millis before assuming all else failed
                        boolean tryStringAsDatTime = false;
                        try
                        {
                            // BigDecimal accepts forms such as "1.5e3", which becomes 1500;
                            // longValueExact throws when there is a fraction or the value is
                            // out of range.
                            insertRecord.put(i, new BigDecimal(insertValue).longValueExact());
                        }
                        catch (Exception e)
                        {
                            // Only columns carrying the "timestamp" property get a second try as
                            // date/time text; for other columns a non-numeric string is reported
                            // as invalid data.
                            if(tgtType.getColumn(i).getProperties().contains("timestamp"))
                                tryStringAsDatTime = true;
                            else
                                throw new RuntimeException(e);
                        }
                        if(tryStringAsDatTime)
                        {

                            RexBuilder rexBuilder = input.getCluster().getRexBuilder();
                            // When the string cannot be converted, the raw text is stored as it
                            // stands in the Long column.
                            final Long epochMillis = stringToEpochMillis(rexBuilder, insertValue);
                            // Put the epoch millis OR the original value into the record
                            if(epochMillis != null)
                                insertRecord.put(i, epochMillis);
                            else
                                insertRecord.put(i, insertValue);
                        }
                    }
                    else if(tgtJavatype == Float.class && srcTypeFamily == SqlTypeFamily.CHARACTER)
                    {
                        insertRecord.put(i, Float.parseFloat(((RexLiteral) input.getTuples().get(j).get(i)).getValueAs(String.class)));
                    }
                    // Numeric and date/time literals going into a string column are stored as their digest text
                    else if((srcTypeFamily == SqlTypeFamily.NUMERIC || srcTypeFamily == SqlTypeFamily.DATE || srcTypeFamily == SqlTypeFamily.TIME|| srcTypeFamily == SqlTypeFamily.TIMESTAMP)
                            && (tgtJavatype == String.class) && !((RexLiteral) input.getTuples().get(j).get(i)).isNull())
                    {
                        // The digest without the type suffix is stored as the column's text.
                        String insertValue = ((RexLiteral) input.getTuples().get(j).get(i)).computeDigest(RexDigestIncludeType.NO_TYPE);
                        insertRecord.put(i, insertValue);
                    }
                    else if (tgtJavatype == ByteBuffer.class && !((RexLiteral) input.getTuples().get(j).get(i)).isNull())
                    {
                        // ByteBuffer type column, checking if need to convert to vector type
                        int nDims = -1;
                        byte[] temp;
                        Type.Column tgtColumn = tgtType.getColumn(i);
                        // Only the first property that yields a vector dimension count is used;
                        // nDims stays -1 when no property names a vector type.
                        for (String prop : tgtColumn.getProperties())
                        {
                            nDims = EndpointOpUtil.getVectorTypeDimensions(prop);
                            if (nDims != -1) {
                                break;
                            }
                        }
                        // A DECIMAL literal is stored as the two's-complement bytes of its
                        // unscaled value, so 1.23 (unscaled 123) becomes the single byte 0x7B and
                        // its scale is not kept.
                        if(((RexLiteral) input.getTuples().get(j).get(i)).getTypeName() == SqlTypeName.DECIMAL)
                        {
                            BigDecimal value = ((RexLiteral) input.getTuples().get(j).get(i)).getValueAs(BigDecimal.class);
                            BigInteger bigInteger = value.unscaledValue();
                            temp = bigInteger.toByteArray();
                        }
                        else if(nDims != -1 && ((RexLiteral) input.getTuples().get(j).get(i)).getTypeName() == SqlTypeName.CHAR)
                        {
                            String value = ((RexLiteral) input.getTuples().get(j).get(i)).getValueAs(String.class);
                            ObjectMapper objectMapper = new ObjectMapper();
                            float[] fArray;
                            try
                            {
                                // The JSON text must be an array of numbers, such as "[1.0, 2.5]";
                                // anything else is reported as unreadable vector data for this
                                // column.
                                fArray = objectMapper.readValue(value, float[].class);
                            }
                            catch (Exception e)
                            {
                                throw new RuntimeException("Unable to read vector data for column:" + tgtColumn.getName());
                            }
                            if (fArray.length != nDims)
                                throw new RuntimeException("Unmatched vector dimensions: " + nDims + " for column:" + tgtColumn.getName());
                            // Each float takes 4 bytes in little-endian order, so a 3-dimension
                            // vector [1.0, 2.0, 3.0] becomes a 12-byte buffer.
                            temp = new byte[4 * fArray.length];
                            ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().put(fArray);
                        }
                        else
                        {
                            temp = ((RexLiteral) input.getTuples().get(j).get(i)).getValueAs(byte[].class);
                        }
                        insertRecord.put(i, ByteBuffer.wrap(temp));
                    }
                    else if(srcTypeFamily == SqlTypeFamily.NUMERIC && fieldType.getType().getFamily() == SqlTypeFamily.NUMERIC && !((RexLiteral) input.getTuples().get(j).get(i)).isNull())
                    {
                        Comparable value = ((RexLiteral) input.getTuples().get(j).get(i)).getValue();
                        Object newValue = null;
                        Class<?> clazz = tgtType.getColumn(i).getType();
                        // If the literal already has the column's Java class, it is stored as is
                        // with no conversion.
                        if (clazz == value.getClass()) {
                            newValue = value;
                        } else {
                            // Going through the string form keeps every digit, so 3.0 stored into
                            // an Integer column becomes 3, while 3.5 throws and is reported as
                            // invalid data for this field.
                            final BigDecimal val = new BigDecimal (value.toString());
                            // the *ValueExact conversions throw on loss of precision
                            if (clazz == Long.class)
                                newValue = clazz.cast(val.longValueExact());
                            if (clazz == Integer.class)
                                newValue = clazz.cast(val.intValueExact());
                            if (clazz == Short.class)
                                newValue = clazz.cast(val.shortValueExact());
                            if (clazz == Byte.class)
                                newValue = clazz.cast(val.byteValueExact());
                            // Double and Float targets round rather than throw, so digits beyond
                            // their precision are lost.
                            if (clazz == Double.class)
                                newValue = clazz.cast(val.doubleValue());
                            if (clazz == Float.class)
                                newValue = clazz.cast(val.floatValue());
                        }
                        insertRecord.put(i, newValue);
                    }
                    else if(sourceSqlType == SqlTypeName.CHAR && tgtSqlType == SqlTypeName.INTEGER && !((RexLiteral) input.getTuples().get(j).get(i)).isNull())
                    {
                        String value = ((RexLiteral) input.getTuples().get(j).get(i)).getValueAs(String.class);
                        Integer newValue = Integer.parseInt(value);
                        insertRecord.put(i, newValue);
                    }
                    // Booleans are stored as Integer 1/0
                    else if(((RexLiteral) input.getTuples().get(j).get(i)).getTypeName() == SqlTypeName.BOOLEAN)
                    {
                        // isAlwaysTrue is true only for a TRUE literal, so both FALSE and a null
                        // BOOLEAN are stored as 0.
                        insertRecord.put(i, Boolean.valueOf(((RexLiteral) input.getTuples().get(j).get(i)).isAlwaysTrue()) ? 1 : 0);
                    }
                    else
                    {
                        // Any case not handled above, including nulls, relies on RexLiteral
                        // converting to the column's Java class; an unsupported class fails and is
                        // reported as invalid data.
                        insertRecord.put(i, ((RexLiteral) input.getTuples().get(j).get(i)).getValueAs(tgtType.getColumn(i).getType()));
                    }
                }
                data.add(insertRecord);
            }
            return data;
        } catch (Exception e) {
            // Every failure, including the vector errors above, is rethrown with only the field
            // name, and the cause is dropped; no partial list is returned.
            throw new RuntimeException("Invalid data value supplied for " +  fieldList.get(i).getName());
        }
    }

    /**
     * Checks whether the target table is materialized in the given operator tree.
     * @param input - input EndpointOp
     * @param targetTableName - name of the target table
     * @return false if the input is null or the target table is read by a non-materialized
     *         join or projection, true otherwise
     */
    boolean isTargetTableMaterialized(EndpointOperator input, String targetTableName) {
        List<EndpointOperator> inputs = new ArrayList<>();
        if(input == null)
            return false;
        // A join is judged by its inputs; a join with no inputs that still names the target table
        // counts as unmaterialized.
        if(input instanceof JoinOp) {
            inputs.addAll(((JoinOp)input).getInputs());
            if(inputs.isEmpty() && (((JoinOp)input).tableNames.contains(targetTableName)))
                return false;
        }
        else
            inputs.add(input);
        for(EndpointOperator currentOp: inputs) {
            if(currentOp instanceof JoinOp) {
                // Cannot get input corner relation on an unmaterialized join with a targetTable
                if(((JoinOp)currentOp).tableNames.contains(targetTableName))
                    return false;
                // The recursion descends into a nested join's inputs, and any false found below
                // stops the whole search.
                if(!isTargetTableMaterialized(currentOp, targetTableName))
                    return false;
            }
            else if(currentOp instanceof CreateProjectionOp &&
                    !currentOp.isMaterialized()) {
                // An unmaterialized projection either reads the target table itself, which fails,
                // or passes the search on to its single input.
                if(((CreateProjectionOp)currentOp).getInputTableName().equals(targetTableName))
                    return false;
                else if(!isTargetTableMaterialized(currentOp.getInput(), targetTableName))
                    return false;
            }
        }
        // Operators of other kinds, and an empty input list, leave the result true.
        return true;
    }

}
