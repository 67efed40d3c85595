/*
 * Exports, imports, updates and deletes ZooKeeper subtrees through a Curator client supplied by
 * the caller. getNodeInfo reads a root znode and, when recursive, its descendants into a ZNode
 * tree, which it wraps in a ZNodeDump with the request parameters. uploadZKData creates nodes from
 * such a dump; updateZKData creates missing nodes and can overwrite existing ones; deleteZKData
 * removes a path. All four public methods are synchronized on the singleton, so only one runs at a
 * time within a process.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.ZNode;
import com.ixsadex.apollo.common.models.ZNodeDump;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ZKImportExportComponent {
    private static final Logger LOG = LoggerFactory.getLogger(ZKImportExportComponent.class);

    /**
     * The accepted encodeValues settings. getNodeInfo rejects any other non-null value before
     * touching ZooKeeper.
     */
    public static final List<String> ALLOWED_VALUES = Arrays.asList("none", "utf-8", "base64");

    /**
     * Defaults are base64 encoding, not recursive, and ephemeral nodes left out. The root is not
     * filtered by the include or exclude lists and is not tested for being ephemeral. A path that
     * does not exist raises an exception.
     */
    public synchronized ZNodeDump getNodeInfo(CuratorFramework curator, String path, Boolean recursive,
                                 List<String> excludePaths, List<String> includePaths, String encodeValues,
                                 Boolean ephemeral) throws Exception {

        // The connection string is recorded in the request parameters and used in error messages.
        String zkHost = curator.getZookeeperClient().getCurrentConnectionString();
        if (encodeValues == null) {
            encodeValues = "base64";
        } else if (!ALLOWED_VALUES.contains(encodeValues)) {
            throw new Exception("'" + encodeValues + "' is not an allowed value. Allowed values are " + ALLOWED_VALUES);
        }
        // defaults to false
        if (recursive == null) {
            recursive = false;
        }
        // default
        if (ephemeral == null) {
            ephemeral = false;
        }

        ZNodeDump.ZNodeDumpRequest.Params params =
            new ZNodeDump.ZNodeDumpRequest.Params(zkHost, path, encodeValues, includePaths, excludePaths, recursive,
                                                  ephemeral);
        // The request records the export time, and on import its encodeValues decides whether
        // values get base64-decoded.
        ZNodeDump.ZNodeDumpRequest request = new ZNodeDump.ZNodeDumpRequest(DateTime.now(), params);

        // A null Stat means the path is absent, which is the only case that reaches the "Invalid
        // path" exception.
        Stat root = curator.checkExists().forPath(path);
        if (root != null) {
            // root level
            byte[] data = curator.getData().forPath(path);
            String sData;
            if (data != null) {
                // For example, the bytes of "abc" become "YWJj" under base64 and stay "abc" under
                // utf-8. Under none the node is kept with a null value.
                switch (encodeValues) {
                    case "base64":
                        sData = Base64.encodeBase64String(data);
                        break;
                    case "utf-8":
                        sData = new String(data, StandardCharsets.UTF_8);
                        break;
                    case "none":
                        sData = null;
                        break;
                    default:
                        throw new Exception(
                            "Invalid value " + encodeValues + " for param 'values'. Valid values are " + ALLOWED_VALUES);
                }
            } else {
                sData = null;
            }
            ZNode zNode = new ZNode(path, sData);

            // Children are listed only when recursing, so a non-recursive export returns the root
            // with no children.
            if (recursive) {
                List<String> children = curator.getChildren().forPath(path);

                // recursively get nested znodes
                zNode = parseZNodeRecursively(curator, zNode, children, path, excludePaths, includePaths,
                                              encodeValues, ephemeral);
            }

            return new ZNodeDump(request, zNode);

        } else {
            throw new Exception("Invalid path " + path + " for zkHost " + zkHost);
        }

    }

    /**
     * recursive defaults to true. The root is created with any missing parents, but since a create
     * on an existing path fails in ZooKeeper, importing onto nodes that already exist throws.
     */
    public synchronized void uploadZKData(CuratorFramework curator, Boolean recursive, List<String> excludePaths,
                                  List<String> includePaths, ZNodeDump zNodeDump) throws Exception {

        // default true
        if (recursive == null) {
            recursive = true;
        }

        // in some cases like when the GET znode option has no request then we can't completely rely on the request
        // to know if the data is base64 encoded or not
        boolean isBase64 = true;

        // If the dump has no request or no params, the NullPointerException is caught and isBase64
        // stays true. A null encodeValues also keeps it true.
        try {
            String encodeType = zNodeDump.getZnodeExportRequest().getParams().getEncodeValues();
            if (encodeType != null && !encodeType.equals("base64")) {
                isBase64 = false;
            }
        } catch (NullPointerException e) {
            LOG.warn("Exception while processing 'encodeValues' param from ZNodeDump object. Assuming the data is "
                + "base64 encoded");
            e.printStackTrace();
        }

        // Only this root node's own path and data are written here; its children are written by
        // the recursive step below.
        ZNode zNode = zNodeDump.getzNode();

        // only needed for top level path
        if (zNode.getPath() != null) {

            if (zNode.getData() != null) {
                // praying to the gods that there is no base64String data that needs to not be decoded, that'll break
                // things
                byte[] data;
                // A value is decoded only if the dump is treated as base64 and the string passes
                // the alphabet check; otherwise its UTF-8 bytes are stored.
                if (isBase64 && Base64.isBase64(zNode.getData())) {
                    data = Base64.decodeBase64(zNode.getData());
                } else {
                    data = zNode.getData().getBytes(StandardCharsets.UTF_8);
                }
                curator.create().creatingParentsIfNeeded().forPath(zNode.getPath(), data);
            } else {
                // A root with no value in the dump is created without data.
                curator.create().creatingParentsIfNeeded().forPath(zNode.getPath());
            }

            // Children are created without parents, which works because each parent is written
            // before recursing into its children.
            if (recursive) {
                createZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths, isBase64);
            }

        } else {
            LOG.warn("znode path contains null value. Ignoring");
        }
    }

    /**
     * recursive defaults to true and overwrite to false. Unlike upload, the root is never created
     * here: its data is only replaced with setData when overwrite is set, so a missing root fails
     * on that path.
     */
    public synchronized void updateZKData(CuratorFramework curator, Boolean recursive, List<String> excludePaths,
                                          List<String> includePaths, Boolean overwrite, ZNodeDump zNodeDump)
        throws Exception {
        if (recursive == null) {
            recursive = true;
        }
        if (overwrite == null) {
            overwrite = false;
        }

        ZNode zNode = zNodeDump.getzNode();

        // in some cases like when the GET znode option has no request then we can't completely rely on the request
        // to know if the data is base64 encoded or not
        boolean isBase64 = true;

        try {
            // A missing request is checked explicitly here, but missing params still cause a
            // NullPointerException, which the catch absorbs so isBase64 stays true.
            if (zNodeDump.getZnodeExportRequest() != null) {
                String encodeType = zNodeDump.getZnodeExportRequest().getParams().getEncodeValues();
                if (encodeType != null && !encodeType.equals("base64")) {
                    isBase64 = false;
                }
            }
        } catch (NullPointerException e) {
            LOG.warn("Exception while processing 'encodeValues' param from ZNodeDump object. Assuming the data is "
                + "base64 encoded");
            e.printStackTrace();
        }

        // only needed for top level path
        if (zNode.getPath() != null) {
            if (zNode.getData() != null) {
                // praying to the gods that there is no base64String data that needs to not be decoded, that'll break
                // things
                byte[] data;
                if (isBase64 && Base64.isBase64(zNode.getData())) {
                    data = Base64.decodeBase64(zNode.getData());
                } else {
                    data = zNode.getData().getBytes(StandardCharsets.UTF_8);
                }

                // Without overwrite the root's decoded data is computed but not written.
                if (overwrite) {
                    curator.setData().forPath(zNode.getPath(), data);
                }

            } else {
                if (overwrite) {
                    LOG.debug("No data in dump for '" + zNode.getPath() + "'. Keeping existing data");
                }
            }

            // Children go through the create-or-overwrite walk, which creates missing nodes
            // whatever overwrite is set to.
            if (recursive) {
                createOverwriteZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths, overwrite,
                                                 isBase64);
            }
        } else {
            LOG.warn("znode path contains null value. Ignoring");
        }
    }

    /**
     * recursive defaults to false. A missing path throws, and a leaf is deleted directly. A node
     * with children is deleted along with its subtree only when recursive is true; otherwise it
     * throws.
     */
    public synchronized void deleteZKData(CuratorFramework curator, String path, Boolean recursive) throws Exception {
        String zkHost = curator.getZookeeperClient().getCurrentConnectionString();
        if (recursive == null) {
            recursive = false;
        }
        // check if path exists
        Stat stat = curator.checkExists().forPath(path);

        if (stat == null) {
            throw new Exception("Path '" + path + "' does not exist in host '" + zkHost + "'");
        } else {
            List<String> children = curator.getChildren().forPath(path);
            if (children == null || children.isEmpty()) {
                LOG.info("Deleting znode at path '" + path + "' in zk host '" + zkHost + "'");
                curator.delete().forPath(path);
            } else {
                if (!recursive) {
                    throw new Exception(
                        "Cannot delete path '" + path + "' as it contains child znodes " + " for host '" + zkHost + "'");
                } else {
                    curator.delete().deletingChildrenIfNeeded().forPath(path);
                }
            }
        }

    }

    /**
     * Walks depth-first and adds each kept child to the given node's children list, which is
     * created on first use. The recursive call's return value is ignored because it changes
     * childZNode in place.
     */
    private ZNode parseZNodeRecursively(CuratorFramework curator, ZNode zNode, List<String> children, String parent,
                                        List<String> excludePaths, List<String> includePaths, String encodeValues,
                                        boolean ephemeral) throws Exception {
        if (children.isEmpty()) {
            return zNode;
        } else {
            for (String child : children) {
                String fullPath;

                // The root "/" needs its own case: child "a" gives "/a" rather than "//a", while
                // parent "/x" and child "y" give "/x/y".
                if (!parent.equals("/")) {
                    fullPath = parent + "/" + child;
                } else {
                    fullPath = "/" + child;
                }

                // if it's in exclusions or if not in inclusions, skip
                if ((excludePaths != null && !excludePaths.isEmpty() && excludePaths.contains(fullPath)) || (
                    includePaths != null && !includePaths.isEmpty() && !includePaths.contains(fullPath))) {
                    continue;
                }
                Stat stat = curator.checkExists().forPath(fullPath);
                // A null Stat means the child vanished between listing and this check.
                if (stat != null) {

                    // default is to not include ephemeral znodes
                    if (!ephemeral && stat.getEphemeralOwner() != 0) {
                        LOG.debug("Skipping ephemeral node '" + fullPath + "'");
                        continue;
                    }
                    byte[] data = curator.getData().forPath(fullPath);
                    String sData;
                    if (data != null) {
                        switch (encodeValues) {
                            case "base64":
                                sData = Base64.encodeBase64String(data);
                                break;
                            case "utf-8":
                                sData = new String(data, StandardCharsets.UTF_8);
                                break;
                            case "none":
                                sData = null;
                                break;
                            default:
                                throw new Exception(
                                    "Invalid value " + encodeValues + " for param 'values'. Valid values are "
                                        + ALLOWED_VALUES);
                        }
                    } else {
                        sData = null;
                    }
                    ZNode childZNode = new ZNode(fullPath, sData);
                    // The grandchildren are listed here so the recursive call receives them
                    // directly.
                    List<String> kids = curator.getChildren().forPath(fullPath);

                    if (zNode.children != null) {
                        zNode.children.add(childZNode);
                    } else {
                        zNode.children = new ArrayList<>();
                        zNode.children.add(childZNode);
                    }

                    parseZNodeRecursively(curator, childZNode, kids, fullPath, excludePaths, includePaths, encodeValues,
                                          ephemeral);

                } else {
                    LOG.debug("Skipping child path '" + fullPath + "' as the stat is null");
                }
            }
        }

        return zNode;
    }

    /**
     * Creates nodes without parents, in pre-order, so each node's parent already exists. A node
     * that already exists makes create throw, which aborts the remaining walk. Filtering uses
     * exact paths and skips the whole subtree.
     */
    private void createZNodesRecursively(CuratorFramework curator, List<ZNode> zNodes, List<String> excludePaths,
                                         List<String> includePaths, boolean isBase64) throws Exception {
        if (zNodes != null) {
            for (ZNode zNode : zNodes) {
                if (zNode.getPath() != null) {
                    // if it's in exclusions or if not in inclusions, skip
                    if ((excludePaths != null && !excludePaths.isEmpty() && excludePaths.contains(zNode.getPath())) || (
                        includePaths != null && !includePaths.isEmpty() && !includePaths.contains(zNode.getPath()))) {
                        continue;
                    }

                    if (zNode.getData() != null) {
                        // praying to the gods that there is no base64String data that needs to not be decoded, that'll
                        // break things
                        byte[] data;
                        if (isBase64 && Base64.isBase64(zNode.getData())) {
                            data = Base64.decodeBase64(zNode.getData());
                        } else {
                            data = zNode.getData().getBytes(StandardCharsets.UTF_8);
                        }
                        // Same decoding rule as the root: decode only when base64 is expected and
                        // the string fits the alphabet.
                        curator.create().forPath(zNode.getPath(), data);
                    } else {
                        curator.create().forPath(zNode.getPath());
                    }
                    createZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths, isBase64);
                } else {
                    LOG.warn("znode path contains null value. Ignoring");
                }

            }
        }
    }

    /**
     * For each node, a missing path is created with the dump's value. An existing path gets new
     * data only when overwrite is set and the dump carries a value; otherwise its data is kept.
     * Children are visited whether the node was created, overwritten or left alone.
     */
    private void createOverwriteZNodesRecursively(CuratorFramework curator, List<ZNode> zNodes,
                                                  List<String> excludePaths, List<String> includePaths,
                                                  boolean overwrite, boolean isBase64) throws Exception {
        if (zNodes != null) {
            for (ZNode zNode : zNodes) {
                if (zNode.getPath() != null) {
                    String path = zNode.getPath();
                    // The existence check runs before the filter, so excluded paths are still
                    // queried.
                    Stat stat = curator.checkExists().forPath(path);
                    // if it's in exclusions or if not in inclusions, skip
                    if ((excludePaths != null && !excludePaths.isEmpty() && excludePaths.contains(zNode.getPath()))
                        || (includePaths != null && !includePaths.isEmpty() && !includePaths
                        .contains(zNode.getPath()))) {
                        continue;
                    }

                    if (zNode.getData() != null) {
                        String sData = zNode.getData();
                        // praying to the gods that there is no base64String data that needs to not be decoded, that'll
                        // break things
                        byte[] data;
                        if (isBase64 && Base64.isBase64(sData)) {
                            data = Base64.decodeBase64(sData);
                        } else {
                            data = sData.getBytes(StandardCharsets.UTF_8);
                        }

                        if (stat != null) {
                            if (overwrite) {
                                curator.setData().forPath(path, data);
                            }
                        } else {
                            // Create has no parent creation here either, which relies on the
                            // pre-order walk having handled the parent first.
                            curator.create().forPath(path, data);
                        }
                    } else {
                        if (stat != null) {
                            if (overwrite) {
                                LOG.debug("No data in dump for '" + path + "'. Keeping existing data");
                            }
                        } else {
                            curator.create().forPath(path);
                        }
                    }
                    createOverwriteZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths,
                                                     overwrite, isBase64);
                } else {
                    LOG.warn("znode path contains null value. Ignoring");
                }
            }
        }
    }
}
