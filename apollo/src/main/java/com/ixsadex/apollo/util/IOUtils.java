package com.ixsadex.apollo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class IOUtils {

  private IOUtils() {
  }

  /** Reads the stream to its end, discarding the bytes; returns how many were read */
  public static long drainInputStream(InputStream in) throws IOException {
    byte[] buffer = new byte[8192];
    long total = 0;
    for (int n; (n = in.read(buffer)) != -1; ) {
      total += n;
    }
    return total;
  }

  /** Reads the reader to its end, discarding the characters; returns how many were read */
  public static long drainReader(Reader reader) throws IOException {
    char[] buffer = new char[8192];
    long total = 0;
    for (int n; (n = reader.read(buffer)) != -1; ) {
      total += n;
    }
    return total;
  }
}
