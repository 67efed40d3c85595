/*
 * Converts between plain Java maps and protobuf Row messages, and runs JavaScript through one
 * Nashorn engine held per instance. toRow and fromRow map each entry to a named Field and back,
 * picking the protobuf value case from the Java type. The two script methods build fresh bindings
 * from the caller's map on every call, so no script variables carry over between evaluations.
 * convertTo turns the map a script returns into a Row, while applyRow hands a Row to the script
 * and keeps nothing from its result.
 */
package com.ixsadex.apollo.pipeline.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ProtocolStringList;
import com.ixsadex.apollo.pipeline.PipelineRuntimeException;
import com.ixsadex.fusion.ml.api.ModelServiceOuterClass.DoubleArray;
import com.ixsadex.fusion.ml.api.ModelServiceOuterClass.Field;
import com.ixsadex.fusion.ml.api.ModelServiceOuterClass.Row;
import com.ixsadex.fusion.ml.api.ModelServiceOuterClass.StringArray;
import com.ixsadex.fusion.ml.api.ModelServiceOuterClass.Value;
import com.ixsadex.fusion.ml.client.utils.MapConversionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class RowConversionHelper {
  private ScriptEngine engine;

  public RowConversionHelper() {
    ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
    engine = scriptEngineManager.getEngineByName("nashorn");
  }

  public Row toRow(Map<String, Object> inputMap) {
    Row.Builder builder = Row.newBuilder();

    // Each entry becomes one Field named after its key, with the value case chosen from the
    // entry's runtime type; types not handled below, such as a bare Integer or Long, throw
    // IllegalStateException.
    for (Entry<String,Object> fieldName : inputMap.entrySet()) {
      Object untypedValue = fieldName.getValue();
      Value value;
      if (untypedValue instanceof Double) {
        value =
          Value.newBuilder().setDoubleValue((Double)untypedValue).build();
      } else if (untypedValue instanceof double[]) {
        value =
          Value.newBuilder().setDoubleArrayValue(toDoubleArray((double[])untypedValue)).build();
      } else if (untypedValue instanceof String) {
        value = Value.newBuilder().setStringValue((String)untypedValue).build();
      } else if (untypedValue instanceof String[]) {
        value =
          Value.newBuilder().setStringArrayValue(StringArray.newBuilder()
              .addAllValue(Arrays.asList((String[])untypedValue)).build()).build();
      } else if (untypedValue instanceof List) {
        // A list is typed by its first element only; an empty list gives no type, so its key is
        // left out of the Row instead of failing.
        List<Object> list = (List<Object>)untypedValue;
        if (list.isEmpty()) {
          // ignore,
          continue;
        } else {
          if (list.get(0) instanceof String) {
            value = Value.newBuilder().setStringArrayValue
              (StringArray.newBuilder().addAllValue((List<String>)untypedValue).build()
              ).build();
          } else if (list.get(0) instanceof Number) {
            // Every element is widened through Number.doubleValue, so a list of Integer 1 and
            // Double 2.5 becomes the double array [1.0, 2.5].
            List<Double> doubleList = Lists.newArrayList();
            for (Object val : list) {
              doubleList.add(((Number)val).doubleValue());
            }

            value =
              Value.newBuilder().setDoubleArrayValue(DoubleArray.newBuilder().
                  addAllValue(doubleList).build()).build();
          } else {
            throw new IllegalStateException("Unsupported type in input List: "+ list.get(0).getClass());
          }
        }
      } else {
        throw new IllegalStateException("Unsupported type in HashMap: " + (untypedValue == null
            ? "null value for field " + fieldName.getKey() : untypedValue.getClass()));
      }

      builder.addFields(Field.newBuilder().setName(fieldName.getKey()).setValue(value)
            .build());
    }

    return builder.build();
  }

  private DoubleArray toDoubleArray(double[] primDoubleArray) {
    DoubleArray.Builder builder = DoubleArray.newBuilder();
    for (int i = 0; i < primDoubleArray.length; i++) {
      builder.addValue(primDoubleArray[i]);
    }

    return builder.build();
  }

  public Map<String, Object> fromRow(Row row) {
    Map<String, Object> mappedFields = Maps.newHashMap();

    // Fields are copied in order into a HashMap, so a name that appears twice keeps the later
    // value. Arrays come back as Lists: a double[] given to toRow returns as a List<Double>, which
    // toRow accepts again through its List branch.
    for (int i = 0; i < row.getFieldsCount(); i++) {
      Field field = row.getFields(i);
      // Cases not listed, such as a Value with nothing set, add no entry for that field.
      switch (field.getValue().getValueOneofCase()) {
        case DOUBLE_VALUE:
          mappedFields.put(field.getName(), field.getValue().getDoubleValue());
          break;
        case DOUBLE_ARRAY_VALUE:
          mappedFields.put(field.getName(), field.getValue().getDoubleArrayValue().getValueList());
          break;
        case STRING_VALUE:
          mappedFields.put(field.getName(), field.getValue().getStringValue());
          break;
        case STRING_ARRAY_VALUE:
          ProtocolStringList stringList = field.getValue().getStringArrayValue().getValueList();
          mappedFields.put(field.getName(), new ArrayList<String>(stringList));
          break;
        case TENSOR_VALUE:
          throw new UnsupportedOperationException("Raw tensors not supported yet...");
      }
    }

    return mappedFields;
  }

  public Row convertTo(Map<String, Object> bindingsMap, String javascript) {

    try {
      // Each call gets new bindings filled from the caller's map, so variables a script defines do
      // not reach later evaluations.
      Bindings bindings = engine.createBindings();
      bindings.putAll(bindingsMap);
      // The script's last expression is its result and must be a Map for the cast below; a null
      // result is reported with the script text and bindings in the message.
      Object returnVal = engine.eval(javascript, bindings);
      if (returnVal != null) {
        return MapConversionUtils.toRow((Map<String,Object>)returnVal);
      } else {
        String errorMessage =
            String.format("Cannot evaluate Javascript - RowConversionHelper::convertTo: engine" +
                ".eval('%s', '%s') returned null!", javascript, bindings);
        throw new PipelineRuntimeException(errorMessage);
      }
    } catch (ScriptException e) {
      throw new PipelineRuntimeException(e);
    }

  }

  public void applyRow(Map<String, Object> bindingsMap, Row outputRow, String javascript) {
    try {
      Bindings bindings = engine.createBindings();
      bindings.putAll(bindingsMap);
      // Added after the caller's entries, so a caller key named modelOutput is replaced by the
      // converted Row.
      bindings.put("modelOutput", MapConversionUtils.fromRow(outputRow));
      // The result is discarded; the script has effect only through what it changes on the bound
      // objects.
      engine.eval(javascript, bindings);
    } catch (ScriptException e) {
      throw new PipelineRuntimeException(e);
    }
  }
}
