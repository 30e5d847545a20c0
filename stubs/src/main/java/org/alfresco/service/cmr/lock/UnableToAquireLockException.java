// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.lock;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.NodeRef;

public class UnableToAquireLockException extends AlfrescoRuntimeException {
    private static final long serialVersionUID = 1L;

    public UnableToAquireLockException(NodeRef nodeRef) {
        super("cannot lock node " + nodeRef + ", it is locked by another user");
    }
}
