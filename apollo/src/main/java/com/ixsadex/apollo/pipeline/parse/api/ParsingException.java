/*
 * An IOException that carries an error type, a copy of the peeked stream bytes and a snapshot of
 * the parser context. Its detail message adds a hex dump of at most the first 512 peeked bytes and
 * the flattened context entries to the error type's message. The brief message stays the error
 * type's message alone. accept writes the error class, the brief message and the base64url-encoded
 * peek onto a pipeline document.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.google.common.io.BaseEncoding;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.HexDump;

public class ParsingException extends IOException implements MarkableError {
  /**
   * Limits only the hex dump in the message; the stored peek keeps its full length.
   */
  private static final int MAX_BYTES_TO_DUMP = 512;

  private final String brief;
  private final byte[] peek;
  private final ParserContext context;
  private final ErrorType errorType;

  private ParsingException(final ErrorType errorType, final String detail, final byte[] peek, final ParserContext context) {
    super(detail);
    this.errorType = errorType;
    this.brief = errorType.message;
    this.peek = peek;
    this.context = context;
  }

  private ParsingException(final ErrorType errorType, final String detail, final byte[] peek, final ParserContext context, final Throwable t) {
    super(detail, t);
    this.errorType = errorType;
    this.brief = errorType.message;
    this.peek = peek;
    this.context = context;
  }

  public String getBriefMessage() {
    return brief;
  }

  public byte[] getPeek() {
    return peek;
  }

  public ParserContext getContext() {
    return context;
  }

  public static ParsingException create(final ErrorType errorType, @Nullable byte[] peek, @Nullable ParserContext context, final @Nullable Throwable t) {
    String detail = errorType.message;
    // The copy keeps later changes to the caller's array out of the exception. A null or empty
    // peek adds no dump and is stored as given.
    if (peek != null && peek.length > 0) {
      byte[] tmp = new byte[peek.length];
      System.arraycopy(peek, 0, tmp, 0, peek.length);
      peek = tmp;
      int numBytesToDump = Math.min(MAX_BYTES_TO_DUMP, peek.length);
      byte[] dump = new byte[numBytesToDump];
      System.arraycopy(peek, 0, dump, 0, numBytesToDump);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        // The dump's offsets start at zero. If dumping fails, the message simply has no dump
        // section.
        HexDump.dump(dump, 0, os, 0);
        String dumpString = new String(os.toByteArray(), StandardCharsets.UTF_8);
        detail += "\n\nHex dump of the first " + numBytesToDump + " bytes from the stream:";
        detail += "\n" + dumpString;
      } catch (IOException e) {
      }
    }
    // A null or empty context adds nothing and is stored as given; otherwise a copy is stored, so
    // later changes to the live context do not show.
    if (context != null && !context.isEmpty()) {
      context = DefaultParserContext.copyOf(context);
      detail += "\nCurrent context:";
      detail += "\n" + context.flatEntrySet().stream().map(entry -> "\t" + entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("\n"));
      detail += "\n";
    }
    if (t == null) {
      return new ParsingException(errorType, detail, peek, context);
    } else {
      return new ParsingException(errorType, detail, peek, context, t);
    }
  }

  public static ParsingException create(final ErrorType errorType, final byte[] peek, final ParserContext context) {
    return create(errorType, peek, context, null);
  }

  @Override
  public void accept(final PipelineDocument document) {
    document.setField(ParserContext.ERROR_CLASS, getClass());
    document.setField(ParserContext.ERROR_MESSAGE, getBriefMessage());
    // The whole stored peek is encoded here, not just the 512 bytes shown in the message, using
    // the URL-safe base64 alphabet.
    if (getPeek() != null) {
      document.setField(ParserContext.ERROR_BYTES, BaseEncoding.base64Url().encode(getPeek()));
    }
  }

  public ErrorType getErrorType() {
    return errorType;
  }
}
