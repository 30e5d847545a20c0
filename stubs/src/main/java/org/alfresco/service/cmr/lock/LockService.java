// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.lock;

import org.alfresco.repo.lock.mem.LockState;
import org.alfresco.service.cmr.repository.NodeRef;

public interface LockService {
    LockState getLockState(NodeRef nodeRef);
}
