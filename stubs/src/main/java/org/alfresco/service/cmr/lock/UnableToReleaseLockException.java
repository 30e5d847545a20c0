// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.lock;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.NodeRef;

public class UnableToReleaseLockException extends AlfrescoRuntimeException {
    private static final long serialVersionUID = 1L;

    public UnableToReleaseLockException(NodeRef nodeRef) {
        super("cannot release the lock of node " + nodeRef);
    }
}
