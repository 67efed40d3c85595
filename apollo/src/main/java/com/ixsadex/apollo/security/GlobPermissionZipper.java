package com.ixsadex.apollo.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Permissions packed into one token claim: the permission lines, gzipped and base64 encoded
 */
public class GlobPermissionZipper {

    /**
     * @return the permissions; null in place of a line that can't be read
     */
    public static List<GlobPermission> decompress(String compressed) {
        String text;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(compressed)))) {
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not decompress permissions", e);
        }
        List<GlobPermission> permissions = new ArrayList<>();
        for (String line : text.split("[;\\r\\n]+")) {
            if (line.trim().isEmpty()) continue;
            try {
                permissions.add(GlobPermissionDeserializer.readFromStringLine(line));
            } catch (IOException e) {
                permissions.add(null);
            }
        }
        return permissions;
    }
}
