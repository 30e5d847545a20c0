// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.permissions;

public interface PermissionReference {
    String getName();
}
