/*
 * Defines the OUTLIERS table function for the SQL validator. A caller passes a table plus scalar
 * options: the nested OperandMetadataImpl validates them in checkOperandTypes, and inferRowType
 * builds the result row from every column of the input table plus an optional DOUBLE score column.
 * Both methods read operands by fixed position (0 table, 1 data column, 2 partition column, 3
 * method, 4 and 5 thresholds, 6 output, 7 output score), so changing the order of the parameter
 * name list would break them. getBooleanOperand and checkColumnOperandNullable are the shared
 * helpers that turn literal operands into decisions.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.EnumSet;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;

/** SQL function. */
public class SqlOutliersFunction extends SqlFunction implements SqlTableFunction 
{
    /**
     * Name under which the function is registered, passed to the SqlFunction constructor.
     */
    public static final String OUTLIERS_TABLE_FUNCTION   = "OUTLIERS";
                    
    /**
     * Parameter names, listed in operand order by OperandMetadataImpl.
     */
    public static final String OUTLIERS_DATA_TABLE       = "DATA_TABLE";
    public static final String OUTLIERS_DATA_COLUMN      = "DATA_COLUMN";
    public static final String OUTLIERS_PARTITION_COLUMN = "PARTITION_COLUMN";
    public static final String OUTLIERS_THRESHOLD_LOW    = "THRESHOLD_LOW";
    public static final String OUTLIERS_THRESHOLD_HIGH   = "THRESHOLD_HIGH";
    public static final String OUTLIERS_METHOD           = "OUTLIER_METHOD";
    /**
     * zscore and percentile are the method values the checker accepts; percentile also makes the
     * score column non-nullable.
     */
    public static final String OUTLIERS_ZSCORE           = "zscore";
    public static final String OUTLIERS_ROBUST_ZSCORE    = "robust_zscore";
    public static final String OUTLIERS_PERCENTILE       = "percentile";
    public static final String OUTLIERS_OUTPUT           = "OUTPUT_DATA";
    /**
     * Values accepted for the OUTPUT_DATA operand, matched ignoring case.
     */
    public static final String OUTLIERS_OUTLIERS         = "outliers";
    public static final String OUTLIERS_NON_OUTLIERS     = "non_outliers";
    public static final String OUTLIERS_ALL              = "all"; 
    public static final String OUTLIERS_OUTPUT_SCORE     = "OUTPUT_SCORE";
    
   
    /**
     * Stateless inference returned by getRowTypeInference; it reads only the operands of the call
     * being typed.
     */
    public static final SqlReturnTypeInference OUTLIERS_FUNCTION = SqlOutliersFunction::inferRowType;

   /* ctor */
    public SqlOutliersFunction() 
    {
        // The declared return type is only CURSOR, and the column layout comes from
        // getRowTypeInference; no operand type inference is supplied, and operand checking is done
        // by OperandMetadataImpl.
        super( 
            OUTLIERS_TABLE_FUNCTION,
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.CURSOR,
            null,
            new OperandMetadataImpl(),
            SqlFunctionCategory.SYSTEM );
    }

    
    /**
     * Narrows the inherited checker to SqlOperandMetadata; the cast holds because the constructor
     * installs an OperandMetadataImpl.
     */
    @Override public SqlOperandMetadata getOperandTypeChecker() 
    {
        return (SqlOperandMetadata) super.getOperandTypeChecker();
    }
    
    
    @Override public SqlReturnTypeInference getRowTypeInference() 
    {
        return OUTLIERS_FUNCTION;
    }
    
    
    @Override public boolean argumentMustBeScalar(final int ordinal) 
    {
        // Only the first argument is a table;
        // other arguments must be scalars.
        return ordinal != 0;
    }
            
    
    /** Returns the boolean value of a literal operand, or the default if it is not a literal. */
    public static boolean getBooleanOperand( SqlNode operand, boolean def) 
    {
        // Only literals are decoded: a DECIMAL 0 gives false and any other whole number gives
        // true, a BOOLEAN gives its own value, and a CHAR gives true only for 'TRUE' in any case,
        // so 'yes' is false. Any other literal type, or a non-literal operand, yields def.
        if (operand instanceof SqlLiteral) 
        {
            final SqlLiteral literal = (SqlLiteral) operand;
            if (literal.getTypeName() == SqlTypeName.DECIMAL) 
            {
                return literal.getValueAs(Integer.class) != 0;
            } 
            else if (literal.getTypeName() == SqlTypeName.BOOLEAN) 
            {
                return literal.booleanValue();
            } 
            else if (literal.getTypeName() == SqlTypeName.CHAR) 
            {
                return literal.getValueAs(String.class).equalsIgnoreCase("TRUE");
            }
        }
        return def;
    }
    
        
    /** Checks whether the given column operand can have null value
     *  for percentile/zcore. */
    private static boolean checkColumnOperandNullable( final SqlNode operand, final RelDataType table )
    {
        RelDataTypeField field = null;
        // A CHAR literal names the column and is looked up ignoring case; a DECIMAL literal is a
        // 1-based position, so 2 selects getFieldList().get(1). Any other operand is treated as
        // possibly null, which leads to a nullable score column.
        if (operand instanceof SqlLiteral) 
        {
            if (((SqlLiteral) operand).getTypeName() == SqlTypeName.CHAR) 
            {
                String column_name = ((SqlLiteral) operand).getValueAs(String.class);
                field = table.getField( column_name, false, false );
            } 
            else if (((SqlLiteral) operand).getTypeName() == SqlTypeName.DECIMAL) 
            {
                Integer column_num = ((SqlLiteral) operand).getValueAs(Integer.class);
                field = table.getFieldList().get( column_num - 1 );
            } 
            else 
                return true;
            
            return field.getType().isNullable();
        }
        return true;
    }
  
       
    /** Infers the return type of an invocation of the OUTLIERS table
     * function. */
    private static RelDataType inferRowType( SqlOperatorBinding opBinding ) 
    {
        final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        final RelDataTypeFactory.Builder builder = typeFactory.builder();
        SqlCallBinding call_binding = (SqlCallBinding)opBinding;
        List<SqlNode> operands = call_binding.operands();  
        
        // copy columns from input table, this is a passthrough of all input columns
        SqlNode input_table_node = ((SqlCall) operands.get(0)).getOperandList().get(0);
        // The type comes from the first operand of the wrapping call, the same node that
        // checkOperandTypes validates, so the result keeps the input column names and order.
        RelDataType input_table = SqlTypeUtil.deriveType(call_binding, input_table_node);
        input_table.getFieldList().forEach( col -> builder.add(col) );
            
        // add score column if required        
        if( getBooleanOperand( operands.get(7), true ) )
        {
           // The score is added when OUTPUT_SCORE is true or not a literal, since
           // getBooleanOperand defaults to true here. The method counts as percentile only for a
           // CHAR literal equal to 'percentile' ignoring case; DEFAULT or 'zscore' both count as
           // non-percentile.
           SqlNode method_operand = operands.get(3);
           boolean is_percentile  = !method_operand.isA(EnumSet.of(SqlKind.DEFAULT)) &&
                                        method_operand instanceof SqlLiteral &&
                                        (((SqlLiteral) method_operand).getTypeName() == SqlTypeName.CHAR) && 
                                        ((SqlLiteral) method_operand).getValueAs(String.class).equalsIgnoreCase(OUTLIERS_PERCENTILE);
   
           // if column can have null value and method is not percentile, then it too can have null values 
           RelDataType double_not_null = typeFactory.createSqlType(SqlTypeName.DOUBLE);
           RelDataType double_nullable = typeFactory.createTypeWithNullability( double_not_null, true );
           // Example: a nullable data column with method 'zscore' or DEFAULT gives a nullable
           // DOUBLE score; with 'percentile' the score is DOUBLE NOT NULL whatever the column
           // allows.
           boolean is_nullable = checkColumnOperandNullable( operands.get(1), input_table );
           builder.add( "score", is_nullable && !is_percentile ? double_nullable : double_not_null );
        }
   
        final RelDataType rowType = builder.build();
        return rowType;
    }      
                    
    
    /** Operand type-checking for OUTLIERS. */
    public static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata 
    {
       /**
        * The names are given in the same positional order that checkOperandTypes and inferRowType
        * index into.
        */
       public OperandMetadataImpl() 
       {
           super( ImmutableList.of( OUTLIERS_DATA_TABLE,
                                    OUTLIERS_DATA_COLUMN,
                                    OUTLIERS_PARTITION_COLUMN,
                                    OUTLIERS_METHOD,
                                    OUTLIERS_THRESHOLD_LOW,
                                    OUTLIERS_THRESHOLD_HIGH,
                                    OUTLIERS_OUTPUT,
                                    OUTLIERS_OUTPUT_SCORE ), 2 );
        }

        
       @Override 
       public boolean checkOperandTypes( SqlCallBinding check_binding, boolean throw_on_failure ) 
       {
           List<SqlNode> operands = check_binding.operands();
           // All eight positions are read below, so a shorter list is rejected up front. Every
           // check in this method either throws AssertionError or returns false, depending on
           // throw_on_failure.
           if( operands.size() < 8 )
           {
              if( throw_on_failure )
                  throw new AssertionError( "Not enough operands to perform check" );
              else
                  return false;
           }
           
           // check data table, must be cursor
           SqlNode op0 = operands.get(0);
           // The table operand must be a call with at least one operand, because that first
           // operand is the query whose row type is derived next.
           if( !(op0 instanceof SqlCall) || (((SqlCall)op0).getOperandList().size() < 1) )
           {
               if( throw_on_failure )
                   throw new AssertionError( OUTLIERS_DATA_TABLE + " parameter must be a TABLE" );
               return false;
           }
                   
           final SqlNode input_table_node = ((SqlCall) op0).getOperandList().get(0);
           // Derived once and reused for both the data column and the partition column checks.
           final RelDataType input_table = SqlTypeUtil.deriveType( check_binding, input_table_node );

           // check that data column is in table       
           if( !checkColumnOperand( operands.get(1), input_table, throw_on_failure, true, OUTLIERS_DATA_COLUMN, OUTLIERS_DATA_TABLE ))
               return false;
           
           // check that partition column is in table if present
           if( !checkColumnOperand( operands.get(2), input_table, throw_on_failure, false, OUTLIERS_PARTITION_COLUMN, OUTLIERS_DATA_TABLE ))
               return false;
           
           // check that threshold_low is scalar number          
           if( !checkNumericOperand( operands.get(4), throw_on_failure, OUTLIERS_THRESHOLD_LOW ))
               return false;
           
           // check that threshold_high is scalar number            
           if( !checkNumericOperand( operands.get(5), throw_on_failure, OUTLIERS_THRESHOLD_HIGH ))
               return false;
           
           // check that method is either zscore or percentile
           SqlNode method_operand = operands.get(3);
           // A DEFAULT operand passes unchecked. Otherwise the method must be a CHAR literal equal
           // to 'zscore' or 'percentile' ignoring case, so 'ZScore' passes while 'median' or a
           // numeric literal fails.
           if( !method_operand.isA(EnumSet.of(SqlKind.DEFAULT)) &&
               ( !(method_operand instanceof SqlLiteral) ||
                 ((SqlLiteral) method_operand).getTypeName() != SqlTypeName.CHAR ||
                   !(((SqlLiteral) method_operand).getValueAs(String.class).equalsIgnoreCase( OUTLIERS_ZSCORE) ||
                     ((SqlLiteral) method_operand).getValueAs(String.class).equalsIgnoreCase( OUTLIERS_PERCENTILE ) )))
           {
        	   if( throw_on_failure )
                   throw new AssertionError( OUTLIERS_METHOD + " parameter must be 'zscore' or 'percentile'." );
        	   
               return false;
           }
           
           // check that output is either outliers or non_outliers or all
           SqlNode output_operand = operands.get(6);
           // Same rule as for the method: DEFAULT passes; otherwise the operand must be a CHAR
           // literal 'outliers', 'non_outliers' or 'all' in any case.
           if( !output_operand.isA(EnumSet.of(SqlKind.DEFAULT)) &&
               ( !(output_operand instanceof SqlLiteral) ||
                 ((SqlLiteral) output_operand).getTypeName() != SqlTypeName.CHAR ||
                 !( ((SqlLiteral) output_operand).getValueAs(String.class).equalsIgnoreCase( OUTLIERS_OUTLIERS) ||
                    ((SqlLiteral) output_operand).getValueAs(String.class).equalsIgnoreCase( OUTLIERS_NON_OUTLIERS ) ||
                    ((SqlLiteral) output_operand).getValueAs(String.class).equalsIgnoreCase( OUTLIERS_ALL ) ) ))
           {
        	   if( throw_on_failure )
                   throw new AssertionError( OUTLIERS_OUTPUT + " parameter must be 'outliers', 'non_outliers' or 'all'." );
        	   
        	   return false;
           }
           
           // check that output_score is scalar boolean           
           return checkBooleanOperand( operands.get(7), throw_on_failure, OUTLIERS_OUTPUT_SCORE );
           
        }

         
        @Override 
        public boolean isFixedParameters() 
        {
            return true;
        }

        
        @Override 
        public String getAllowedSignatures( SqlOperator op, String opName ) 
        {
            // The signature text shows only the name with empty parentheses, not the parameter
            // list.
            return opName + "()";
        }
    }
    
}

// End SqlOutliersFunction.java
