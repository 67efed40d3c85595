/*
 * Shared base for parsers backed by Tika: it builds an auto-detecting Tika parser, derives the
 * media types that parser handles, decides whether a peeked stream is one of them, and converts a
 * parser context into Tika metadata. init must be called before isParseable, because it creates
 * defaultParser and fills mediaTypeList and mediaTypeMap. The supported-type map is computed once
 * into a static field and shared by all instances, whatever limits later init calls pass.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.ParseContext;

public abstract class AbstractTikaParser {
  private final MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();

  /**
   * Filled once by the first init call; keys are base types without parameters, and values list
   * the parameter sets registered for each.
   */
  private static Map<String, List<Map<String, String>>> allMediaTypesSingleton;

  protected List<String> mediaTypeList;

  private Map<String, List<Map<String, String>>> mediaTypeMap;

  private final Detector detector;

  protected ConfigurableAutoDetectParser defaultParser;

  public AbstractTikaParser() {
    this.detector = new DefaultDetector();
  }

  /**
   * Find media types supported by the parser and collect the parameters of each media type.
   * <p/>
   * Aliases will be resolved in the process.
   *
   * @param defaultParser The Tika parser.
   * @param mimeTypes Tika mime types.
   */
  private static void initMediaTypes(ConfigurableAutoDetectParser defaultParser, MimeTypes mimeTypes) {
    if (allMediaTypesSingleton == null) {
      Set<MediaType> allMediaTypes = new LinkedHashSet<>();

      // Aliases are added next to each canonical type so that content labelled with an alias is
      // accepted too.
      for (MediaType canonicalType : defaultParser.getSupportedTypes(new ParseContext())) {
        allMediaTypes.add(canonicalType);
        SortedSet<MediaType> aliases = mimeTypes.getMediaTypeRegistry().getAliases(canonicalType);
        allMediaTypes.addAll(aliases);
      }

      // Types sharing a base type are merged: "text/plain" and "text/plain; charset=UTF-8" both
      // key on "text/plain" and yield a list holding an empty map and the charset map.
      allMediaTypesSingleton = allMediaTypes.stream()
              .collect(Collectors.toMap(mt -> mt.getBaseType().toString(), mt -> Collections.singletonList(mt.getParameters()), ListUtils::union));
    }
  }

  public void init(long maxCompressionRatio, long maxDepth, long maxPackageEntryDepth) {
    defaultParser = new ConfigurableAutoDetectParser(detector, maxCompressionRatio, maxDepth, maxPackageEntryDepth);
    initMediaTypes(defaultParser, mimeTypes);
    // Copies the keys into a read-only list, which TikaForkParser returns from
    // getDefaultMediaTypes.
    mediaTypeList = Collections.unmodifiableList(new ArrayList<>(allMediaTypesSingleton.keySet()));
    mediaTypeMap = Collections.unmodifiableMap(allMediaTypesSingleton);
  }

  public boolean isParseable(byte[] peek, ParserContext context, List<String> includeTypes, List<String> excludeTypes,
          boolean includeImages) {
    if (!context.getCharset().isPresent()) {
      // The detected charset is stored on the context, so a second call skips detection.
      context.setCharset(ParserUtils.detectCharset(peek, context));
    }

    // A content type already present on the context takes precedence over detection from the
    // peeked bytes.
    MediaType mt = context.getContentType().map(MediaType::parse)
            .orElse(ParserUtils.detectMediaType(peek, context, false));

    if (mt == null) {
      return false;
    }
    // Include types are checked first, so a type both included and excluded is accepted; an
    // include match also bypasses the image rule and the supported-type check.
    if (!includeTypes.isEmpty() && matchingType(includeTypes, mt)) {
      return true;
    }
    if (!excludeTypes.isEmpty() && matchingType(excludeTypes, mt)) {
      return false;
    }
    // Images are rejected by their top-level type, for example image/png, unless includeImages is
    // set.
    if (!includeImages && "image".equalsIgnoreCase(mt.getType())) {
      return false;
    }

    // The base type must be known. A type without parameters passes; otherwise one registered
    // parameter set must be fully contained in its parameters, so text/plain; charset=UTF-8 passes
    // against the empty set registered for text/plain.
    return Optional.ofNullable(mediaTypeMap.get(mt.getBaseType().toString()))
            .map(params -> mt.getParameters().isEmpty()
                    || params.stream().anyMatch(param -> mt.getParameters().entrySet().containsAll(param.entrySet())))
            .orElse(false);
  }

  private boolean matchingType(List<String> excludedTypes, MediaType mt) {
    javax.ws.rs.core.MediaType mediaType = javax.ws.rs.core.MediaType.valueOf(mt.getBaseType().toString());
    if (!excludedTypes.isEmpty()) {
      for (String excludedType : excludedTypes) {
        javax.ws.rs.core.MediaType excludedMediaType = javax.ws.rs.core.MediaType.valueOf(excludedType);
        if (mediaType.isCompatible(excludedMediaType)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Converts a ParserContext into a Tika Metadata object. The values of the parser context will be the values of the
   * metadata. Each single value will be added.
   *
   * @param context the ParserContext to convert
   * @return Metadata object with values from context
   */
  protected Metadata getMetadata(ParserContext context) {
    Metadata metadata = new Metadata();
    for (Map.Entry<String, List<Object>> entry : context.entrySet()) {
      String key = entry.getKey();
      // Context keys are renamed to the names Tika metadata uses; field keys, the id field and the
      // content type are left out, the last being set separately below.
      if (key.equals("resource_name")) {
        key = "resourceName";
      } else if (key.equals("content_length")) {
        key = "Content-Length";
      } else if (key.startsWith("field_")
              || key.equals("id-field")
              || key.equals("content_type")) {
        continue;
      } else if (key.equals("charset")) {
        key = "Content-Encoding";
      } else if (key.equals("last_modified")) {
        key = Metadata.LAST_MODIFIED.getName();
      }

      // Each value of a multi-valued key becomes its own metadata value, converted with toString.
      for (Object o : entry.getValue()) {
        metadata.add(key, o.toString());
      }
    }

    if (context.getResourceName() != null) {
      // set replaces any resourceName value copied from the context entries above.
      metadata.set("resourceName", context.getResourceName());
      metadata.set("absolute_resource_name", context.getAbsoluteResourceName());
    }

    Optional<String> contentType = context.getContentType();
    contentType.ifPresent(type -> metadata.set("Content-Type", type));

    return metadata;
  }
}
