// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.lock;

import java.util.Date;

import org.alfresco.service.cmr.lock.LockStatus;

public class LockUtils {

    public static LockStatus lockStatus(String userName, String owner, Date expires) {
        if (owner == null) {
            return LockStatus.NO_LOCK;
        }
        if (expires != null && expires.before(new Date())) {
            return LockStatus.LOCK_EXPIRED;
        }
        return owner.equals(userName) ? LockStatus.LOCK_OWNER : LockStatus.LOCKED;
    }
}
