// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.security;

import org.alfresco.error.AlfrescoRuntimeException;

public class NoSuchPersonException extends AlfrescoRuntimeException {
    private static final long serialVersionUID = 1L;

    public NoSuchPersonException(String userName) {
        super("no such person: " + userName);
    }
}
