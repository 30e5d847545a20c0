// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.security;

public enum AccessStatus {
    ALLOWED, DENIED
}
