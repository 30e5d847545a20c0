// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.lock.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.alfresco.service.cmr.repository.NodeRef;

/** Ephemeral locks in memory; the stand-in's own set overwrites whatever is there. */
public class LockStoreImpl {
    protected final ConcurrentMap<NodeRef, LockState> map = new ConcurrentHashMap<NodeRef, LockState>();

    public LockState get(NodeRef nodeRef) {
        return map.get(nodeRef);
    }

    public void set(NodeRef nodeRef, LockState lockState, boolean force) {
        map.put(nodeRef, lockState);
    }

    /** No transactions in the stand-in. */
    protected Map<NodeRef, LockState> getTxMap() {
        return null;
    }
}
