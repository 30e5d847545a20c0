// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.error;

public class AlfrescoRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlfrescoRuntimeException(String msg) {
        super(msg);
    }

    public AlfrescoRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
