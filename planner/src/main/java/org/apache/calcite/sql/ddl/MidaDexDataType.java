package org.apache.calcite.sql.ddl;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

/**
 * A SQL type as the database stores it: a base data type (int, long, float, double, string or
 * bytes, with its Java class) and an optional column property that refines it (int8, int16,
 * boolean, timestamp, ulong, datetime, date, time, decimal(p,s), charN, wkt, uuid, json, ipv4,
 * vector(n) or array(element,dimension)). It is the reverse of TalrotixTable.createType.
 */
public class MidaDexDataType {
    private final String dataType;
    private final String property;
    private final Class<?> typeClass;

    private MidaDexDataType(String dataType, String property) {
        this.dataType = dataType;
        this.property = property;
        switch (dataType) {
            case "int":    this.typeClass = Integer.class; break;
            case "long":   this.typeClass = Long.class; break;
            case "float":  this.typeClass = Float.class; break;
            case "double": this.typeClass = Double.class; break;
            case "bytes":  this.typeClass = ByteBuffer.class; break;
            default:       this.typeClass = String.class; break;
        }
    }

    /**
     * Maps a SQL type name, as written in DDL (INT, DEC, STRING, ...) or as a SqlTypeName name,
     * to the database type.
     *
     * @param sqlTypeName the SQL type name, in any case
     * @param subType an explicit column property that replaces the one derived from the type, or
     *     empty
     * @param precision the declared length or precision, or 0 when none was given
     * @param scale the declared scale
     * @param isArray whether the column is an array of sqlTypeName
     * @param arrayDims the array's declared dimensions, or null; only the first is kept
     */
    public static MidaDexDataType getMidaDexDataType(String sqlTypeName, String subType, int precision,
            int scale, boolean isArray, List<Integer> arrayDims) {
        String typeName = sqlTypeName.toUpperCase(Locale.ROOT);
        MidaDexDataType type;
        if (isArray) {
            int dim = (arrayDims != null && !arrayDims.isEmpty() && arrayDims.get(0) > 0) ? arrayDims.get(0) : -1;
            type = new MidaDexDataType("string", "array(" + arrayElementName(typeName) + "," + dim + ")");
        } else {
            type = scalarType(typeName, precision, scale);
        }
        if (subType != null && !subType.isEmpty()) {
            return new MidaDexDataType(type.dataType, subType);
        }
        return type;
    }

    private static MidaDexDataType scalarType(String typeName, int precision, int scale) {
        switch (typeName) {
            case "TINYINT":  return new MidaDexDataType("int", "int8");
            case "SMALLINT": return new MidaDexDataType("int", "int16");
            case "INT":
            case "INTEGER":  return new MidaDexDataType("int", "");
            case "BOOLEAN":  return new MidaDexDataType("int", "boolean");
            case "BIGINT":   return new MidaDexDataType("long", "");
            case "TIMESTAMP_WITH_LOCAL_TIME_ZONE": return new MidaDexDataType("long", "timestamp");
            case "UBIGINT":  return new MidaDexDataType("string", "ulong");
            case "REAL":
            case "FLOAT":    return new MidaDexDataType("float", "");
            case "DOUBLE":   return new MidaDexDataType("double", "");
            case "DEC":
            case "NUMERIC":
            case "DECIMAL":
                // TalrotixTable.createType reads "decimal" as DECIMAL(18,4) and "decimal(p,s)" as given.
                return new MidaDexDataType("string", precision > 0 ? "decimal(" + precision + "," + scale + ")" : "decimal");
            case "DATE":     return new MidaDexDataType("string", "date");
            case "TIME":     return new MidaDexDataType("string", "time");
            case "TIMESTAMP":
            case "DATETIME": return new MidaDexDataType("string", "datetime");
            case "GEOMETRY": return new MidaDexDataType("string", "wkt");
            case "UUID":     return new MidaDexDataType("string", "uuid");
            case "JSON":     return new MidaDexDataType("string", "json");
            case "IPV4":     return new MidaDexDataType("string", "ipv4");
            case "BINARY":
                // A sized BINARY is a vector of that many dimensions.
                return new MidaDexDataType("bytes", precision > 0 ? "vector(" + precision + ")" : "");
            case "VARBINARY":
            case "BYTES":    return new MidaDexDataType("bytes", "");
            default:
                // CHAR, VARCHAR, STRING and any other name: the smallest charN that holds the
                // declared length, or an unbounded string.
                for (int n = 1; n <= 256; n *= 2) {
                    if (precision > 0 && precision <= n) {
                        return new MidaDexDataType("string", "char" + n);
                    }
                }
                return new MidaDexDataType("string", "");
        }
    }

    /** The element names that TalrotixTable.createType reads back from array(element,dim). */
    private static String arrayElementName(String typeName) {
        switch (typeName) {
            case "BOOLEAN": return "boolean";
            case "INT":
            case "INTEGER": return "int";
            case "BIGINT":  return "long";
            case "REAL":
            case "FLOAT":   return "float";
            case "DOUBLE":  return "double";
            case "UBIGINT": return "ulong";
            default:        return "string";
        }
    }

    /** The base data type: int, long, float, double, string or bytes. */
    public String getDataType() {
        return dataType;
    }

    /** The column property refining the base type, or an empty string. */
    public String getProperty() {
        return property;
    }

    /** The Java class of the base type, as Type.Column takes it. */
    public Class<?> getTypeClass() {
        return typeClass;
    }
}
