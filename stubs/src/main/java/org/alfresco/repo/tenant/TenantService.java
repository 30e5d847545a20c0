// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.tenant;

import org.alfresco.service.cmr.repository.NodeRef;

/** One tenant only: names stay as they are. */
public class TenantService {
    public NodeRef getName(NodeRef nodeRef) {
        return nodeRef;
    }
}
