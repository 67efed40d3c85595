package com.ixsadex.apollo.pipeline.parse.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParserContextLoggingUtility {

  private static final Logger LOG = LoggerFactory.getLogger(ParserContextLoggingUtility.class);

  /**
   *
   * Issues a debug-level logging indicating that for the given resource name present in the parsing context,
   * that a given match was found of a parsing concern as characterized by the parsingConcernClazz parameter,
   * whose context data also includes the parsing configuration id and the corresponding name.
   *
   * @param parserContext the parser context noting the ID and provided media (aka "logical") type
   * @param discoveredMediaType the newly discovered media type (Detect may have sparked a new one)
   * @param matchedParserStageName the component name that was matched for the discover media type
   * @param matchedParserStageInstanceId the instance id of the parser stage matched for this discovered media type
   */
  static void log(final ParserContext parserContext,
                  final String discoveredMediaType,
                  final String matchedParserStageName,
                  final String matchedParserStageInstanceId ) {
    String resourceName = parserContext.getResourceName();
    String providedMediaType = parserContext.getFirstOrDefault(
      ParserContext.initial(ParserContext.CONTENT_TYPE),
      "application/octet-stream",
      String.class);
    LOG.debug(
      "The resource [{}] with provided mediaType [{}] was discovered to really have mediaType [{}] inside stage [{}] with stage id [{}]",
      resourceName,
      providedMediaType,
      discoveredMediaType,
      matchedParserStageName,
      matchedParserStageInstanceId
    );
  }

  public static void logParserHistoryApplicationType(final ParserContext parserContext,
                                                     final String mediaType,
                                                     final Class parsingConcernClazz,
                                                     final ParserStageConfig parserConfig) {
    String applicationMediaType = String.format("%s/%s", "application", mediaType);
    log(parserContext,
      applicationMediaType,
      parsingConcernClazz.getName(),
      String.format("parserStageConfigId-%s", parserConfig.getId())
    );
  }

  public static void logParserHistoryAnyType(final ParserContext parserContext,
                                             final String mediaType,
                                             final Class parsingConcernClazz,
                                             final ParserConfig parserConfig) {
    log(parserContext,
        mediaType,
        parsingConcernClazz.getName(),
        String.format("parserConfigId-%s", parserConfig.getId())
    );
  }

  public static void logParserHistoryAnyType(final ParserContext parserContext,
                                             final String mediaType,
                                             final Class parsingConcernClazz,
                                             final ParserStageConfig parserConfig) {
    log(parserContext,
      mediaType,
      parsingConcernClazz.getName(),
      String.format("parserStageConfigId-%s", parserConfig.getId())
    );
  }

} // class
