/*
 * Resolves a per-instance id that stays the same across restarts. init prefers a system property
 * named by getKey(); otherwise it reads "<key>.properties" from getDirectory(), and if the file is
 * missing or holds no value it generates a random UUID and writes it there. wroteId and idFile
 * record which path was taken, and getId returns null until init has run. Subclasses supply the
 * key and directory and must call init themselves.
 */
package com.ixsadex.apollo.component;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConsistentIdComponent {

  public static final String VAR_DIR_KEY = "var.dir";

  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected File idFile;

  /**
   * True only when this run generated and saved a new id.
   */
  protected boolean wroteId;
  protected String id;

  public AbstractConsistentIdComponent() throws IOException {

  }

  protected void init() throws IOException {
    String id = System.getProperty(getKey());

    if (id != null) {
      // An id from a system property is sanitized but never written to a file, so idFile stays
      // null on this path.
      id = sanitize(id);
      log.info("Found a " + getKey() + " in a system property: " + id);

      this.id = id;
      wroteId = false;
      this.idFile = null;
    } else {
      // No system property so we get one from a persisted id.
      File varDir = getDirectory();
      // Creates the directory and any parents before the file is read or written.
      varDir.mkdirs();
      File idFile = getFile(varDir);

      this.id = readID(idFile);

      if (this.id == null) {
        log.info("No " + getKey() + " currently set. Creating one.");

        // A random UUID holds only hex digits and hyphens, so sanitize would leave it unchanged.
        this.id = UUID.randomUUID().toString();

        Properties properties = new Properties();
        properties.put(getKey(), this.id);
        writeID(properties, idFile);
        wroteId = true;
      } else {
        wroteId = false;
      }
      this.idFile = idFile;
    }
  }

  protected abstract File getDirectory();

  protected abstract String getKey();

  private void writeID(Properties properties, File file) throws IOException {
    try (FileWriter writer = new FileWriter(file)) {
      properties.store(writer, "The persistent " + getKey() + " for this instance. This must be unique within the cluster.");
    }
    log.debug("Wrote " + getKey() +" " + id + " to " + file.getAbsolutePath());
  }

  /**
   * Returns null for a missing file or a missing or empty value, which makes init generate a new
   * id; an unreadable file throws instead, so an existing id is not silently replaced.
   */
  private String readID(File idFile) throws IOException {
    if (!idFile.exists()) {
      log.info("No existing " + getKey() + " file found");
      return null;
    }

    if (!idFile.canRead()) {
      throw new IOException("Cannot read '" + getKey() + "' file at " + idFile.getAbsolutePath() + ": cannot start. "
          + "Please check user permissions and try to restart.");
    }

    Properties properties = new Properties();
    try (FileReader reader = new FileReader(idFile)) {
      properties.load(reader);
    }
    String id = properties.getProperty(getKey());

    if (id != null) {
      id = sanitize(id);
    }
    log.debug("existing " + getKey() + " " + id + " read from " + idFile.getAbsolutePath());

    if (id == null || id.isEmpty()) {
      log.warn(getKey() + " file at " + idFile.getAbsolutePath() + " is empty. Reinitializing ID");
      return null;
    }

    return id;
  }

  /**
   * For example "node 1.a" becomes "node_1_a".
   */
  private String sanitize(String id) {
    // Replaces every character other than letters, digits, '_' and '-' with '_'
    return id.replaceAll("[^A-Za-z0-9_-]", "_");
  }

  private File getFile(File homeDir) {
    File idFile;
    // With a null directory the file is resolved against the working directory.
    if (homeDir != null) {
      idFile = new File(homeDir, getKey() + ".properties");
    } else {
      idFile = new File(getKey() + ".properties");
    }
    return idFile;
  }


  public String getId() {
    return id;
  }

  protected boolean wroteId() {
    return wroteId;
  }

  @Nullable
  protected File getIdFile() {
    return idFile;
  }
}
