// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.node;

import org.alfresco.service.cmr.repository.ChildAssociationRef;

public interface NodeServicePolicies {
    interface OnMoveNodePolicy {
        void onMoveNode(ChildAssociationRef oldChildAssocRef, ChildAssociationRef newChildAssocRef);
    }

    interface OnDeleteNodePolicy {
        void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived);
    }

    interface OnRestoreNodePolicy {
        void onRestoreNode(ChildAssociationRef childAssocRef);
    }
}
