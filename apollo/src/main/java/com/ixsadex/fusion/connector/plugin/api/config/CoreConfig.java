/*
 * Declares the core connector configuration as annotated accessor methods. The schema annotations
 * supply titles, descriptions, hints, defaults and numeric bounds. Every setting sits under the
 * fetch settings object: fetch and indexing thread counts, the plugin instance count for
 * distributed fetching, queue size, fetch request and response timeouts, inactivity limits for
 * indexing and plugin activity, and two boolean indexing toggles.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface CoreConfig extends Model {

    @Property(
        title = "Fetch Settings",
        description = "System level settings for controlling fetch behavior and performance."
    )
    FetchSystemSettings fetchSettings();

    @ObjectSchema
    interface FetchSystemSettings extends Model {

        /**
         * 15 * 1000 gives 15,000 ms, the same value as the defaultValue of
         * fetchRequestCheckInterval. The two are separate literals, so changing one does not
         * change the other.
         */
        long DEFAULT_FETCH_REQ_CHECK_INTERVAL = 15 * 1000;

        /**
         * The schema allows 1 to 500 fetch threads and defaults to 20.
         */
        @Property(
            title = "Fetch Threads",
            description = "Maximum number of fetch threads; defaults to 20." +
                        "This setting controls the number of threads that call the Connectors fetch method." +
                        "Higher values can, but not always, help with overall fetch performance."
        )
        @NumberSchema(defaultValue = 20, minimum = 1, maximum = 500)
        int numFetchThreads();

        /**
         * The indexing thread count is capped much lower than fetch threads, at 1 to 10 with a
         * default of 4.
         */
        @Property(
                title = "Index Subscription Threads",
                description = "Maximum number of indexing threads; defaults to 4." +
                        "This setting controls the number of threads in the indexing service used for processing content documents emitted by this datasource." +
                        "Higher values can sometimes help with overall fetch performance."
        )
        @NumberSchema(defaultValue = 4, minimum = 1, maximum = 10)
        int indexingThreads();


        /**
         * Unlike the thread counts, this setting's schema minimum is 0, and 0 is also the default.
         */
        @Property(
                title = "Number of plugin instances for distributed fetching",
                description = "Maximum number of plugin instances for distributed fetching. Only specified number of plugin instances" +
                        "will do fetching. This is useful for distributing load between different instances."
        )
        @NumberSchema(defaultValue = 0, minimum = 0, maximum = 500)
        int pluginInstances();

        /**
         * The queue size ranges from 1 to 500,000 entries and defaults to 10,000.
         */
        @Property(
                title = "Fetch Item Queue Size",
                hints = "hidden",
                description = "Size of the fetch item queue." +
                        "Larger values result in increased memory usage, but potentially higher performance." +
                        "Default is 10k."
        )
        @NumberSchema(minimum = 1, maximum = 500_000, defaultValue = 10_000)
        @Deprecated
        int fetchItemQueueSize();

        /**
         * Values are in milliseconds and range from 1,000 (1 s) to 500,000 (500 s).
         */
        @Property(
            title = "Fetch request check interval(ms)",
            hints = "hidden",
            description = "The amount of time to wait before check if a request is done")
        @NumberSchema(minimum = 1_000, maximum = 500_000, defaultValue = 15_000)
        @Deprecated
        long fetchRequestCheckInterval();

        /**
         * The default of 300,000 ms is five minutes, inside the 1,000 to 500,000 ms range.
         */
        @Property(
            title = "Fetch response scheduled timeout(ms)",
            description = "The maximum amount of time for a response to be scheduled. The task will be canceled if this setting is exceeded.")
        @NumberSchema(minimum = 1_000, maximum = 500_000, defaultValue = 300_000)
        @Deprecated
        long fetchResponseScheduledTimeout();

        /**
         * This range differs from the scheduled timeout. Its minimum is 1 ms and its maximum is
         * 600,000 ms (ten minutes), so it can exceed the scheduled timeout's 500,000 ms cap.
         */
        @Property(
            title = "Fetch response completion timeout(ms)",
            hints = "hidden",
            description = "The maximum amount of time for a response to be completed. If exceeded, the task will be retried if the job is still running")
        @NumberSchema(minimum = 1, maximum = 600_000, defaultValue = 300_000)
        @Deprecated
        long fetchResponseCompletedTimeout();

        /**
         * Unlike the fetch timeouts, this one is in seconds. The range is 60 to 1,800 (thirty
         * minutes) and the default is 900 (fifteen minutes).
         */
        @Property(
            title = "Indexing inactivity timeout(seconds)",
            description = "The maximum amount of time to wait for indexing results (in seconds). If exceeded, the job will be failed")
        @NumberSchema(minimum = 60, maximum = (30 * 60), defaultValue = (15 * 60))
        long indexingInactivityTimeout();

        /**
         * It uses the same seconds range as the indexing timeout but defaults lower, to 600 (ten
         * minutes).
         */
        @Property(
            title = "Plugin inactivity timeout(seconds)",
            description = "The maximum amount of time to wait for plugin activity (in seconds). If exceeded, the job will be failed")
        @NumberSchema(minimum = 60, maximum = (30 * 60), defaultValue = (10 * 60))
        long pluginInactivityTimeout();

        /**
         * Both boolean toggles default to off.
         */
        @Property(
                title = "Index metadata",
                description = "When enabled the metadata of skipped items will be indexed to the content collection"
        )
        @BooleanSchema(defaultValue = false)
        boolean indexMetadata();

        @Property(
                title = "Index content fields",
                description = "When enabled, content fields will be indexed to the crawl-db collection"
        )
        @BooleanSchema(defaultValue = false)
        boolean indexContentFields();
    }
}
