/*
 * Configures the stage that matches each line of text against a Grok pattern; Jackson builds it
 * through the annotated constructor, and the getters write it back. Charset, byte order mark and
 * error handling go to the text parser base, which supplies their defaults. The pattern and the
 * extra definitions are stored exactly as given, null included.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@JsonTypeName(GrokParserStageConfig.TYPE)
@Annotations.Schema(type = GrokParserStageConfig.TYPE, title = "Grok", description = "Parse log lines with a Grok pattern, one document per line")
public class GrokParserStageConfig extends AbstractTextParserStageConfig {

  public static final String TYPE = "grok";

  /**
   * Marked required only in the schema annotation; the constructor accepts and stores null without
   * complaint.
   */
  @Annotations.SchemaProperty(title = "Grok pattern", description = "The pattern each line is matched with, e.g. %{COMMONAPACHELOG}", required = true)
  private final String grokPattern;

  /**
   * Held as one string; this class does not split it into lines or check their form.
   */
  @Annotations.SchemaProperty(title = "Pattern definitions", description = "Further named patterns, one 'NAME regex' per line")
  private final String grokDefinition;

  @JsonCreator
  public GrokParserStageConfig(@JsonProperty("id") String id,
                               @JsonProperty("charset") String charset,
                               @JsonProperty("ignoreBOM") Boolean ignoreBOM,
                               @JsonProperty("errorHandling") ErrorHandling errorHandling,
                               @JsonProperty("grokPattern") String grokPattern,
                               @JsonProperty("grokDefinition") String grokDefinition) {
    // Unlike the CSV config, no parameter of this constructor gets a default of its own.
    super(id, charset, ignoreBOM, errorHandling);
    this.grokPattern = grokPattern;
    this.grokDefinition = grokDefinition;
  }

  @JsonProperty("grokPattern")
  public String getGrokPattern() {
    return grokPattern;
  }

  @JsonProperty("grokDefinition")
  public String getGrokDefinition() {
    return grokDefinition;
  }
}
