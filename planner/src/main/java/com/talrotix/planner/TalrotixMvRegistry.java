/*
 * Process-wide cache mapping materialized-view names to rels, held in a lazily created singleton.
 * The first getInstance call without a preload_request option starts one daemon thread running
 * MVLoaderTask and records that loading was started. Later calls only return the instance.
 */
package com.talrotix.planner;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.Logger;

public class TalrotixMvRegistry {

    private static final AtomicReference<Thread> loaderThread = new AtomicReference<>();
    private static TalrotixMvRegistry instance;
    private static boolean mvsRegistered = false;

    /**
     * ConcurrentHashMap rejects null keys, so lookup needs a non-null name.
     */
    public ConcurrentHashMap<String, RelNode> REGISTRY = new ConcurrentHashMap<>(); // name -> RelNode


    public static synchronized TalrotixMvRegistry getInstance(Map<String, String> connOpts, Properties configProps, Logger log) {
        if (instance == null) {
            instance = new TalrotixMvRegistry();
        }

        // A preload_request call neither starts the loader nor sets the flag, so a later ordinary
        // call still starts it.
        if (connOpts.containsKey("preload_request") || mvsRegistered == true) {
            return instance;
        }

        Thread loader = new Thread(new MVLoaderTask(connOpts, configProps, log), "MV-Background-Loader");
        loader.setDaemon(true);
        loaderThread.set(loader);
        loader.start();

        mvsRegistered = true;

        return instance;
    }


    public void register(String mvName, RelNode mvRel) {
        // Rels whose row type has a __KI_FUNC column are silently not registered.
        if(!mvRel.getRowType().getFieldNames().contains("__KI_FUNC")) {
            REGISTRY.put(mvName, mvRel);
        }
    }

    public RelNode lookup(String mvName) {
        return REGISTRY.get(mvName);
    }

    public void remove(String mvName) {
        if (mvName != null) {
            REGISTRY.remove(mvName);
        }
    }

    public void removeStartsWith(String mvName) {
        if (mvName != null) {
            // Removes every name with this prefix: "sales" removes both "sales" and "sales_v2".
            REGISTRY.keySet().removeIf(name -> name.startsWith(mvName));
        }
    }
}
