// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.version;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.version.Version;

public interface VersionServicePolicies {
    interface AfterCreateVersionPolicy {
        void afterCreateVersion(NodeRef versionableNode, Version version);
    }
}
