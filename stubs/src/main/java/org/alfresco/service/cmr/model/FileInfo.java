// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.model;

import org.alfresco.service.cmr.repository.NodeRef;

public class FileInfo {
    private final NodeRef nodeRef;
    private final String name;
    private final boolean folder;

    public FileInfo(NodeRef nodeRef, String name, boolean folder) {
        this.nodeRef = nodeRef;
        this.name = name;
        this.folder = folder;
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }

    public String getName() {
        return name;
    }

    public boolean isFolder() {
        return folder;
    }
}
