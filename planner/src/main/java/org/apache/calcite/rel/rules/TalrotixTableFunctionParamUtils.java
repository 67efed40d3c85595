/*
 * Reads table-function arguments given as literals: column references by name or by 1-based
 * position, and numeric, string and boolean parameters. Each getter on a RexCall returns the
 * caller's default when the operand is missing, is not a literal, or has a literal type it does
 * not handle.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.type.SqlTypeName;

public class TalrotixTableFunctionParamUtils {

	/**
	 * Returns the 0-based index of the column named by operand param_index. A character literal is
	 * matched to a field name ignoring case, and a numeric literal is read as a 1-based position,
	 * so 2 gives index 1. Too few operands, a non-literal, or any other literal type gives def.
	 */
	public static int getColumnIndex(RexCall rc, int param_index, RelNode table, int def) {
		if (rc.getOperands().size() > param_index) {
			RexNode column_node = rc.getOperands().get(param_index);
			if (column_node instanceof RexLiteral) {
				RexLiteral literal = (RexLiteral)column_node;
				if (literal.getTypeName() == SqlTypeName.CHAR) {
					String column_name = literal.getValueAs(String.class);
					RelDataTypeField field = table.getRowType().getField(column_name, false, false);
					if (field == null) {
						// Unlike the fallback to def, an unknown name fails the call.
						throw new IllegalArgumentException("Column not found: " + column_name);
					}
					return field.getIndex();
				} else if (literal.getTypeName() == SqlTypeName.DECIMAL) {
					return literal.getValueAs(Integer.class) - 1; // 1-based -> 0-based
				}
			}
		}

		return def;
	}
	
	/**
	 * Does the same lookup as getColumnIndex, but on a parse-tree literal, and returns the
	 * column's type. It returns null when column_id is not a character or numeric literal, and a
	 * position outside 1 to the field count makes the list lookup throw.
	 */
	public static RelDataType getColumnDataTypeById(RelDataType table_type, SqlNode column_id) {
		RelDataType column_type = null;

		if (column_id instanceof SqlLiteral) {
			SqlLiteral literal = (SqlLiteral)column_id;

			if (literal.getTypeName() == SqlTypeName.CHAR) {
				String name = literal.getValueAs(String.class);
				RelDataTypeField field = table_type.getField(name, false, false);
				if (field == null) {
					throw new IllegalArgumentException("Column not found: " + name);
				}
				column_type = field.getType();
			} else if (literal.getTypeName() == SqlTypeName.DECIMAL) {
				column_type = table_type.getFieldList().get(literal.getValueAs(Integer.class) - 1).getType();
			}
		}

		return column_type;
	}
	
	/**
	 * Returns the name at a 1-based position, or the character literal as given, without checking
	 * it against the table type.
	 */
	public static String getColumnNameById(RelDataType table_type, SqlNode column_id) {
		String column_name = null;

		if (column_id instanceof SqlLiteral) {
			SqlLiteral literal = (SqlLiteral)column_id;

			if (literal.getTypeName() == SqlTypeName.CHAR) {
				column_name = literal.getValueAs(String.class);
			} else if (literal.getTypeName() == SqlTypeName.DECIMAL) {
				column_name = table_type.getFieldList().get(literal.getValueAs(Integer.class) - 1).getName();
				RelDataType column_type =  table_type.getFieldList().get(literal.getValueAs(Integer.class) - 1).getType();
			}
		}

		return column_name;
	}
	
	/**
	 * Only numeric literals typed DECIMAL are read; a literal of any other type gives def.
	 */
	public static Double getDoubleParam(RexCall rc, int param_index, Double def) {
		if (rc.getOperands().size() > param_index) {
			RexNode node = rc.getOperands().get(param_index);
			if (node instanceof RexLiteral) {
				RexLiteral literal = (RexLiteral)node;
				if (literal.getTypeName() == SqlTypeName.DECIMAL) {
					return literal.getValueAs(Double.class);
				}
			}
		}

		return def;
	}

	public static String getStringParam(RexCall rc, int param_index, String def) {
		if (rc.getOperands().size() > param_index) {
			RexNode column_node = rc.getOperands().get(param_index);
			if (column_node instanceof RexLiteral) {
				RexLiteral literal = (RexLiteral)column_node;
				if (literal.getTypeName() == SqlTypeName.CHAR) {
					return literal.getValueAs(String.class);
				}
			}
		}

		return def;
	}

	/**
	 * Numeric literals are true when nonzero, boolean literals give their own value, and character
	 * literals are true only for "true" in any case, so 'yes' gives false.
	 */
	public static boolean getBooleanParam(RexCall rc, int param_index, boolean def) {
		if (rc.getOperands().size() > param_index) {
			RexNode node = rc.getOperands().get(param_index);
			if (node instanceof RexLiteral) {
				RexLiteral literal = (RexLiteral)node;
				if (literal.getTypeName() == SqlTypeName.DECIMAL) {
					return literal.getValueAs(Integer.class) != 0;
				} else if (literal.getTypeName() == SqlTypeName.BOOLEAN) {
					return RexLiteral.booleanValue(literal);
				} else if (literal.getTypeName() == SqlTypeName.CHAR) {
					return literal.getValueAs(String.class).equalsIgnoreCase("TRUE");
				}
			}
		}

		return def;
	}


}
