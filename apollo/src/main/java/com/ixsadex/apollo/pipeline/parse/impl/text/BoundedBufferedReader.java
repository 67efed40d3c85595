package com.ixsadex.apollo.pipeline.parse.impl.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines (ended by \n, \r\n or \r) of at most maxLineLength characters, dropping the rest of
 * longer lines, and at most maxLines lines; -1 means no limit.
 */
public class BoundedBufferedReader extends BufferedReader {
  private final int maxLines;
  private final int maxLineLength;
  private int linesRead = 0;
  private boolean reachedMaxLineLength = false;

  public BoundedBufferedReader(Reader reader, int maxLines, int maxLineLength) {
    super(reader);
    this.maxLines = maxLines;
    this.maxLineLength = maxLineLength;
  }

  @Override
  public String readLine() throws IOException {
    reachedMaxLineLength = false;
    if (maxLines >= 0 && linesRead >= maxLines) {
      return null;
    }
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = read()) != -1 && c != '\n') {
      if (c == '\r') {
        mark(1);
        if (read() != '\n') {
          reset();
        }
        break;
      }
      if (maxLineLength < 0 || line.length() < maxLineLength) {
        line.append((char) c);
      } else {
        reachedMaxLineLength = true;
      }
    }
    if (c == -1 && line.length() == 0 && !reachedMaxLineLength) {
      return null;
    }
    linesRead++;
    return line.toString();
  }

  /**
   * @return true if the last line read was cut at the maximum length
   */
  public boolean reachedMaxLineLength() {
    return reachedMaxLineLength;
  }
}
