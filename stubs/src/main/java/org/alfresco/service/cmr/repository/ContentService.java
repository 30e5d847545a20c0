// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.QName;

/** Content in memory; every write fires onContentUpdate and makes a version. */
public class ContentService {
    private final NodeService nodeService;
    private final PolicyComponent policyComponent;
    private final VersionService versionService;
    private final Map<NodeRef, byte[]> contents = new ConcurrentHashMap<NodeRef, byte[]>();

    public ContentService(NodeService nodeService, PolicyComponent policyComponent, VersionService versionService) {
        this.nodeService = nodeService;
        this.policyComponent = policyComponent;
        this.versionService = versionService;
    }

    /** null when the node has no content */
    public ContentReader getReader(NodeRef nodeRef, QName propertyQName) {
        byte[] content = contents.get(nodeRef);
        return content == null ? null : new ContentReader(content);
    }

    public void putContent(NodeRef nodeRef, byte[] content) {
        boolean newContent = !contents.containsKey(nodeRef);
        contents.put(nodeRef, content);
        policyComponent.fire("onContentUpdate", nodeService.getType(nodeRef), nodeRef, newContent);
        versionService.createVersion(nodeRef);
    }
}
