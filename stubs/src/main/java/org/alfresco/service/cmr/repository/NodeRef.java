// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public final class NodeRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private final StoreRef storeRef;
    private final String id;

    public NodeRef(StoreRef storeRef, String id) {
        this.storeRef = storeRef;
        this.id = id;
    }

    /** Parses "protocol://identifier/id". */
    public NodeRef(String nodeRef) {
        // A string without '/' throws StringIndexOutOfBoundsException here; Alfresco's NodeRef
        // throws MalformedNodeRefException instead.
        this(new StoreRef(nodeRef.substring(0, nodeRef.lastIndexOf('/'))), nodeRef.substring(nodeRef.lastIndexOf('/') + 1));
    }

    public StoreRef getStoreRef() {
        return storeRef;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeRef && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return storeRef + "/" + id;
    }
}
