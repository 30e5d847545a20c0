// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.lock;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.lock.mem.Lifetime;
import org.alfresco.repo.lock.mem.LockState;
import org.alfresco.repo.lock.mem.LockStoreImpl;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockStatus;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.lock.UnableToAquireLockException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;

/**
 * Ephemeral locks live in the lock store, persistent ones in the lockable aspect. Nodes in the
 * current thread's ignore set pass the lock check.
 */
public class LockServiceImpl implements LockService {
    private static final ThreadLocal<Set<NodeRef>> ignoreSet = new ThreadLocal<Set<NodeRef>>();

    private NodeService nodeService;
    private LockStoreImpl lockStore;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setLockStore(LockStoreImpl lockStore) {
        this.lockStore = lockStore;
    }

    public LockState getLockState(NodeRef nodeRef) {
        LockState state = lockStore.get(nodeRef);
        if (state != null && state.isLockInfo()) {
            return state;
        }
        if (nodeService.hasAspect(nodeRef, ContentModel.ASPECT_LOCKABLE)) {
            Map<QName, Serializable> props = nodeService.getProperties(nodeRef);
            return LockState.createLock(nodeRef, LockType.valueOf((String) props.get(ContentModel.PROP_LOCK_TYPE)),
                    (String) props.get(ContentModel.PROP_LOCK_OWNER), (Date) props.get(ContentModel.PROP_EXPIRY_DATE), Lifetime.PERSISTENT);
        }
        return state != null ? state : LockState.createUnlocked(nodeRef);
    }

    /** timeToExpire in seconds, 0 for none */
    public void lock(NodeRef nodeRef, LockType lockType, int timeToExpire, Lifetime lifetime) {
        String user = AuthenticationUtil.getFullyAuthenticatedUser();
        Date expires = timeToExpire > 0 ? new Date(System.currentTimeMillis() + timeToExpire * 1000L) : null;
        LockState current = getLockState(nodeRef);
        // a persistent lock checks every lock; an ephemeral one leaves ephemeral locks to the lock store
        if ((current.getLifetime() == Lifetime.PERSISTENT || lifetime == Lifetime.PERSISTENT) && LockUtils.lockStatus(user, current.getOwner(), current.getExpires()) == LockStatus.LOCKED) {
            throw new UnableToAquireLockException(nodeRef);
        }
        if (lifetime == Lifetime.EPHEMERAL) {
            lockStore.set(nodeRef, LockState.createLock(nodeRef, lockType, user, expires, lifetime), false);
        } else {
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_LOCK_OWNER, user);
            props.put(ContentModel.PROP_LOCK_TYPE, lockType.name());
            if (expires != null) {
                props.put(ContentModel.PROP_EXPIRY_DATE, expires);
            }
            nodeService.addAspect(nodeRef, ContentModel.ASPECT_LOCKABLE, props);
            lockStore.set(nodeRef, LockState.createUnlocked(nodeRef), true);
        }
    }

    public void unlock(NodeRef nodeRef) {
        // Another user's live lock makes unlock fail here with UnableToAquireLockException, thrown
        // by checkForLock, whereas Alfresco's unlock reports that case with
        // UnableToReleaseLockException.
        checkForLock(nodeRef);
        lockStore.set(nodeRef, LockState.createUnlocked(nodeRef), true);
        nodeService.removeAspect(nodeRef, ContentModel.ASPECT_LOCKABLE);
    }

    /** Throws when another user's live lock holds the node. */
    public void checkForLock(NodeRef nodeRef) {
        Set<NodeRef> ignored = ignoreSet.get();
        if (ignored != null && ignored.contains(nodeRef)) {
            return;
        }
        LockState state = getLockState(nodeRef);
        // A held lock ends in UnableToAquireLockException here, where Alfresco's checkForLock
        // throws NodeLockedException for a node locked by someone else.
        if (LockUtils.lockStatus(AuthenticationUtil.getFullyAuthenticatedUser(), state.getOwner(), state.getExpires()) == LockStatus.LOCKED) {
            throw new UnableToAquireLockException(nodeRef);
        }
    }

    private void addToIgnoreSet(NodeRef nodeRef) {
        if (ignoreSet.get() == null) {
            ignoreSet.set(new HashSet<NodeRef>());
        }
        ignoreSet.get().add(nodeRef);
    }

    private void removeFromIgnoreSet(NodeRef nodeRef) {
        if (ignoreSet.get() != null) {
            ignoreSet.get().remove(nodeRef);
        }
    }
}
