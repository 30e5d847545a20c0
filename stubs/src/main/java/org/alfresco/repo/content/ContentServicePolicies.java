// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.content;

import org.alfresco.service.cmr.repository.NodeRef;

public interface ContentServicePolicies {
    interface OnContentUpdatePolicy {
        void onContentUpdate(NodeRef nodeRef, boolean newContent);
    }
}
