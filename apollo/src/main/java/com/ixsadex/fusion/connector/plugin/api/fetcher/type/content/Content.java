/*
 * Represents one item a connector emits. It holds an id, a resource name, metadata and field maps,
 * a parent id, allow and deny ACL lists, an ancestor-change flag and a supplier for its content
 * stream. Instances are created only through a self-typed BaseBuilder. Builder returns the built
 * Content, while Emitter and ContentEmitter hand it to a consumer when emit is called. Each
 * builder value is read once at construction, and the ACL lists are the builder's own list
 * objects, not copies.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Content implements EmittedItem, Fields, Metadata {

    private final String id;
    private final String resourceName;
    private final Map<String, Object> metadata;
    private final Map<String, Object> fields;
    private final String parentId;
    private final List<String> acls;
    private final List<String> denyAcls;
    private final boolean updateACLsOnAncestorChange;
    private final Supplier<InputStream> inputStreamSupplier;

    private Content(BaseBuilder<?> builder) {

        this.id = builder.id;
        // Falls back to the id when no resource name was set. For example, id "doc-1" with no
        // withResourceName call gives resourceName "doc-1".
        this.resourceName = builder.resourceName != null ? builder.resourceName : builder.id;
        // A map built through metadata(consumer) wins over one passed to withMetadata, whatever
        // order the calls came in. With neither call, metadata is null.
        this.metadata = builder.metadataBuilder != null ? builder.metadataBuilder.build() : builder.metadata;
        // Fields follow the same rule: the fields(consumer) map takes priority over withFields,
        // and the value is null if neither was called.
        this.fields = builder.fieldsBuilder != null ? builder.fieldsBuilder.build() : builder.fields;
        this.parentId = builder.parentId;
        this.acls = builder.acls;
        this.denyAcls = builder.denyAcls;
        this.updateACLsOnAncestorChange = builder.updateACLsOnAncestorChange;
        // When the builder was given a plain InputStream, this wraps it in a supplier. The lambda
        // reads the builder's stream field and returns that same stream object on every call,
        // never a fresh one.
        this.inputStreamSupplier = builder.inputStreamSupplier == null ? () -> builder.inputStream : builder.inputStreamSupplier;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getResourceName() {
        return resourceName;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    @Override
    public Map<String, Object> getFields() {
        return fields;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Returns the builder's list itself, so later additions through the same builder also appear
     * in this Content.
     */
    public List<String> getAcls() {
        return acls;
    }

    public List<String> getDenyAcls() {
        return denyAcls;
    }

    public boolean isUpdateACLsOnAncestorChange() {
        return updateACLsOnAncestorChange;
    }

    public Supplier<InputStream> getInputStreamSupplier() {
        return inputStreamSupplier;
    }

    /**
     * T is the concrete builder type. Each with-method returns it through getThis, so chained
     * calls keep access to subclass methods such as emit.
     */
    abstract static class BaseBuilder<T extends BaseBuilder<T>> {

        private final String id;
        private InputStream inputStream;
        private String resourceName;
        private Supplier<InputStream> inputStreamSupplier;
        private Map<String, Object> metadata;
        private Map<String, Object> fields;
        private String parentId;
        /**
         * Both ACL lists start empty and are only ever appended to. Repeated with-calls accumulate
         * entries, and duplicates are kept.
         */
        private List<String> acls = new ArrayList<>();
        private List<String> denyAcls = new ArrayList<>();
        private boolean updateACLsOnAncestorChange = false;
        private MapBuilder metadataBuilder;
        private MapBuilder fieldsBuilder;

        protected abstract T getThis();

        /**
         * Exactly one of the supplier or the plain stream is set, depending on which constructor
         * runs. The other stays null, and the Content constructor uses that to choose between
         * them.
         */
        private BaseBuilder(String id, Supplier<InputStream> iss) {
            this.id = id;
            this.inputStreamSupplier = iss;
        }

        private BaseBuilder(String id, InputStream is) {
            this.id = id;
            this.inputStream = is;
        }

        @Deprecated
        public T withMetadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return getThis();
        }

        @Deprecated
        public T withFields(Map<String, Object> fields) {
            this.fields = fields;
            return getThis();
        }

        public T withResourceName(String value) {
            this.resourceName = value;
            return getThis();
        }

        public T withParentId(String value) {
            this.parentId = value;
            return getThis();
        }

        /**
         * Passing a null array here, or a null list to the list overload, throws
         * NullPointerException.
         */
        public T withACLs(String... acls) {
            this.acls.addAll(Stream.of(acls).collect(Collectors.toList()));
            return getThis();
        }

        public T withACLs(List<String> acls) {
            this.acls.addAll(acls);
            return getThis();
        }

        public T withDenyACLs(String... acls) {
            this.denyAcls.addAll(Stream.of(acls).collect(Collectors.toList()));
            return getThis();
        }

        public T withDenyACLs(List<String> acls) {
            this.denyAcls.addAll(acls);
            return getThis();
        }

        public T withUpdateACLsOnAncestorChange() {
            updateACLsOnAncestorChange = true;
            return getThis();
        }

        /**
         * The consumer runs immediately, not at build time. A second metadata(...) call replaces
         * the earlier MapBuilder and discards its entries.
         */
        public T metadata(Consumer<MapBuilder> consumer) {
            this.metadataBuilder = new MapBuilder();
            consumer.accept(metadataBuilder);
            return getThis();
        }

        /**
         * Same replace-on-each-call behavior as metadata, applied to the fields map.
         */
        public T fields(Consumer<MapBuilder> consumer) {
            this.fieldsBuilder = new MapBuilder();
            consumer.accept(fieldsBuilder);
            return getThis();
        }

        /**
         * build can be called more than once, and every Content built this way shares the
         * builder's ACL lists.
         */
        public Content build() {
            return new Content(this);
        }
    }

    public static class Builder extends BaseBuilder<Builder> {

        @Override
        protected Builder getThis() {
            return this;
        }

        public Builder(String id, Supplier<InputStream> iss) {
            super(id, iss);
        }
    }

    public static Builder builder(String id, Supplier<InputStream> iss) {
        return new Builder(id, iss);
    }

    /**
     * Any exception thrown by the consumer propagates from emit unchanged.
     */
    public static class Emitter extends BaseBuilder<Emitter> {

        private final Consumer<EmittedItem> emittedItemConsumer;

        public Emitter(String id, Supplier<InputStream> iss, Consumer<EmittedItem> emittedItemConsumer) {
            super(id, iss);
            this.emittedItemConsumer = emittedItemConsumer;
        }

        public void emit() {
            emittedItemConsumer.accept(build());
        }

        @Override
        protected Emitter getThis() {
            return this;
        }
    }

    public static class ContentEmitter extends BaseBuilder<ContentEmitter> {

        private final Consumer<EmittedItem> emittedItemConsumer;

        public ContentEmitter(String id, InputStream is, Consumer<EmittedItem> emittedItemConsumer) {
            super(id, is);
            this.emittedItemConsumer = emittedItemConsumer;
        }

        /**
         * Every Throwable, including Errors, from either building or the consumer is wrapped in
         * the checked ContentEmitException.
         */
        public void emit() throws ContentEmitException {
            try {
                emittedItemConsumer.accept(build());
            } catch (Throwable t) {
                throw new ContentEmitException(t);
            }
        }

        @Override
        protected ContentEmitter getThis() {
            return this;
        }
    }

    public static Emitter emitter(String id, Supplier<InputStream> iss, Consumer<EmittedItem> emittedItemConsumer) {
        return new Emitter(id, iss, emittedItemConsumer);
    }

    /**
     * This overload differs from the other emitter only by taking a plain InputStream, and it
     * returns a ContentEmitter whose emit throws a checked exception.
     */
    public static ContentEmitter emitter(String id, InputStream is, Consumer<EmittedItem> emittedItemConsumer) {
        return new ContentEmitter(id, is, emittedItemConsumer);
    }

    @Override
    public String toString() {

        // The resource name and the stream supplier are left out of the string form.
        return "Content{" +
            "id='" + id + '\'' +
            ", metadata=" + metadata +
            ", fields=" + fields +
            ", parentId='" + parentId + '\'' +
            ", acls=" + acls +
            ", denyAcls=" + denyAcls +
            ", updateACLsOnAncestorChange=" + updateACLsOnAncestorChange +
            '}';
    }
}
