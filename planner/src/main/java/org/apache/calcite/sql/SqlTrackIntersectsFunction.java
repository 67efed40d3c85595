/*
 * Defines the ST_TRACKINTERSECTS table-valued operator, which takes a track table with four column
 * operands followed by a geofence table with two column operands. OperandMetadataImpl validates a
 * call by checking that there are at least eight operands and that operands 0 and 5 are calls
 * wrapping a table. It then derives each table's row type and checks every column operand against
 * the table it belongs to. inferRowType, exposed through getRowTypeInference, builds the output
 * row from the track id field, a GEOMETRY column and every geofence column. The index constants
 * tie the parameter order to argumentMustBeScalar, validation and inference, so all of them must
 * change together.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.rel.rules.TalrotixTableFunctionParamUtils;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;

/**
 * The <code>ST_TRACKINTERSECTS</code> function is a built-in table-valued SQL operator.
 * 
 * This function's signature reads  
 * 
 * (TABLE track_table, track_id_column, track_x_column, track_y_column, track_order_column, 
 *  TABLE fence_table, fence_id_column, fence_wkt_column)
 * 
 */
public class SqlTrackIntersectsFunction extends SqlFunction implements SqlTableFunction {
  public static final String TRACK_INTERSECTS_FUNCTION = "ST_TRACKINTERSECTS";
  /**
   * Name of the GEOMETRY column that inferRowType inserts between the track id field and the
   * geofence columns; uniquify may rename it if a geofence column has the same name.
   */
  public static final String AGGREGATED_LINESTRING_COLUMN = "track_linestring"; 
  protected static final String TRACK_TABLE = "TRACK_TABLE";
  protected static final String TRACK_ID_COLUMN = "TRACK_ID_COLUMN";
  protected static final String TRACK_X_COLUMN = "TRACK_X_COLUMN";
  protected static final String TRACK_Y_COLUMN = "TRACK_Y_COLUMN";
  protected static final String TRACK_ORDER_COLUMN = "TRACK_ORDER_COLUMN";
  protected static final String GEOFENCE_TABLE = "GEOFENCE_TABLE";
  protected static final String GEOFENCE_ID_COLUMN = "GEOFENCE_ID_COLUMN";
  protected static final String GEOFENCE_WKT_COLUMN = "GEOFENCE_WKT_COLUMN";
  /**
   * Positions of the two table arguments in FUNCTION_PARAMS: 0 is TRACK_TABLE, and 5 is
   * GEOFENCE_TABLE, which comes after the four track column operands.
   */
  protected static final int TRACKTABLE_PARAM_INDEX = 0;
  protected static final int GEOFENCETABLE_PARAM_INDEX = 5;


  /**
   * The order here is the operand order, and checkOperandTypes reads column operands 1 to 4 and 6
   * to 7 by fixed position against it.
   */
  protected static List<String> FUNCTION_PARAMS =
          ImmutableList.of(TRACK_TABLE, TRACK_ID_COLUMN, TRACK_X_COLUMN, 
                  TRACK_Y_COLUMN, TRACK_ORDER_COLUMN,
                  GEOFENCE_TABLE, GEOFENCE_ID_COLUMN, GEOFENCE_WKT_COLUMN);

  public static final SqlReturnTypeInference FUNCTION_RETURN_TYPE = SqlTrackIntersectsFunction::inferRowType;

  /**
   * Creates the {@code ST_TRACKINTERSECTS} function operator.
   */
  public SqlTrackIntersectsFunction() {
    // The operator itself returns a cursor, with no operand type inference, while the row shape
    // comes from getRowTypeInference.
    super(TRACK_INTERSECTS_FUNCTION,
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.CURSOR,
            null,
            new OperandMetadataImpl(),
            SqlFunctionCategory.SYSTEM);
  }

  @Override
  public SqlOperandMetadata getOperandTypeChecker() {
    // Narrows the checker installed by the constructor, an OperandMetadataImpl, to
    // SqlOperandMetadata.
    return (SqlOperandMetadata) super.getOperandTypeChecker();
  }

  @Override
  public SqlReturnTypeInference getRowTypeInference() {
    return FUNCTION_RETURN_TYPE;
  }

  /**
   * For example, ordinal 0 or 5 gives false, so that argument is a table, while ordinal 1 gives
   * true.
   */
  @Override
  public boolean argumentMustBeScalar(int ordinal) {
    // Argument TRACK_TABLE and GEOFENCE_TABLE must be row argument
    return ordinal != TRACKTABLE_PARAM_INDEX 
      && ordinal != GEOFENCETABLE_PARAM_INDEX;
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * Computes the function's row type.
   *
   * <p>Row type consists of the track id column of the track table, the
   * aggregated track linestring column and all columns of the geofence table.
   */
  private static RelDataType inferRowType(SqlOperatorBinding opBinding) {
    final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
    final RelDataTypeFactory.Builder builder = typeFactory.builder();

    // Assumes the binding comes from a validated call, because the raw operand nodes are needed to
    // reach the tables.
    SqlCallBinding binding = (SqlCallBinding)opBinding;
    
    List<SqlNode> operands = binding.operands();
    // Operand 0 is a call such as TABLE t, and its first operand is the table whose row type is
    // derived.
    SqlCall tableCall1 = (SqlCall)operands.get(TRACKTABLE_PARAM_INDEX);
    SqlNode tableNode1 = tableCall1.getOperandList().get(0);
    RelDataType tableType = SqlTypeUtil.deriveType(binding,tableNode1);

    // Resolves the column named by operand 1 against the track table, then takes that field by
    // case-insensitive lookup without eliding records.
    String trackIdColumn = TalrotixTableFunctionParamUtils.getColumnNameById(tableType, operands.get(1));
    builder.add(tableType.getField(trackIdColumn, false, false));

    // add aggregated track_linestring
    builder.add(AGGREGATED_LINESTRING_COLUMN, typeFactory.createSqlType(SqlTypeName.GEOMETRY));
    
    SqlCall tableCall2 = (SqlCall)operands.get(GEOFENCETABLE_PARAM_INDEX);
    SqlNode tableNode2 = tableCall2.getOperandList().get(0);

    // Reuses tableType, which now holds the geofence table's row type instead of the track
    // table's.
    tableType = SqlTypeUtil.deriveType(binding,tableNode2);
    builder.addAll(tableType.getFieldList());

    // uniquify renames clashing names, which happens when a geofence column has the same name as
    // the track id column or track_linestring.
    final RelDataType rowType = builder.uniquify().build();
    
        
    return rowType;
  }

  //~ Inner Classes ----------------------------------------------------------

  /** Operand type checker for the track intersects table function. */
  public static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {

    /** Creates an OperandMetadataImpl. */
    public OperandMetadataImpl() {
      // Registers the eight parameter names along with their count.
      super(FUNCTION_PARAMS, FUNCTION_PARAMS.size());
    }

    @Override
    public boolean checkOperandTypes(
            SqlCallBinding callBinding,
            boolean throwOnFailure) {
      List<SqlNode> operands = callBinding.operands();
      // Only fewer than eight operands is rejected here; in that case it throws an AssertionError
      // or returns false, depending on throwOnFailure.
      if (operands.size() < 8) {
        if (throwOnFailure) {
          throw new AssertionError("Not enough operands to perform check");
        } else {
          return false;
        }
      } 
      
      SqlNode trackTableOperand = operands.get(TRACKTABLE_PARAM_INDEX);
      // Each table operand must be a call with at least one operand, because that first operand is
      // the table node whose type is derived.
      if (trackTableOperand instanceof SqlCall
              && ((SqlCall)trackTableOperand).getOperandList().size() >= 1) {
        SqlCall trackTableCall = (SqlCall)trackTableOperand;
        SqlNode fenceTableOperand = operands.get(GEOFENCETABLE_PARAM_INDEX);
        if (fenceTableOperand instanceof SqlCall
              && ((SqlCall)fenceTableOperand).getOperandList().size() >= 1) {          
          SqlCall fenceTableCall = (SqlCall)fenceTableOperand;
          SqlNode trackTable = trackTableCall.getOperandList().get(0);
          RelDataType trackTableType = SqlTypeUtil.deriveType(callBinding,trackTable);
          // The column checks run in parameter order and stop at the first one that fails. Only
          // the X and Y columns pass true as the fourth argument.
          if (!checkColumnOperand(operands.get(1), trackTableType, throwOnFailure, false, TRACK_ID_COLUMN, TRACK_TABLE)) {
            return false;
          }
          if (!checkColumnOperand(operands.get(2), trackTableType, throwOnFailure, true, TRACK_X_COLUMN, TRACK_TABLE)) {
            return false;
          }
          if (!checkColumnOperand(operands.get(3), trackTableType, throwOnFailure, true, TRACK_Y_COLUMN, TRACK_TABLE)) {
            return false;
          }
          if (!checkColumnOperand(operands.get(4), trackTableType, throwOnFailure, false, TRACK_ORDER_COLUMN, TRACK_TABLE)) {
            return false;
          }
          SqlNode geofenceTable = fenceTableCall.getOperandList().get(0);
          RelDataType geofenceTableType = SqlTypeUtil.deriveType(callBinding,geofenceTable);
          if (!checkColumnOperand(operands.get(6), geofenceTableType, throwOnFailure, false, GEOFENCE_ID_COLUMN, GEOFENCE_TABLE)) {
            return false;
          }
          if (!checkColumnOperand(operands.get(7), geofenceTableType, throwOnFailure, false, GEOFENCE_WKT_COLUMN, GEOFENCE_TABLE)) {
            return false;
          }          
          return true;
        } else {
          if (throwOnFailure) {
            throw new AssertionError(GEOFENCE_TABLE + " parameter must be a TABLE");
          } else {
            return false;
          }
        }        
      } else {
        if (throwOnFailure) {
          throw new AssertionError(TRACK_TABLE + " parameter must be a TABLE");
        } else {
          return false;
        }
      }
    }

    @Override
    public boolean isFixedParameters() {
      return true;
    }

    @Override
    public String getAllowedSignatures(SqlOperator op, String opName) {
      // Reports only the name with empty parentheses, for example "ST_TRACKINTERSECTS()", without
      // listing the parameters.
      return opName + "()";
    }
  }


}
