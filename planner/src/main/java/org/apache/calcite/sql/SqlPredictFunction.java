/*
 * Defines the PREDICT table function, which takes a history table with X and Y columns, a second
 * table with a column to predict on, and a method name. OperandMetadataImpl checks the six
 * positional operands (0 history table, 1 X column, 2 Y column, 3 predict-on table, 4 predict-on
 * column, 5 method). inferRowType returns every column of the predict-on table followed by a
 * nullable DOUBLE column named prediction. Both methods index operands by these fixed positions,
 * so the parameter name list and the indices must stay in step.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.EnumSet;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;

/** SQL function. */
public class SqlPredictFunction extends SqlFunction implements SqlTableFunction 
{
   /**
    * Name registered with SqlFunction; the protected constants after it are the parameter names in
    * operand order.
    */
   public static final String PREDICT_TABLE_FUNCTION = "PREDICT";
                    
   protected static final String PARAM_MODEL_TABLE  = "HISTORY_TABLE";
   protected static final String PARAM_MODEL_X      = "X_COLUMN";
   protected static final String PARAM_MODEL_Y      = "Y_COLUMN";
   protected static final String PARAM_INPUT_TABLE  = "PREDICT_ON_TABLE";
   protected static final String PARAM_INPUT_COLUMN = "PREDICT_ON_COLUMN";
   protected static final String PARAM_METHOD       = "PREDICT_METHOD";
   
   /**
    * The only method value that checkOperandTypes accepts, matched ignoring case.
    */
   protected static final String LINEAR = "linear";
            
   public static final SqlReturnTypeInference PREDICT_FUNCTION = SqlPredictFunction::inferRowType;

   /* ctor */
   public SqlPredictFunction() 
   {
      // The declared result type is only CURSOR; the columns come from getRowTypeInference, and
      // operand checks come from OperandMetadataImpl.
      super( 
         PREDICT_TABLE_FUNCTION,
         SqlKind.OTHER_FUNCTION,
         ReturnTypes.CURSOR,
         null,
         new OperandMetadataImpl(),
         SqlFunctionCategory.SYSTEM );
   }

    
   /**
    * The cast holds because the constructor installs an OperandMetadataImpl.
    */
   @Override public SqlOperandMetadata getOperandTypeChecker() 
   {
      return (SqlOperandMetadata) super.getOperandTypeChecker();
   }
    
    
   @Override public SqlReturnTypeInference getRowTypeInference() 
   {
      return PREDICT_FUNCTION;
   }
    
    
   @Override
   public boolean argumentMustBeScalar( final int ordinal ) 
   {
      // the history table and the predict-on table are tables; all other arguments are scalars
      return ordinal != 0 && ordinal != 3;
   }
           
       
   /** Infers the return type of an invocation of the PREDICT table
     * function. */
   private static RelDataType inferRowType( SqlOperatorBinding opBinding ) 
   {
      final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
      final RelDataTypeFactory.Builder builder = typeFactory.builder();
      SqlCallBinding call_binding = (SqlCallBinding)opBinding;
      List<SqlNode> operands = call_binding.operands();
      
      // type of the prediction column
      RelDataType double_not_null = typeFactory.createSqlType(SqlTypeName.DOUBLE);
      // The prediction column is always added as a nullable DOUBLE, whatever the nullability of
      // the input columns.
      RelDataType double_nullable = typeFactory.createTypeWithNullability( double_not_null, true );
      
      // copy columns from input table, this is a passthrough of all input columns
      SqlNode input_table_node = ((SqlCall) operands.get(3)).getOperandList().get(0);
      // Only operand 3 contributes columns; the history table's columns never appear in the
      // output. Example: predicting on a table with columns (a, b) yields (a, b, prediction).
      RelDataType input_table = SqlTypeUtil.deriveType(call_binding, input_table_node);
      input_table.getFieldList().forEach( col -> builder.add(col) );
               
      // add prediction
      builder.add( "prediction", double_nullable ); 
   
      final RelDataType rowType = builder.build();
      return rowType;
    }    
         
    
   /** Operand type-checking for PREDICT. */
   public static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata 
   {
      public OperandMetadataImpl() 
      {
         // The 5 passed with the names goes to the base class; checkOperandTypes itself still
         // requires all six operands.
         super( ImmutableList.of( PARAM_MODEL_TABLE,
                                  PARAM_MODEL_X,
                                  PARAM_MODEL_Y,
                                  PARAM_INPUT_TABLE,
                                  PARAM_INPUT_COLUMN,
                                  PARAM_METHOD ), 5 );
      }
       
      @Override
      public boolean checkOperandTypes( SqlCallBinding check_binding, boolean throw_on_failure ) 
      {
         List<SqlNode> operands = check_binding.operands();
         // Every position up to 5 is read below, so fewer than six operands fail. With
         // throw_on_failure an AssertionError is thrown; otherwise false is returned.
         if( operands.size() < 6 )
         {
            if( throw_on_failure )
               throw new AssertionError( "Not enough operands to perform check" );
            else
               return false;
         }
           
         // check data table, must be cursor
         SqlNode op0 = operands.get(0);
         // Both table operands must be calls with a first operand, because that operand is the
         // query whose row type is derived for the column checks.
         if( !(op0 instanceof SqlCall) || (((SqlCall)op0).getOperandList().size() < 1) )
         {
            if( throw_on_failure )
               throw new AssertionError( PARAM_MODEL_TABLE + " parameter must be a TABLE" );
            else
               return false;
         }
         
         // check input table, must be cursor
         SqlNode op3 = operands.get(3);
         if( !(op3 instanceof SqlCall) || (((SqlCall)op3).getOperandList().size() < 1) )
         {
            if( throw_on_failure )
               throw new AssertionError( PARAM_INPUT_TABLE + " parameter must be a TABLE" );
            else
               return false;
         }
                   
         // check columns are present in tables         
         final SqlNode history_table_node = ((SqlCall) op0).getOperandList().get(0);
         final RelDataType history_table = SqlTypeUtil.deriveType( check_binding, history_table_node );

         // X and Y are checked against the history table, and the predict-on column against the
         // predict-on table; true is passed for all three.
         if( !checkColumnOperand( operands.get(1), history_table, throw_on_failure, true, PARAM_MODEL_X, PARAM_MODEL_TABLE ))
            return false;
         
         if( !checkColumnOperand( operands.get(2), history_table, throw_on_failure, true, PARAM_MODEL_Y, PARAM_MODEL_TABLE ))
            return false;
         
         final SqlNode input_table_node = ((SqlCall) op3).getOperandList().get(0);
         final RelDataType input_table = SqlTypeUtil.deriveType( check_binding, input_table_node );
 
         if( !checkColumnOperand( operands.get(4), input_table, throw_on_failure, true, PARAM_INPUT_COLUMN, PARAM_INPUT_TABLE ))
            return false;
         
         SqlNode method_operand = operands.get(5);
         // DEFAULT passes unchecked. Otherwise only a CHAR literal equal to 'linear' in any case
         // is accepted, so 'Linear' passes while a numeric literal or 'quadratic' fails.
         if( !method_operand.isA(EnumSet.of(SqlKind.DEFAULT)) &&
             ( !(method_operand instanceof SqlLiteral) ||
               ((SqlLiteral) method_operand).getTypeName() != SqlTypeName.CHAR || 
               !(((SqlLiteral) method_operand).getValueAs(String.class).equalsIgnoreCase( LINEAR ))))
         {
            if( throw_on_failure )
               throw new AssertionError( PARAM_METHOD + " parameter must be '"+LINEAR+"'." );
            else
               return false;
         }
         
         return true;           
     }

         
     @Override 
     public boolean isFixedParameters() 
     {
        return true;
     }

        
     @Override 
     public String getAllowedSignatures( SqlOperator op, String opName ) 
     {
        // The signature text lists no parameters, only the name with empty parentheses.
        return opName + "()";
     }
   }
    
}

// End SqlPredictFunction.java
