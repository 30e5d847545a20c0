// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.version;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

/** Version histories in memory: 1.0 first, then 1.1, 1.2, ... */
public class VersionService {
    private final NodeService nodeService;
    private final PolicyComponent policyComponent;
    private final Map<NodeRef, List<Version>> histories = new ConcurrentHashMap<NodeRef, List<Version>>();
    private final Map<NodeRef, Integer> lastMinor = new ConcurrentHashMap<NodeRef, Integer>();

    public VersionService(NodeService nodeService, PolicyComponent policyComponent) {
        this.nodeService = nodeService;
        this.policyComponent = policyComponent;
    }

    /**
     * Alfresco's createVersion also takes a properties map that can ask for a major version; this
     * stub has no such argument and always raises the minor number in memory, so a node goes 1.0,
     * 1.1, 1.2.
     */
    public Version createVersion(NodeRef nodeRef) {
        Version version;
        synchronized (this) {
            Integer minor = lastMinor.containsKey(nodeRef) ? lastMinor.get(nodeRef) + 1 : 0;
            lastMinor.put(nodeRef, minor);
            version = new Version("1." + minor, new Date());
            List<Version> history = histories.get(nodeRef);
            if (history == null) {
                history = new ArrayList<Version>();
                histories.put(nodeRef, history);
            }
            history.add(0, version);
        }
        policyComponent.fire("afterCreateVersion", nodeService.getType(nodeRef), nodeRef, version);
        return version;
    }

    public synchronized VersionHistory getVersionHistory(NodeRef nodeRef) {
        List<Version> history = histories.get(nodeRef);
        return history == null ? null : new VersionHistory(history);
    }

    public synchronized Version getCurrentVersion(NodeRef nodeRef) {
        List<Version> history = histories.get(nodeRef);
        return history == null || history.isEmpty() ? null : history.get(0);
    }

    public synchronized void deleteVersion(NodeRef nodeRef, Version version) {
        List<Version> history = histories.get(nodeRef);
        if (history != null) {
            history.remove(version);
        }
    }
}
