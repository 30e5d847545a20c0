// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.lock.mem;

import java.io.Serializable;
import java.util.Date;

import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.NodeRef;

public final class LockState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final NodeRef nodeRef;
    private final LockType lockType;
    private final String owner;
    private final Date expires;
    private final Lifetime lifetime;

    private LockState(NodeRef nodeRef, LockType lockType, String owner, Date expires, Lifetime lifetime) {
        this.nodeRef = nodeRef;
        this.lockType = lockType;
        this.owner = owner;
        this.expires = expires;
        this.lifetime = lifetime;
    }

    public static LockState createLock(NodeRef nodeRef, LockType lockType, String owner, Date expires, Lifetime lifetime) {
        return new LockState(nodeRef, lockType, owner, expires, lifetime);
    }

    public static LockState createUnlocked(NodeRef nodeRef) {
        return new LockState(nodeRef, null, null, null, null);
    }

    /** True when the state holds a lock, expired or not. */
    public boolean isLockInfo() {
        return lockType != null;
    }

    public LockType getLockType() {
        return lockType;
    }

    public String getOwner() {
        return owner;
    }

    public Date getExpires() {
        return expires;
    }

    public Lifetime getLifetime() {
        return lifetime;
    }

    @Override
    public String toString() {
        return "LockState(" + nodeRef + ", " + lockType + ", " + owner + ", " + expires + ", " + lifetime + ")";
    }
}
