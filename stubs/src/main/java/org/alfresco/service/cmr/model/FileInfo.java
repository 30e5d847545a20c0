// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.model;

import org.alfresco.service.cmr.repository.NodeRef;

public class FileInfo {
    private final NodeRef nodeRef;

    public FileInfo(NodeRef nodeRef) {
        this.nodeRef = nodeRef;
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }
}
