/*
 * Loads user-defined table functions and model output types from a metadata service and registers
 * them as SQL operators in this table. It first asks MetadataUtils.showFunctions for the named
 * functions, keeps those whose flags mark them as user-defined, turns each one's type schema into
 * a row type and registers it as a SqlTalrotixUserDefinedTableFunction. It then asks
 * MetadataUtils.showModels for the named models, builds one row type per model keyed by model
 * name, and registers a single SqlEvaluateModelFunction holding that whole map.
 */
package org.apache.calcite.sql.fun;

import com.midadex.Type;
import com.midadex.protocol.ShowFunctionsResponse;
import com.midadex.protocol.ShowModelResponse;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.catalog.MetadataUtils;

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

    /**
     * An empty functionNames or modelNames list skips that phase entirely. The log argument is
     * used unconditionally, so it must not be null.
     */
    public void addMidaDexFunctions(List<String> functionNames, List<String> modelNames, Map<String, String> connectionOptions, Logger log) {

        log.info("Starting to load functions");

        // One factory is shared by both phases, so every row type built here comes from the same
        // type system.
        SqlTypeFactoryImpl typeFactory = new SqlTypeFactoryImpl(TalrotixTypeSystemImpl.DEFAULT);

        if (!functionNames.isEmpty()) {
            ShowFunctionsResponse response = new ShowFunctionsResponse();

            try {
                Map<String, String> options = new HashMap<String, String>();

                // These options restrict the listing to user-defined functions. Every other
                // function category is switched off.
                options.put("show_user_defined_functions", "true");
                options.put("show_scalar_functions", "false");
                options.put("show_aggregate_functions", "false");
                options.put("show_sql_procedures", "false");
                options.put("show_cast_functions", "false");

                // If this call throws, the error is only logged, and response keeps the freshly
                // constructed instance. Registration then proceeds only if that instance's name
                // list is non-null.
                response = MetadataUtils.showFunctions(functionNames, options, connectionOptions);
            } catch (Exception e) {
                log.warn("showFunctions API error: " + e.getMessage());
            }                                                               // API Call

            if (response != null && response.getFunctionNames() != null) {
                log.info("showFunctions received records: " + response.getFunctionNames().size());

                log.info("Done loading functions");

                // Flags, type schemas and properties are read at the same index i as the names, so
                // those lists must be at least as long as the name list.
                int functionCount = response.getFunctionNames().size();
                for (int i = 0; i < functionCount; i++) {
                    int UDF_FUNCTION_FLAG = 8;
                    // Only bit value 8 is tested. For example, flags 12 gives 12 & 8 = 8 and the
                    // function is registered, while flags 4 gives 0 and it is skipped.
                    if ((response.getFlags().get(i) & UDF_FUNCTION_FLAG) != 0) { // This is a user defined function
                        // build a column set first ...
                        String name = response.getFunctionNames().get(i);
                        log.debug("Registering " + name);

                        RelDataType rowType = null;

                        // An empty schema string leaves rowType null, and the function is still
                        // registered with that null row type.
                        if (response.getTypeSchemas().get(i).length() > 0) {
                            Type tableType = new Type("", response.getTypeSchemas().get(i), response.getProperties().get(i));
                            RelDataTypeFactory.Builder builder = typeFactory.builder();

                            for (int j = 0; j < tableType.getColumnCount(); j++) {
                                builder.add(tableType.getColumn(j).getName(), TalrotixTable.createType(tableType.getColumn(j), typeFactory));
                                // nullable applies to the field added just before it, so it must
                                // follow add.
                                builder.nullable(tableType.getColumn(j).isNullable());
                            }

                            rowType = builder.build();
                        }

                        SqlFunction fn = new SqlTalrotixUserDefinedTableFunction(name, rowType);
                        register(fn);
                    }
                }
                log.info("Done registering functions");
            }
        }

        if (!modelNames.isEmpty()) {
            ShowModelResponse showModelResponse = new ShowModelResponse();
            Map<String, String> options = new HashMap<String, String>();
            Map<String, RelDataType> modelRowTypes = new HashMap<>();

            // Unlike showFunctions, this call is not wrapped in a try block. Any exception
            // propagates to the caller after the functions have already been registered.
            showModelResponse = MetadataUtils.showModels(modelNames, options, connectionOptions);

            if (showModelResponse != null && showModelResponse.getModelNames() != null) {
                log.info("showModel received records: " + showModelResponse.getModelNames().size());
                int modelsCount = showModelResponse.getModelNames().size();

                for (int i = 0; i < modelsCount; i++) {
                    Type tableType = new Type(showModelResponse.getOutputSchemas().get(i));
                    RelDataTypeFactory.Builder builder = typeFactory.builder();

                    for (int j = 0; j < tableType.getColumnCount(); j++) {
                        builder.add(tableType.getColumn(j).getName(), TalrotixTable.createType(tableType.getColumn(j), typeFactory));
                        builder.nullable(tableType.getColumn(j).isNullable());
                    }

                    RelDataType rowType = builder.build(); // This is needed for each model
                    // If a model name repeats, the later row type overwrites the earlier one in
                    // the map.
                    modelRowTypes.put(showModelResponse.getModelNames().get(i), rowType);
                }

                // One operator serves all models. It is built after the loop so its map holds
                // every model's row type, and it is registered even when that map is empty.
                SqlFunction fn = new SqlEvaluateModelFunction(modelRowTypes); // Register this post iteration process
                register(fn);

                log.info("Done loading model info's");
            }
        }
    }
}
