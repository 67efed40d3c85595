/*
 * Configuration of the stage that parses Solr update requests, registered under type
 * "solr-update". Three flags can switch off XML, JSON and CSV input separately, and each is on
 * unless given as false. Javabin input has no flag of its own.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@JsonTypeName(SolrUpdateParserStageConfig.TYPE)
@Annotations.Schema(type = SolrUpdateParserStageConfig.TYPE, title = "Solr Update", description = "Parse Solr update requests (XML, JSON, CSV or javabin)")
public class SolrUpdateParserStageConfig extends ParserStageConfig {

  public static final String TYPE = "solr-update";

  @Annotations.SchemaProperty(title = "Enable XML", defaultValue = "true")
  private final boolean enableXml;

  @Annotations.SchemaProperty(title = "Enable JSON", defaultValue = "true")
  private final boolean enableJson;

  @Annotations.SchemaProperty(title = "Enable CSV", defaultValue = "true")
  private final boolean enableCsv;

  @JsonCreator
  public SolrUpdateParserStageConfig(@JsonProperty("id") String id,
                                     @JsonProperty("errorHandling") ErrorHandling errorHandling,
                                     @JsonProperty("enableXml") Boolean enableXml,
                                     @JsonProperty("enableJson") Boolean enableJson,
                                     @JsonProperty("enableCsv") Boolean enableCsv) {
    super(id, errorHandling);
    // The Boolean wrapper tells an absent property apart from false: null or true gives true, and
    // only an explicit false turns a format off. For example, {"enableXml": false} disables XML
    // while JSON and CSV stay on.
    this.enableXml = enableXml == null || enableXml;
    this.enableJson = enableJson == null || enableJson;
    this.enableCsv = enableCsv == null || enableCsv;
  }

  @JsonProperty("enableXml")
  public boolean isEnableXml() {
    return enableXml;
  }

  @JsonProperty("enableJson")
  public boolean isEnableJson() {
    return enableJson;
  }

  @JsonProperty("enableCsv")
  public boolean isEnableCsv() {
    return enableCsv;
  }
}
