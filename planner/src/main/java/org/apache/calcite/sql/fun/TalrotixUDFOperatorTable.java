/*
 * Loads user-defined table functions and models through MetadataUtils and registers them as SQL
 * operators in this reflective operator table. addMidaDexFunctions makes up to two metadata calls,
 * and skips each one when its name list is empty. Functions are filtered to table functions, and
 * each becomes its own table-function operator with a row type built from its schema. All models
 * share one evaluate-model operator keyed by model name. Column types come from a type factory on
 * TalrotixTypeSystemImpl.DEFAULT, and progress goes to the logger passed in.
 */
package org.apache.calcite.sql.fun;

import com.midadex.Type;
import com.midadex.protocol.ShowFunctionsResponse;
import com.midadex.protocol.ShowModelResponse;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.MetadataUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.TalrotixTypeSystemImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.SqlEvaluateModelFunction;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlTalrotixUserDefinedTableFunction;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.util.ReflectiveSqlOperatorTable;
import org.slf4j.Logger;

public class TalrotixUDFOperatorTable extends ReflectiveSqlOperatorTable {

  private static final Logger logger = null;
  public void addMidaDexFunctions(List<String> functionNames, List<String> modelNames, Map<String, String> connectionOptions,Logger logger)
  {
    logger.info("Starting to load functions");
    SqlTypeFactoryImpl typeFactory = new SqlTypeFactoryImpl(TalrotixTypeSystemImpl.DEFAULT);
    RelDataTypeFactory.Builder builder = typeFactory.builder();
    if (!functionNames.isEmpty()) {
      ShowFunctionsResponse functionsResult = new ShowFunctionsResponse();
      // The options limit the listing to user-defined functions by switching off scalar,
      // aggregate, procedure and cast functions.
      try {
        Map<String, String> options = new HashMap<>();
        options.put("show_user_defined_functions", "true");
        options.put("show_scalar_functions", "false");
        options.put("show_aggregate_functions", "false");
        options.put("show_sql_procedures", "false");
        options.put("show_cast_functions", "false");
        functionsResult = MetadataUtils.showFunctions(functionNames, options, connectionOptions);
      } catch (Exception e) {
        logger.warn("showFunctions API error: " + e.getMessage());
      }

      if (functionsResult != null && functionsResult.getFunctionNames() != null) {
        logger.info("showFunctions received records: " + functionsResult.getFunctionNames().size());
        logger.info("Done loading functions");
        int functionCount = functionsResult.getFunctionNames().size();

        // Names, flags, schemas and properties are parallel lists, all read at the same index i.
        for (int i = 0; i < functionCount; i++) {
          if (((functionsResult.getFlags().get(i)) & 8) != 0)
          // only show user defined table functions
          {
            String name = functionsResult.getFunctionNames().get(i);
            logger.debug("Registering " + name);

            RelDataType rowType = null;

            // An empty type schema leaves rowType null, so the function is registered without a
            // known row type.
            if (functionsResult.getTypeSchemas().get(i).length() > 0) {
              Type tableType = new com.midadex.Type("",
                      functionsResult.getTypeSchemas().get(i),
                      functionsResult.getProperties().get(i));

              // A fresh builder for each function keeps one function's columns out of the next;
              // nullable applies to the column just added.
              builder = typeFactory.builder();
              for (int j = 0; j < tableType.getColumnCount(); j++) {
                builder.add(tableType.getColumn(j).getName(),
                        TalrotixTable.createType(tableType.getColumn(j), typeFactory));
                builder.nullable(tableType.getColumn(j).isNullable());
              }
              rowType = builder.build();
            }
            SqlFunction fn = new SqlTalrotixUserDefinedTableFunction(name, rowType);
            this.register(fn);
          }
        }
        logger.info("Done registering functions");
      }

    }

    if(!modelNames.isEmpty()) {
      ShowModelResponse modelResult = new ShowModelResponse();
      Map<String, String> options = new HashMap<>();
      Map<String, RelDataType> functionMap = new HashMap<>();
      // Unlike showFunctions, this call has no try block, so a failure here propagates to the
      // caller.
      modelResult = MetadataUtils.showModels(modelNames, options, connectionOptions);
      if(modelResult != null && modelResult.getModelNames() != null) {
        logger.info("showModel received records: "+ modelResult.getModelNames().size());
        int modelsCount = modelResult.getModelNames().size();
        for (int i = 0; i < modelsCount; i++) {

          Type tableType = new com.midadex.Type(modelResult.getOutputSchemas().get(i));

          builder = typeFactory.builder();
          for (int j = 0; j < tableType.getColumnCount(); j++) {
            builder.add(tableType.getColumn(j).getName(), TalrotixTable.createType(tableType.getColumn(j), typeFactory));
            builder.nullable(tableType.getColumn(j).isNullable());
          }
          RelDataType rowType = builder.build();
          functionMap.put(modelResult.getModelNames().get(i), rowType);
        }
        // One operator is registered for all models together, holding a map from each model name
        // to its output row type; a repeated model name keeps the last row type.
        SqlFunction fn = new SqlEvaluateModelFunction(functionMap);
        this.register(fn);

        logger.info("Done loading model info's");
      }
    }

  }

}
