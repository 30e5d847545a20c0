// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.lock;

public enum LockStatus {
    NO_LOCK, LOCKED, LOCK_OWNER, LOCK_EXPIRED
}
