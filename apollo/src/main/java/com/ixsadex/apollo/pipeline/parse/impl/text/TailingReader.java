/*
 * Wraps a reader and, as characters pass through either read method, keeps the most recent
 * tailSize of them in a buffer that getTail returns.
 */
package com.ixsadex.apollo.pipeline.parse.impl.text;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Passes a reader through, keeping the last characters read.
 */
public class TailingReader extends FilterReader {
  private final int tailSize;
  private final StringBuilder tail = new StringBuilder();

  public TailingReader(Reader in, int tailSize) {
    super(in);
    this.tailSize = tailSize;
  }

  @Override
  public int read() throws IOException {
    int c = super.read();
    if (c != -1) {
      keep(new char[]{(char) c}, 0, 1);
    }
    return c;
  }

  @Override
  public int read(char[] buffer, int offset, int length) throws IOException {
    int read = super.read(buffer, offset, length);
    if (read > 0) {
      keep(buffer, offset, read);
    }
    return read;
  }

  private void keep(char[] chars, int offset, int length) {
    // Only the last tailSize characters of this chunk can survive, so earlier ones are never
    // copied: with tailSize 4, offset 0 and 10 read, start is 6 and 4 characters are appended.
    int start = Math.max(offset, offset + length - tailSize);
    tail.append(chars, start, offset + length - start);
    // The old tail plus the new characters can exceed tailSize, so the oldest are dropped.
    if (tail.length() > tailSize) {
      tail.delete(0, tail.length() - tailSize);
    }
  }

  /**
   * @return the last characters read, at most tailSize of them
   */
  public String getTail() {
    return tail.toString();
  }
}
