// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.lock;

public enum LockType {
    WRITE_LOCK, READ_ONLY_LOCK
}
