package com.ixsadex.fusion.ml.client.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ProtocolStringList;
import com.ixsadex.fusion.ml.api.ModelServiceOuterClass;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MapConversionUtils {
  /**
   * Fields are added in the key iteration order of the given map. An entry whose value is an empty
   * Iterable or a Tensor produces no field. A null or unsupported value aborts the whole
   * conversion with IllegalStateException naming the field or the class.
   */
  public static ModelServiceOuterClass.Row toRow(Map<String, Object> inputMap) {
    ModelServiceOuterClass.Row.Builder builder = ModelServiceOuterClass.Row.newBuilder();

    for (String fieldName : inputMap.keySet()) {
      Object untypedValue = inputMap.get(fieldName);

      ModelServiceOuterClass.Value value = ModelServiceOuterClass.Value.getDefaultInstance();
      // Any Number is widened to double, so Integer 3 becomes 3.0 and a Long beyond 2^53 loses
      // precision.
      if (untypedValue instanceof Number) {
        value = ModelServiceOuterClass.Value.newBuilder().setDoubleValue(((Number) untypedValue).doubleValue()).build();
      } else if (untypedValue instanceof double[]) {
        value = ModelServiceOuterClass.Value.newBuilder().setDoubleArrayValue(toDoubleArray((double[]) untypedValue)).build();
      } else if (untypedValue instanceof float[]) {
        value = ModelServiceOuterClass.Value.newBuilder().setDoubleArrayValue(toDoubleArray((float[]) untypedValue)).build();
      } else if (untypedValue instanceof int[]) {
        value = ModelServiceOuterClass.Value.newBuilder().setDoubleArrayValue(toDoubleArray((int[]) untypedValue)).build();
      } else if (untypedValue instanceof String) {
        value = ModelServiceOuterClass.Value.newBuilder().setStringValue((String) untypedValue).build();
      } else if (untypedValue instanceof String[]) {
        value =
            ModelServiceOuterClass.Value.newBuilder()
                .setStringArrayValue(
                    ModelServiceOuterClass.StringArray.newBuilder()
                        .addAllValue(Arrays.asList((String[]) untypedValue))
                        .build())
                .build();
      } else if (untypedValue instanceof Iterable) {
        // The Iterable is copied into a list so that its first element can pick the element type
        // for the whole list.
        List list = Lists.newArrayList((Iterable) untypedValue);
        if (list.isEmpty()) {
          continue;
        }

        if (list.get(0) instanceof String) {
          value =
              ModelServiceOuterClass.Value.newBuilder()
                  .setStringArrayValue(ModelServiceOuterClass.StringArray.newBuilder().addAllValue((List<String>) list).build())
                  .build();
        } else if (list.get(0) instanceof Number) {
          List<Double> doubleList = Lists.newArrayList();
          for (Object val : list) {
            // Every element is cast to Number, so a list like [1, "a"] fails with
            // ClassCastException on its second element.
            doubleList.add(((Number) val).doubleValue());
          }
          value = ModelServiceOuterClass.Value.newBuilder().setDoubleArrayValue(ModelServiceOuterClass.DoubleArray.newBuilder().addAllValue(doubleList).build()).build();
        } else {
          throw new IllegalStateException("Unsupported type in input List: " + (list.get(0) == null ? "null value for field " + fieldName : list.get(0).getClass()));
        }
      } else if (untypedValue instanceof ModelServiceOuterClass.Tensor) {
        // Tensor inputs are skipped
        continue;
      } else {
        throw new IllegalStateException("Unsupported type in input HashMap: " + (untypedValue == null ? "null value for field " + fieldName : untypedValue.getClass()));
      }

      builder.addFields(ModelServiceOuterClass.Field.newBuilder().setName(fieldName).setValue(value).build());
    }


    return builder.build();
  }


  private static ModelServiceOuterClass.DoubleArray toDoubleArray(double[] primDoubleArray) {
    ModelServiceOuterClass.DoubleArray.Builder builder = ModelServiceOuterClass.DoubleArray.newBuilder();
    for (int i = 0; i < primDoubleArray.length; i++) {
      builder.addValue(primDoubleArray[i]);
    }
    return builder.build();
  }


  /**
   * int values convert to double without loss.
   */
  private static ModelServiceOuterClass.DoubleArray toDoubleArray(int[] primIntArray) {
    ModelServiceOuterClass.DoubleArray.Builder builder = ModelServiceOuterClass.DoubleArray.newBuilder();
    for (int i = 0; i < primIntArray.length; i++) {
      builder.addValue(primIntArray[i]);
    }
    return builder.build();
  }


  /**
   * Floats are widened exactly, so 0.1f is stored as 0.10000000149011612 rather than 0.1.
   */
  private static ModelServiceOuterClass.DoubleArray toDoubleArray(float[] primFloatArray) {
    ModelServiceOuterClass.DoubleArray.Builder builder = ModelServiceOuterClass.DoubleArray.newBuilder();
    for (int i = 0; i < primFloatArray.length; i++) {
      builder.addValue(primFloatArray[i]);
    }
    return builder.build();
  }


  /**
   * Duplicate field names keep the last value, since later puts overwrite earlier ones in the
   * HashMap.
   */
  public static Map<String, Object> fromRow(ModelServiceOuterClass.Row row) {
    Map<String, Object> mappedFields = Maps.newHashMap();

    for (int i = 0; i < row.getFieldsCount(); i++) {
      ModelServiceOuterClass.Field field = row.getFields(i);

      switch (field.getValue().getValueOneofCase()) {
        case DOUBLE_VALUE:
          mappedFields.put(field.getName(), field.getValue().getDoubleValue());
          break;
        case DOUBLE_ARRAY_VALUE:
          // Double arrays come back as the List<Double> from the message rather than as a
          // double[].
          mappedFields.put(field.getName(), field.getValue().getDoubleArrayValue().getValueList());
          break;
        case STRING_VALUE:
          mappedFields.put(field.getName(), field.getValue().getStringValue());
          break;
        case STRING_ARRAY_VALUE:
          ProtocolStringList stringList = field.getValue().getStringArrayValue().getValueList();
          // String arrays are collected into a new java.util.List instead of handing out the
          // ProtocolStringList.
          mappedFields.put(field.getName(), stringList.stream().collect(Collectors.toList()));
          break;
        case TENSOR_VALUE:
          throw new UnsupportedOperationException("Raw tensors not supported yet...");
        // A Value with no branch set falls through here, and the field is left out of the map.
        default:
          break;
      }
    }

    return mappedFields;
  }
}
