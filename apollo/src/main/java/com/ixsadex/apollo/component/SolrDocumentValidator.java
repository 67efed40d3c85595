/*
 * Checks a SolrInputDocument against the schema SolrSchemaLoader returns for its collection and,
 * when enforce is set, rewrites the document in place to fit. validateDocument fills in a missing
 * unique key, then walks a snapshot of the field names: atomic-update maps only lose unknown
 * operations, while plain fields are matched to a schema or dynamic field, converted to date, int
 * or long, and collapsed when single-valued. Values that cannot fit move to the name rename
 * derives from the unmapped rule, or are dropped when it yields null. Each problem is returned as
 * a ValidationError whether or not enforce changed the document.
 */
package com.ixsadex.apollo.component;

import com.google.common.collect.Sets;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.Base64;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SolrDocumentValidator {
  private static final Logger LOG = LoggerFactory.getLogger(SolrDocumentValidator.class);

  private final SolrSchemaLoader solrSchemaLoader;

  @Inject
  public SolrDocumentValidator(SolrSchemaLoader solrSchemaLoader) {
    this.solrSchemaLoader = solrSchemaLoader;
  }

  /**
   * Matches any non-word character except a dot, so "price-usd" becomes "price_usd" while "a.b" is
   * left alone.
   */
  public static final Pattern UNSAFE_PATTERN = Pattern.compile("[\\W&&[^\\.]]");

  public static final void fixUnsafeFieldNames(SolrInputDocument doc, List<ValidationError> errors, boolean enforce) {
    // Names are copied to an array first because renaming removes and adds fields, which would
    // disturb iteration over the live name set.
    String[] names = doc.getFieldNames().toArray(new String[doc.getFieldNames().size()]);
    for (String name : names) {
      fixUnsafeFieldName(name, doc, errors, enforce);
    }
  }

  /**
   * Returns the replacement name when any unsafe character is found and null otherwise; errors may
   * be null, and the document is only changed when enforce is true.
   */
  public static final String fixUnsafeFieldName(String name, SolrInputDocument doc, List<ValidationError> errors, boolean enforce) {
    Matcher unsafePatternMatcher = UNSAFE_PATTERN.matcher(name);
    if (unsafePatternMatcher.find()) {
      String newName = unsafePatternMatcher.replaceAll("_");
      if (errors != null) {
        errors.add(new ValidationError(name, null, "contains invalid characters, rename to " + newName));
      }
      if (enforce) {
        // The values move under the new name; addField appends, so if newName already existed the
        // two sets of values are merged.
        Collection<Object> fieldValues = doc.getFieldValues(name);
        doc.removeField(name);
        doc.addField(newName, fieldValues);
      }
      return newName;
    }
    return null;
  }

  /**
   * Matched against schema field type names: date covers "date", "tdate", "pdates" and so on, text
   * covers string types, names starting with text or alpha, and names ending in "_en".
   */
  private static final Pattern datePattern = Pattern.compile("^(t|p)?dates?$");
  private static final Pattern intPattern = Pattern.compile("^(t|p)?ints?$");
  private static final Pattern longPattern = Pattern.compile("^(t|p)?longs?$");
  private static final Pattern textPattern = Pattern.compile("^(strings?|text.*|alpha.*|.*_en)$");

  public List<ValidationError> validateDocument(String collection, SolrInputDocument doc, DateUtils dateUtils, boolean enforce, boolean fixUnsafeNames,
      FieldMappingRule unmapped) {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    Optional<SolrSchemaLoader.SolrSchema> solrSchema = solrSchemaLoader.getSchemaForCollection(collection);

    // With no schema found this stays false and solrField is never set, so every field is treated
    // as unknown and renamed.
    boolean isSchemaless = solrSchema.isPresent() ? solrSchema.get().isSchemaless : false;

    if (dateUtils == null) {
      dateUtils = DateUtils.getDefault();
    }

    // validate uniqueKey
    String uniqueKey = solrSchema.isPresent() ? solrSchema.get().uniqueKey : "id";
    Object id = doc.getFieldValue(uniqueKey);
    // An empty string counts as missing; under enforce a random UUID fills the key so the document
    // can still be indexed.
    if (id == null || String.valueOf(id).length() == 0) {
      errors.add(new ValidationError(uniqueKey, null, "missing uniqueKey '" + uniqueKey + "'"));
      if (enforce) {
        doc.setField(uniqueKey, UUID.randomUUID().toString());
      }
    }

    // Snapshot of names, since the loop removes and adds fields; fields added under new names
    // during the loop are not visited again.
    String[] names = doc.getFieldNames().toArray(new String[doc.getFieldNames().size()]);
    for (String name : names) {
      if (name == null) {
        if (enforce) {
          doc.remove(name);
        }
        errors.add(new ValidationError("null", null, "discarded null field name"));
        continue;
      }

      // Only under enforce does the field exist under the fixed name, so without it the loop keeps
      // using the original name for lookups.
      if (fixUnsafeNames) {
        String fixedName = fixUnsafeFieldName(name, doc, errors, enforce);
        if (fixedName != null && enforce) {
          name = fixedName;
        }
      }

      Object value = doc.getField(name).getValue();
      // A Map value is taken as an atomic update and skips all schema type checks below.
      if (value instanceof Map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> fieldModifier = (Map<String, Object>) value;
        if (fieldModifier.size() > 1) {
          LOG.warn("Multiple atomic/incremental modifications (operations) are present for field " + name + " : " + fieldModifier.keySet());
        }

        // Unknown operation keys are removed from the map itself, even when enforce is false.
        if (!VALID_ATOMIC_UPDATE_KEYS.containsAll(fieldModifier.keySet())) {
          // copy the unknown keys so they can be removed from the map while iterating
          for (String key : new ArrayList<String>(Sets.difference(fieldModifier.keySet(), VALID_ATOMIC_UPDATE_KEYS))) {
            errors.add(new ValidationError(name, null, "discarded atomic update: unknown operation " + key));
            fieldModifier.remove(key);
          }
        }
        continue;
      }

      // validate single field values against the schema
      Collection<Object> values = doc.getFieldValues(name);

      // A field with no values is discarded rather than sent as an empty field.
      if (values == null || values.size() == 0) {
        if (enforce) {
          doc.remove(name);
        }
        errors.add(new ValidationError(name, null, "discarded null field value"));
        continue;
      }

      // An exact field name wins; otherwise the first dynamic field in the list that matches the
      // name is used.
      SolrField solrField = null;
      if (solrSchema.isPresent()) {
        solrField = solrSchema.get().fields.get(name);
        if (solrField == null) {
          for (SolrField field : solrSchema.get().dynFields) {
            if (((SolrSchemaLoader.SolrDynField) field).matches(name)) {
              solrField = field;
              break;
            }
          }
        }
      }

      // Unknown fields are renamed, for example "color" with no unmapped rule becomes
      // "attr_color_"; values are stringified because this field gets no further type checks.
      if (solrField == null && !isSchemaless) {
        String newName = SolrDocumentValidator.rename(name, unmapped);
        errors.add(new ValidationError(name, null, "not in schema, rename to " + newName));
        if (enforce) {
          doc.remove(name);
          if (newName != null) {
            // check to ensure values are primitive type since other validations are skipped
            values = stringifyValues(values);
            doc.addField(newName, values);
          }
        }
      }

      // Date, int and long fields are removed and rebuilt from converted values, so under enforce
      // only values that passed remain under the original name.
      if (solrField != null) {
        boolean isDate = datePattern.matcher(solrField.type).matches();
        if (isDate) {
          if (enforce) {
            doc.remove(name);
          }

          boolean multi = solrField.multiValued;
          boolean set = false;
          for (Object o : values) {
            // For a single-valued field only the first valid date is kept; a value that fails to
            // parse does not set set, so with values [bad, good] the bad one is renamed and the
            // good one kept.
            if (multi || !set) {
              if (o instanceof Date) {
                if (enforce) {
                  doc.addField(name, o);
                }
                set = true;
              } else {
                DateTime validDate = null;
                try {
                  validDate = dateUtils.parse(o);
                } catch (ParseException e) {
                  String dateTime = String.valueOf(o);
                  String newName = SolrDocumentValidator.rename(name, unmapped);
                  errors.add(new ValidationError(name, dateTime, "invalid date string, rename to " + newName));
                  if (enforce && newName != null) {
                    doc.addField(newName, dateTime);
                  }
                }
                if (validDate != null) {
                  if (enforce) {
                    // Parsed dates are written back in the Solr date format from DateUtils.
                    doc.addField(name, DateUtils.solrFormat(validDate));
                  }
                  set = true;
                }
              }
            } else {
              String newName = SolrDocumentValidator.rename(name, unmapped);
              errors.add(new ValidationError(name, o, "multiple values for non-multiValue date field, rename to "
                  + newName));
              if (enforce && newName != null) {
                doc.addField(newName, o);
              }
            }
          }
        } else {

          // Numbers are truncated by intValue, and other values are parsed as a double and
          // truncated, so "3.9" becomes 3 while "abc" goes to the renamed field.
          if (intPattern.matcher(solrField.type).matches()) {
            if (enforce) {
              doc.remove(name);
            }
            for (Object o : values) {
              if (o instanceof Number) {
                if (enforce) {
                  doc.addField(name, ((Number) o).intValue());
                }
              } else {
                try {
                  Double parsed = Double.parseDouble(String.valueOf(o));
                  if (enforce) {
                    doc.addField(name, parsed.intValue());
                  }
                } catch (Exception e) {
                  String newName = SolrDocumentValidator.rename(name, unmapped);
                  errors.add(new ValidationError(name, o, "invalid integer,  rename to " + newName));
                  if (enforce && newName != null) {
                    doc.addField(newName, o);
                  }
                }
              }
            }
          } else if (longPattern.matcher(solrField.type).matches()) {
            if (enforce) {
              doc.remove(name);
            }
            for (Object o : values) {
              if (o instanceof Number) {
                if (enforce) {
                  doc.addField(name, ((Number) o).longValue());
                }
              } else {
                try {
                  Double parsed = Double.parseDouble(String.valueOf(o));
                  if (enforce) {
                    doc.addField(name, parsed.longValue());
                  }
                } catch (Exception e) {
                  String newName = SolrDocumentValidator.rename(name, unmapped);
                  errors.add(new ValidationError(name, o, "invalid long, rename to " + newName));
                  if (enforce && newName != null) {
                    doc.addField(newName, o);
                  }
                }
              }
            }
          }

          // Under enforce the document now holds converted values, so they are reread; without
          // enforce the original values are checked.
          if (enforce) {
            values = doc.getFieldValues(name);
          }
          // A single-valued field with more than one value is collapsed, either by joining text or
          // by keeping the first value.
          if (!solrField.multiValued && values != null && values.size() > 1) {
            if (enforce) {
              doc.remove(name);
            }

            // For non-indexed fields create string value by concatenating string values
            if (textPattern.matcher(solrField.type).matches() && !solrField.indexed) {
              errors.add(new ValidationError(name, values, "multiple string values in non-multiValue field, concatenate unique with ' '"));

              if (enforce) {
                // LinkedHashSet drops duplicates and keeps first-seen order, so ["a", "b", "a"]
                // becomes "a b".
                LinkedHashSet<String> uniqueValuesSet = new LinkedHashSet<String>(values.size());

                for (Object o : values) {
                  uniqueValuesSet.add(o.toString());
                }

                StringBuilder sb = new StringBuilder();
                for (String s : uniqueValuesSet) {
                  if (sb.length() > 0) {
                    sb.append(' ');
                  }

                  sb.append(s);
                }
                doc.setField(name, sb.toString());
              }

            } else {
              errors.add(new ValidationError(name, values, "multiple values in non-multiValue field, "
                  + "keep first and rename all to " + SolrDocumentValidator.rename(name, unmapped)));

              if (enforce) {
                // values holds at least two entries here, so next() cannot fail; the first value
                // stays, and all values, including that first one, are copied to the renamed
                // field.
                Iterator<Object> it = values.iterator();
                Object v = it.next();
                doc.setField(name, v);

                String newName = SolrDocumentValidator.rename(name, unmapped);
                if (newName != null) {
                  doc.addField(newName, v);
                  while (it.hasNext()) {
                    doc.addField(newName, it.next());
                  }
                }
              }
            }
          }
        }
      }
    }
    return errors;
  }

  /**
   * Turns each value into a string: dates use the Solr date format, byte arrays and ByteBuffers
   * become Base64, object arrays use Arrays.toString, and anything else uses toString.
   */
  public static Collection<Object> stringifyValues(Collection<Object> values) {
    ArrayList<Object> res = new ArrayList<Object>(values.size());
    for (Object v : values) {
      if (v instanceof Date) {
        v = DateUtils.solrFormat((Date) v);
      } else if (v instanceof byte[]) {
        byte bytes[] = (byte[]) v;
        v = Base64.byteArrayToBase64(bytes, 0, bytes.length);
      } else if (v instanceof ByteBuffer) {
        // A duplicate is read so that the caller's buffer position is not moved; only the bytes
        // from position to limit are encoded.
        ByteBuffer bytes = ((ByteBuffer) v).duplicate();
        byte[] copy = new byte[bytes.remaining()];
        bytes.get(copy);
        v = Base64.byteArrayToBase64(copy, 0, copy.length);
      } else if (v instanceof Object[]) {
        Object[] array = (Object[]) v;
        v = Arrays.toString(array);
      } else {
        v = v.toString();
      }
      res.add(v);
    }
    return res;
  }

  /**
   * With no rule, a KEEP rule or no compiled rule the name becomes "attr_" + field + "_"; a DELETE
   * rule returns null, which callers take as dropping the values; otherwise the compiled rule
   * resolves the target name.
   */
  public static String rename(String field, FieldMappingRule unmapped) {
    if (unmapped == null || unmapped.getOperation() == FieldMappingRule.Operation.KEEP || unmapped.getCompiled() == null) {
      return "attr_" + field + "_";
    }
    if (unmapped.getOperation() == FieldMappingRule.Operation.DELETE) {
      return null;
    }
    return unmapped.getCompiled().getResolvedTarget(field);
  }

  /**
   * The Solr atomic update operations allowed in a field's modifier map; any other key is reported
   * and removed.
   */
  private static final Set<String> VALID_ATOMIC_UPDATE_KEYS = Sets.newHashSet("add", "set", "remove", "removeregex", "inc");

}
