// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.permissions.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.acegisecurity.Authentication;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.PermissionReference;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;

/** Every authenticated user is allowed everything. */
public class PermissionServiceImpl implements PermissionService {
    protected NodeService nodeService;
    protected AuthorityService authorityService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public AccessStatus hasPermission(NodeRef nodeRef, final String permission) {
        return hasPermission(nodeRef, new PermissionReference() {
            public String getName() {
                return permission;
            }
        });
    }

    public AccessStatus hasPermission(NodeRef nodeRef, PermissionReference permission) {
        // Decided by the run-as user alone, and nodeRef and permission are never read; Alfresco's
        // service evaluates the node's access control list for the permission asked.
        return AuthenticationUtil.getRunAsUser() != null ? AccessStatus.ALLOWED : AccessStatus.DENIED;
    }

    /** The user name and its groups. */
    protected Set<String> getCoreAuthorisations(Authentication auth) {
        Set<String> result = new LinkedHashSet<String>();
        result.add(auth.getName());
        result.addAll(authorityService.getAuthoritiesForUser(auth.getName()));
        return result;
    }
}
