// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.tenant;

import org.alfresco.error.AlfrescoRuntimeException;

public class TenantDisabledException extends AlfrescoRuntimeException {
    private static final long serialVersionUID = 1L;

    public TenantDisabledException(String domain) {
        super("tenant disabled: " + domain);
    }
}
