package com.ixsadex.apollo.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An input stream whose next bytes can be looked at without consuming them.
 */
public class PeekableInputStream extends BufferedInputStream {

  private PeekableInputStream(InputStream in) {
    super(in);
  }

  public static PeekableInputStream wrap(InputStream in) {
    return in instanceof PeekableInputStream ? (PeekableInputStream) in : new PeekableInputStream(in);
  }

  /** Up to n next bytes (fewer at the end of the stream), which are still to be read */
  public synchronized byte[] peek(int n) throws IOException {
    mark(n);
    byte[] bytes = new byte[n];
    int total = 0;
    try {
      for (int read; total < n && (read = read(bytes, total, n - total)) != -1; ) {
        total += read;
      }
    } finally {
      reset();
    }
    return Arrays.copyOf(bytes, total);
  }
}
