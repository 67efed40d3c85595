/*
 * Renders a ThreadDump as pretty-printed JSON. Each ThreadInfo becomes a map holding its name, id,
 * state, lock details, suspended and native flags, stack trace, held monitors and held
 * synchronizers. The whole list of maps is written in one call. The base class calls this method
 * both to compute the size and to write the body.
 */
package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ixsadex.apollo.client.resources.SystemClientResource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a ThreadDump as JSON
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonThreadDumpWriter extends AbstractThreadDumpWriter {

  private static final Logger log = LoggerFactory.getLogger(JsonThreadDumpWriter.class);

  protected final ObjectMapper om;

  @Inject
  public JsonThreadDumpWriter(ObjectMapper om) {
    this.om = om;
  }

  @Override
  protected void writeThreadDump(SystemClientResource.ThreadDump t, OutputStream os) {
    ThreadInfo[] threads = t.getThreads();
    ObjectWriter ow = om.writerWithDefaultPrettyPrinter();
    List<Map<String,Object>> maps = new ArrayList<>(threads.length);
    // The loop walks the array from the last element to the first, so the JSON lists threads in
    // reverse array order.
    for (int ti=threads.length-1; ti>=0; ti--) {
      ThreadInfo tinfo = threads[ti];
      Map<String,Object> tmap = new HashMap<>();
      tmap.put("name",tinfo.getThreadName());
      tmap.put("id",tinfo.getThreadId());
      tmap.put("state",tinfo.getThreadState());
      LockInfo lockInfo = tinfo.getLockInfo();
      // A thread with lock info that is not BLOCKED gets both a "waiting" and a "locking" entry,
      // both built from the same LockInfo. A BLOCKED thread gets only "waiting". A thread without
      // lock info gets no "locks" key.
      if (lockInfo != null && tinfo.getThreadState() != Thread.State.BLOCKED) {
        Map<String,Object> locks = new HashMap<>();
        Map<String,Object> waitingMap = new HashMap<>();
        // The identity hash code is printed as eight-digit hex; for example, 255 becomes
        // "0x000000ff".
        waitingMap.put("identity",String.format("0x%08x", lockInfo.getIdentityHashCode()));;
        waitingMap.put("class",lockInfo.getClassName());
        locks.put("waiting",waitingMap);
        Map<String,Object> lockingMap = new HashMap<>();
        lockingMap.put("identity",String.format("0x%08x", lockInfo.getIdentityHashCode()));
        lockingMap.put("class",lockInfo.getClassName());
        locks.put("locking",lockingMap);
        tmap.put("locks",locks);
      } else if (lockInfo != null && tinfo.getThreadState() == Thread.State.BLOCKED) {
        Map<String,Object> locks = new HashMap<>();
        Map<String,Object> waitingMap = new HashMap<>();
        waitingMap.put("identity",String.format("0x%08x", lockInfo.getIdentityHashCode()));
        waitingMap.put("class",lockInfo.getClassName());
        locks.put("waiting",waitingMap);
        tmap.put("locks",locks);
      }
      tmap.put("suspended",tinfo.isSuspended());
      tmap.put("native",tinfo.isInNative());

      // The lock owner name is non-null only when another thread holds the lock this thread wants,
      // so "lock-owner" appears only in that case.
      if (tinfo.getLockOwnerName() != null) {
        Map<String,Object> lockOwner = new HashMap<>();
        lockOwner.put("owner-name",tinfo.getLockOwnerName());
        lockOwner.put("owner-id",tinfo.getLockOwnerId());
        tmap.put("lock-owner",lockOwner);
      }

      StackTraceElement[] stes = tinfo.getStackTrace();
      MonitorInfo[] locked = tinfo.getLockedMonitors();
      // The raw StackTraceElement and MonitorInfo arrays are handed to the ObjectMapper, which
      // serializes their bean properties.
      tmap.put("stackTrace",stes);
      // Empty monitor and synchronizer arrays are left out rather than written as empty lists.
      if (locked.length > 0) {
        tmap.put("monitors",locked);
      }
      LockInfo[] lockedSync = tinfo.getLockedSynchronizers();
      if (lockedSync.length > 0) {
        tmap.put("locked-synchronizers", lockedSync);
      }
      maps.add(tmap);
    }

    try {
      // The full JSON is built as a byte array before writing. An IOException is logged and not
      // rethrown, so the caller cannot tell that the body was not written.
      os.write(ow.writeValueAsBytes(maps));
    } catch (IOException e) {
      log.error("Exception writing out the list of maps",e);
    }
  }
}
