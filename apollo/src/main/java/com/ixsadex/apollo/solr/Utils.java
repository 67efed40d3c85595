package com.ixsadex.apollo.solr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.zeroturnaround.zip.ZipUtil;

/**
 * File helpers for handling Solr config set archives.
 */
public class Utils {

    /**
     * Creates a new temporary file, or an empty temporary directory.
     */
    public static File createTempFile(boolean directory) throws IOException {
        return directory ? Files.createTempDirectory("solr-conf").toFile() : Files.createTempFile("solr-conf", ".zip").toFile();
    }

    /**
     * Unpacks the ZIP archive into the directory.
     */
    public static void extract(File zipFile, File directory) {
        ZipUtil.unpack(zipFile, directory);
    }
}
