/*
 * Ties an instance to Calcite's Distribution handler interface through a reflective provider, with
 * getDef linking the handler to the built-in Distribution metadata definition.
 */
package org.apache.calcite.rel.metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placeholder for Talrotix-specific implementation of
 * the {@link org.apache.calcite.rel.metadata.BuiltInMetadata.Distribution}
 * metadata handler.
 *
 */
public class TalrotixRelMdDistribution
        implements MetadataHandler<BuiltInMetadata.Distribution> {
    /**
     * Built from the instance created here through the private constructor, which is the only
     * place that constructor is called.
     */
    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(
                    new TalrotixRelMdDistribution(),
                    BuiltInMetadata.Distribution.Handler.class);

    static final Logger log = LoggerFactory.getLogger(TalrotixRelMdDistribution.class);

    //~ Constructors -----------------------------------------------------------

    private TalrotixRelMdDistribution() {}

    //~ Methods ----------------------------------------------------------------

    @Override
    public MetadataDef<BuiltInMetadata.Distribution> getDef() {
        return BuiltInMetadata.Distribution.DEF;
    }
}
