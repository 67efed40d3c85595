/*
 * Stores items as nodes in ZooKeeper through Curator, one node per id below the store path. Each
 * node's data holds the item serialized by the configured writer, and its ZooKeeper data version
 * is used for optimistic concurrency. Reads go through getItemBytes, which fetches the data and
 * its Stat, and getItem decodes those bytes. Writes stamp update info on entities from the
 * thread's authorization context, serialize the item, and then create, set or delete nodes with
 * version checks. The methods ending in Op build the same changes as Curator transaction ops
 * without running them, and connection-loss failures are checked against jute.maxbuffer to report
 * oversize data.
 */
package com.ixsadex.apollo.store;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.UpdateInfo;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.security.Subject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.api.ACLPathAndBytesable;
import org.apache.curator.framework.api.PathAndBytesable;
import org.apache.curator.framework.api.Pathable;
import org.apache.curator.framework.api.transaction.CuratorOp;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages items identified by string IDs and using POJO values. The items are serialized as JSON.
 *
 */
public class ItemStore<T> extends AbstractItemStore<T> {
    private static final Logger log = LoggerFactory.getLogger(ItemStore.class);

    /**
     * Data written to the store's root node, which holds no item itself.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Not final; getCurator throws IllegalStateException while it is null, and every ZooKeeper
     * call here goes through that guard.
     */
    protected CuratorFramework curatorFramework;
    /**
     * Mode for every item node created here; only PERSISTENT makes the constructor create the
     * store root node up front.
     */
    protected final CreateMode createMode;

    public ItemStore(CuratorFramework curator,
                     MetricRegistry metricRegistry,
                     String storePath,
                     ItemReader<T> itemReader,
                     ItemWriter<T> itemWriter) {
        this(curator, metricRegistry, storePath, itemReader, itemWriter, CreateMode.PERSISTENT);
    }

    public ItemStore(CuratorFramework curator,
                     MetricRegistry metricRegistry,
                     String storePath,
                     ItemReader<T> itemReader,
                     ItemWriter<T> itemWriter,
                     CreateMode createMode) {
        super(storePath, metricRegistry, itemReader, itemWriter);
        this.curatorFramework = curator;
        this.createMode = createMode;

        // With other modes the root is not created here; createItem creates missing parents
        // itself, while createItemOp does not.
        if (CreateMode.PERSISTENT == createMode) {
            try {
                curator.create().creatingParentsIfNeeded().forPath(storePath, EMPTY_BYTES);
            } catch (KeeperException.NodeExistsException ke) {
                log.debug("item store parent node already exists");
            } catch (Exception exc) {
                // creating the path of the store failed, so the instance
                // of this store won't work; thus, fail fast
                throw new ItemStoreException.ItemStorageException("Could not initialize item store - error creating path '" +
                    storePath + "' in ZooKeeper: " + exc.getMessage(), exc);
            }
        }
    }

    @Override
    public boolean hasItem(String id) throws ItemStoreException {
        String path = getPath(id);

        try {
            // checkExists yields a Stat for an existing node and null otherwise.
            return getCurator().checkExists().forPath(path) != null;
        } catch (Exception exc) {
            throw new ItemStoreException.ItemStorageException("Could not check path '" + path + "' in ZooKeeper", exc);
        }
    }

    private CuratorFramework getCurator() {
        if (curatorFramework != null) {
            return curatorFramework;
        } else {
            throw new IllegalStateException("Zookeeper is not yet available");
        }
    }

    public CreateMode getCreateMode() {
        return createMode;
    }


    @Override
    public ItemAndVersion<T> getItem(String id) throws ItemStoreException {

        // Absent ids short-circuit before decoding, so convert only ever sees bytes read from an
        // existing node.
        ItemAndVersion<byte[]> itemWithVersion = getItemBytes(id);
        if (!itemWithVersion.isPresent()) return ItemAndVersion.absent();

        final byte[] jsonBytes = itemWithVersion.get();

        try {
            // The decoded item keeps the node's version and has-children flag, so that version can
            // later be passed back to replaceItem.
            T item = convert(jsonBytes);
            return ItemAndVersion.of(item, itemWithVersion.hasChildren(), itemWithVersion.version());
        } catch (ItemStoreException.ItemDeserializationException dex) {
            // full stack trace only at debug level
            if (LOG.isDebugEnabled()) {
                LOG.debug("Error deserializing item with id " + id, dex);
            } else {
                LOG.warn("Error deserializing item with id " + id + ": "+ Throwables.getRootCause(dex).getMessage());
            }

            // Deserialization failures reach the caller; getItems catches exactly this type to
            // skip unreadable items.
            throw new ItemStoreException.ItemDeserializationException("Error deserializing item with id " + id + ": ", dex);
        }
    }

    @Override
    public List<T> getItems() throws ItemStoreException {
        List<String> ids = listItems();
        List<T> items = new ArrayList<T>(ids.size());
        // Each id is checked and read separately, so a node deleted after listing is skipped, an
        // undecodable node is skipped with only a trace log, and a storage failure aborts the
        // whole call.
        for (String id : ids) {
            if (hasItem(id)) {
                try {
                    ItemAndVersion<T> item = getItem(id);
                    if (item.isPresent()) {
                        items.add(item.get());
                    }
                } catch (ItemStoreException.ItemDeserializationException e) {
                    LOG.trace("Error deserializing item with id " + id, e);
                }
            }
        }
        return items;
    }

    @Override
    public ItemAndVersion<byte[]> getItemBytes(String id) throws ItemStoreException.ItemStorageException {
        Timer.Context timerContext = getItemTimer.time();
        try {
            // The existence check and the read are two separate ZooKeeper calls, so a node removed
            // between them surfaces as NoNodeException and is mapped to absent as well.
            if (!hasItem(id)) return ItemAndVersion.absent();

            String path = getPath(id);

            final Stat stat = new Stat();
            byte[] jsonBytes;
            try {
                jsonBytes = getCurator().getData().storingStatIn(stat).forPath(path);
            } catch (KeeperException.NoNodeException nne) {
                return ItemAndVersion.absent();
            } catch (Exception exc) {
                throw new ItemStoreException.ItemStorageException("Could not read bytes from ZooKeeper for path '" + path + "'", exc);
            }

            // The data version and child count come from the Stat filled by the read; for example,
            // a node set twice after creation that has one child yields version 2 and hasChildren
            // true.
            return ItemAndVersion.of(jsonBytes, (stat.getNumChildren() > 0), stat.getVersion());
        } finally {
            timerContext.stop();
        }
    }

    @Override
    public int putItem(String id, T item, int version, boolean create) throws ItemStoreException {
        // Only adds timing around the write, which is delegated to the superclass.
        Timer.Context timerContext = putItemTimer.time();
        try {
            return super.putItem(id, item, version, create);
        } finally {
            timerContext.stop();
        }
    }

    @Override
    public int putItem(String id, T item, int version) throws ItemStoreException {
        Timer.Context timerContext = putItemTimer.time();
        try {
            return super.putItem(id, item, version);
        } finally {
            timerContext.stop();
        }
    }

    @Override
    public int createItem(String id, T item) throws ItemStoreException {
        // Update info is added before serialization so that it is stored with the item; this also
        // changes the caller's object.
        if (item instanceof Entity) {
            setUpdatedFields((Entity) item);
        }

        byte[] jsonBytes;
        try {
            jsonBytes = asBytes(item);
        } catch (Exception exc) {
            throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "' with id '" +
                id, exc);
        }

        String path = getPath(id);

        try {
            ((ACLBackgroundPathAndBytesable)getCurator()
                .create()
                .creatingParentsIfNeeded()
                .withMode(createMode)
            ).forPath(path, jsonBytes);
            // A newly created ZooKeeper node starts at data version 0, so 0 is the version to pass
            // to the first replaceItem or deleteItem.
            return 0;
        } catch (KeeperException.NodeExistsException neex) {
            // This path (item) already exists
            throw new ItemStoreException.ItemAlreadyExistsException("Could not create path '" + path + "', already exists");
        } catch (Exception exc) {
            // Check for jute.maxbuffer error
            checkDataLengthError(exc, path, jsonBytes.length);
            throw new ItemStoreException.ItemStorageException("Could not create path '" + path + "'", exc);
        }
    }

    /**
     * Creates an op that represents the create operation for an item.
     * @param id the item identifier
     * @param item the item data
     * @return a curator op containing the create action
     */
    public CuratorOp createItemOp(String id, T item) {
        // Update info is stamped when the op is built, not when the transaction commits.
        if (item instanceof Entity) {
            setUpdatedFields((Entity) item);
        }

        byte[] jsonBytes;
        try {
            jsonBytes = asBytes(item);
        } catch (Exception exc) {
            throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "' with id '" +
                    id, exc);
        }

        String path = getPath(id);

        try {
            // Unlike createItem, no missing parents are requested, so the transaction fails at
            // commit if the parent node does not exist; an existing node is likewise only reported
            // at commit.
            CuratorOp createOp =
                    (CuratorOp) ((ACLPathAndBytesable)getCurator()
                            .transactionOp()
                            .create()
                            .withMode(createMode)
                    ).forPath(path, jsonBytes);

            return createOp;
        } catch (Exception exc) {
            checkDataLengthError(exc, path, jsonBytes.length);
            throw new ItemStoreException.ItemStorageException("Could not create path '" + path + "'", exc);
        }

    }

    @Override
    public int replaceItem(String id, T item, int version) throws ItemStoreException {

        if (item instanceof Entity) {
            setUpdatedFields((Entity) item);
        }

        byte[] jsonBytes;

        try {
            jsonBytes = asBytes(item);
        } catch (Exception exc) {
            throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "' with id '" +
                id, exc);
        }

        String path = getPath(id);

        Stat newStat;
        try {
            // setData succeeds only if the node's current version equals the given one; in
            // ZooKeeper a version of -1 skips this check.
            newStat = getCurator().setData().withVersion(version).forPath(path, jsonBytes);
        } catch (KeeperException.BadVersionException bex) {
            throw new ItemStoreException.ItemVersionException("Could not update path '" + path + "', wrong version");
        } catch (Exception exc) {
            // Check for jute.maxbuffer error
            checkDataLengthError(exc, path, jsonBytes.length);

            throw new ItemStoreException.ItemStorageException("Could not update path '" + path + "'", exc);
        }

        // ZooKeeper increments the data version on each set, so replacing at version 3 returns 4.
        return newStat.getVersion();
    }


    /**
     * Builds the versioned setData of replaceItem as a transaction op; a version mismatch is only
     * detected when the transaction commits, so the ItemVersionException mapping of replaceItem
     * does not apply here.
     */
    public CuratorOp replaceItemOp(String id, T item, int version) {
        if (item instanceof Entity) {
            setUpdatedFields((Entity) item);
        }

        byte[] jsonBytes;

        try {
            jsonBytes = asBytes(item);
        } catch (Exception exc) {
            throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "' with id '" +
                    id, exc);
        }

        String path = getPath(id);

        try {
            CuratorOp updateOp = (CuratorOp) ((PathAndBytesable<?>)getCurator().transactionOp()
                            .setData()
                            .withVersion(version))
                    .forPath(path, jsonBytes);
            return updateOp;
        } catch (Exception exc) {
            checkDataLengthError(exc, path, jsonBytes.length);
            throw new ItemStoreException.ItemStorageException("Could not update path '" + path + "'", exc);
        }

    }

    /**
     * Only ConnectionLossException is examined; for any other exception, or for data within the
     * limit, this returns and the caller throws its generic storage exception.
     */
    protected void checkDataLengthError(Exception exc, String path, int dataLen) throws ItemStoreException.ItemStorageException {
        if (!(exc instanceof KeeperException.ConnectionLossException)) {
            return;
        }

        // if the exception is a ConnectionLoss and jute.maxbuffer is exceeded ...
        // then that should have been the true cause
        String juteMaxbufferProp = System.getProperty("jute.maxbuffer");
        // The jute.maxbuffer system property overrides the default limit, and a non-numeric value
        // makes parseInt throw NumberFormatException. Example: 2,000,000 bytes with the property
        // unset exceeds 1048575 and throws a message naming both sizes.
        int juteMaxbuffer = juteMaxbufferProp != null
                ? Integer.parseInt(juteMaxbufferProp) : 1048575; // 1 megabyte is the default jute.maxbuffer Zookeeper setting
        if (dataLen > juteMaxbuffer) {
            throw new ItemStoreException.ItemStorageException("Length of data for path '" + path + "' ("+
                    dataLen+") exceeds the jute.maxbuffer setting " + juteMaxbuffer + " and cannot be saved!", exc);
        }
    }

    @Override
    public boolean deleteItem(String id, int version) throws ItemStoreException {
        // Returning false for a missing id avoids a ZooKeeper delete; a node removed after this
        // check is caught as NoNodeException and also returns false.
        if (!hasItem(id)) return false;

        String path = getPath(id);

        try {
            // Child nodes are removed along with the item, and the given version must match this
            // node's data version or ItemVersionException is thrown.
            getCurator().delete().deletingChildrenIfNeeded()
                .withVersion(version)
                .forPath(path);
        } catch (KeeperException.NoNodeException noexc) {
            // silently ignored ...
            return false;
        } catch (KeeperException.BadVersionException bex) {
            throw new ItemStoreException.ItemVersionException("Could not delete path '" + path + "', wrong version", bex);
        } catch (Exception exc) {
            throw new ItemStoreException.ItemStorageException("Could not delete path '" + path + "'", exc);
        }

        return true;
    }

    /**
     * Creates an op that represents the delete operation for an item.
     * @param id the item identifier
     * @param versionToDelete the item version to delete
     * @return a curator op containing the delete action
     */
    public CuratorOp deleteItemOp(String id, int versionToDelete) {
        String path = getPath(id);

        try {
            // Unlike deleteItem, there is no existence check and children are not removed; a
            // missing node, a node with children or a wrong version fails the transaction at
            // commit.
            CuratorOp deleteOp =
                    (CuratorOp) ((Pathable<?>)getCurator().transactionOp().delete()
                            .withVersion(versionToDelete))
                    .forPath(path);

            return deleteOp;
        } catch (Exception exc) {
            throw new ItemStoreException.ItemStorageException("Could not delete path '" + path + "'", exc);
        }
    }

    @Override
    public List<String> deleteAllItems() throws ItemStoreException {
        // Ids are deleted one at a time through the single-argument deleteItem, so the call is not
        // atomic. Only ids whose delete returned true are listed, and any exception stops the
        // loop, leaving earlier deletions in place.
        List<String> ids = listItems();
        List<String> deleted = new ArrayList<String>(ids.size());
        for (String id : ids) {
            boolean del = deleteItem(id);
            if (del) {
                deleted.add(id);
            }
        }
        return deleted;
    }

    @Override
    public List<String> listItems() throws ItemStoreException {
        Timer.Context timerContext = listItemsTimer.time();
        try {
            String path = itemPath;

            List<String> ids;
            try {
                // Child node names are the item ids; a missing store root yields an empty list
                // rather than an error.
                ids = getCurator().getChildren().forPath(path);
            } catch (KeeperException.NoNodeException noexc) {
                ids = Collections.emptyList();
            } catch (Exception exc) {
                LOG.debug("Could not list items in ZooKeeper path " + path, exc);
                throw new ItemStoreException.ItemStorageException("Could not list items at ZooKeeper path " + path, exc);
            }

            return ids;
        } finally {
            timerContext.close();
        }
    }

    /**
     * Called on the create and replace paths before serialization; it records the current user and
     * an ISO-8601 timestamp from Instant.toString.
     */
    private void setUpdatedFields(Entity e) {
        // Links and Blobs get no UpdateInfo
        if (e instanceof Link ||
                e instanceof Blob) {
            return;
        } else {
            Optional<AuthorizationContext> maybeAC = AuthorizationContextThreadLocal.get();
            // Without an authorization context on this thread, the item is stored without new
            // update info.
            if (!maybeAC.isPresent()) {
                log.trace("No AuthorizationContext found in ThreadLocal, cannot determine userId for tracking update info for {}", e.getId());
                return;
            }

            AuthorizationContext ac = maybeAC.get();

            // track the last user to update the item
            Subject subject = ac.getSubject();
            // A null or default subject counts as no user, so no update info is added.
            String userId = (subject == null || Subject.DEFAULT.equals(subject)) ? null : subject.getUserId();
            if (userId != null) {
                String updatedOn = Instant.now().toString();
                e.addUpdateInfo(new UpdateInfo(userId,updatedOn));
                if (log.isDebugEnabled()) {
                    log.debug("Set updatedBy={}, updatedOn={} for {} with ID: {}",userId,updatedOn,e.getClass().getName(),e.getId());
                }
            }
        }
    }
}
