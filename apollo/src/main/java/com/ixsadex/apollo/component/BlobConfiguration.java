/*
 * Holds the blob store's tunable settings, each bound to a configuration key with a default, and
 * enumerates the Solr fields of blob documents. Each Field constant maps a display name to a Solr
 * field name and flags whether it is required and whether it belongs to a manifest. As the
 * constants are built, the constructor adds every name to shared sets and collects the fields that
 * are both required and manifest fields. The static getters return those sets.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.ixsadex.apollo.common.EnumeratedField;
import com.netflix.governator.annotations.Configuration;

import java.util.HashSet;
import java.util.Set;

public class BlobConfiguration {
    @Configuration(value = "com.ixsadex.apollo.blobs.buffer.size.bytes",
            documentation = "How many bytes of the Blob to read in at once while writing")
    public Supplier<Integer> bufferSize = Suppliers.ofInstance(16 * 1024 * 1024); // 16MB

    @Configuration(value = "com.ixsadex.apollo.blobs.max.size.bytes",
            documentation = "Maximum size in bytes for a Blob")
    public Supplier<Long> maxSize = Suppliers.ofInstance(8L * 1024L * 1024L * 1024L); // 8GB

    @Configuration(value = "com.ixsadex.apollo.blobs.solr.collection",
            documentation = "The Solr collection to use for the Solr Blob backend")
    public String solrCollection = "system_blobs";

    @Configuration(value = "com.ixsadex.apollo.blobs.max.number",
            documentation = "Max number of Blobs returned by listBlobManifests")
    public int maxNumber = 10000;

    @Configuration(value = "com.ixsadex.apollo.blobs.solr.cleanup.interval.ms",
            documentation = "The interval in milliseconds that we clean up orphaned partial Blob chunks")
    public int cleanupIntervalMs = 5 * 60 * 1000; // 5 minutes

    @Configuration(value = "com.ixsadex.apollo.blobs.solr.cleanup.optimize.threshold.mb",
            documentation = "The threshold in Mb for size of deleted blobs before calling optimize and reclaiming the disk space")
    public int cleanupOptimizeThresholdInMb = 512;

    @Override
    public String toString() {
        // The two Supplier values are read through get(), so the string shows their values at the
        // time of the call.
        return "BlobConfiguration{" +
                "bufferSize=" + bufferSize.get() +
                ", maxSize=" + maxSize.get() +
                ", solrCollection='" + solrCollection + '\'' +
                ", cleanupIntervalMs=" + cleanupIntervalMs +
                ", cleanupOptimizeThresholdInMb=" + cleanupOptimizeThresholdInMb +
                '}';
    }

    public enum Field implements EnumeratedField {
        // Main fields
        NAME("name", "name_s", false, true),
        PATH("path", "path_s", false, true),
        SIZE("size", "size_l", true, true),
        MD5("md5", "md5_s", true, true),
        MODIFICATION_TIME("modification time", "modification_time_dt", true, true),
        CONTENT_TYPE("content type", "content_type_s", true, true),
        /**
         * VERSION and ROOT map straight onto Solr's own _version_ and _root_ fields, so their Solr
         * names carry no type suffix.
         */
        VERSION("version", "_version_", true, true),
        TYPE("type", "type_s", true, true),
        ID("id", "id", true, true),
        // Part field
        PARTS("parts", "parts_ss", false, true),
        // Chunk fields
        RAWDATA("raw data", "rawdata_bin", false, false),
        /**
         * SEQUENCE, ROOT and RAWDATA are neither required nor manifest fields, so they never enter
         * requiredManifestFields.
         */
        SEQUENCE("sequence", "sequence_l", false, false),
        ROOT("root", "_root_", false, false),
        // fields common to Chunks and Primary document
        DIRS("dirs", "dirs_ss", false, true),
        DIR("dir", "dir_s", false, true),
        FILENAME("filename", "filename_s", false, true);


        /**
         * The sets live in a holder class because an enum constructor may not reference the enum's
         * own static fields. The holder initializes on first use, before the first constant adds
         * to it.
         */
        static class Nested {
            /**
             * Ends up holding the seven constants with both flags true: SIZE, MD5,
             * MODIFICATION_TIME, CONTENT_TYPE, VERSION, TYPE and ID.
             */
            static final Set<Field> requiredManifestFields = new HashSet<>();
            static final Set<String> allFieldNames = new HashSet<>();
            static final Set<String> allPrettyNames = new HashSet<>();
        }

        public static Set<Field> getRequiredManifestFields() {
            // Returns the shared set itself, not a copy; the same holds for the two getters below.
            return Nested.requiredManifestFields;
        }

        public static Set<String> getAllFieldNames() {
            return Nested.allFieldNames;
        }

        public static Set<String> getAllPrettyNames() {
            return Nested.allPrettyNames;
        }

        String prettyName;
        String fieldName;
        boolean isRequired;
        /**
         * The constructor overwrites this initializer for every constant.
         */
        boolean isManifestField = true;

        Field(String prettyName, String fieldName, boolean isRequired, boolean isManifestField) {
            this.fieldName = fieldName;
            this.prettyName = prettyName;
            this.isRequired = isRequired;
            this.isManifestField = isManifestField;

            Nested.allFieldNames.add(fieldName);
            Nested.allPrettyNames.add(prettyName);

            // For example, NAME is a manifest field but not required, so it is skipped, while SIZE
            // passes both checks and is added.
            if(isRequired && isManifestField) {
                Nested.requiredManifestFields.add(this);
            }
        }

        @Override
        public String getFieldName() {
            return fieldName;
        }

        @Override
        public String getPrettyName() {
            return prettyName;
        }

        @Override
        public boolean isRequired() {
            return isRequired;
        }

        public boolean isManifestField() {
            return isManifestField;
        }
    }
}
