// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public final class StoreRef implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final StoreRef STORE_REF_WORKSPACE_SPACESSTORE = new StoreRef("workspace", "SpacesStore");
    public static final StoreRef STORE_REF_ARCHIVE_SPACESSTORE = new StoreRef("archive", "SpacesStore");

    private final String protocol;
    private final String identifier;

    public StoreRef(String protocol, String identifier) {
        this.protocol = protocol;
        this.identifier = identifier;
    }

    /** Parses "protocol://identifier". */
    public StoreRef(String storeRef) {
        // Without "://" this throws StringIndexOutOfBoundsException from substring, rather than
        // the repository's own invalid store ref error.
        this(storeRef.substring(0, storeRef.indexOf("://")), storeRef.substring(storeRef.indexOf("://") + 3));
    }

    public String getProtocol() {
        return protocol;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoreRef && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return protocol + "://" + identifier;
    }
}
