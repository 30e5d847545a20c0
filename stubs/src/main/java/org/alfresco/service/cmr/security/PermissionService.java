// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.security;

import org.alfresco.service.cmr.repository.NodeRef;

public interface PermissionService {
    String READ = "Read";
    String WRITE = "Write";

    AccessStatus hasPermission(NodeRef nodeRef, String permission);
}
