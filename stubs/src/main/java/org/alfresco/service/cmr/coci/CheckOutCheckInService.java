// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.coci;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.lock.LockServiceImpl;
import org.alfresco.repo.lock.mem.Lifetime;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

/** A check-out makes a working copy beside the document and locks the document persistently. */
public class CheckOutCheckInService {
    private final NodeService nodeService;
    private final FileFolderService fileFolderService;
    private final LockServiceImpl lockService;

    public CheckOutCheckInService(NodeService nodeService, FileFolderService fileFolderService, LockServiceImpl lockService) {
        this.nodeService = nodeService;
        this.fileFolderService = fileFolderService;
        this.lockService = lockService;
    }

    public NodeRef checkout(NodeRef nodeRef) {
        String name = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
        NodeRef parent = nodeService.getPrimaryParent(nodeRef).getParentRef();
        NodeRef workingCopy = fileFolderService.create(parent, name + " (Working Copy)", ContentModel.TYPE_CONTENT).getNodeRef();
        nodeService.addAspect(workingCopy, ContentModel.ASPECT_WORKING_COPY, null);
        nodeService.setProperty(workingCopy, ContentModel.PROP_WORKING_COPY_OWNER, AuthenticationUtil.getFullyAuthenticatedUser());
        lockService.lock(nodeRef, LockType.READ_ONLY_LOCK, 0, Lifetime.PERSISTENT);
        nodeService.addAspect(nodeRef, ContentModel.ASPECT_CHECKED_OUT, null);
        return workingCopy;
    }

    public boolean isCheckedOut(NodeRef nodeRef) {
        return nodeService.hasAspect(nodeRef, ContentModel.ASPECT_CHECKED_OUT);
    }

    /** Takes the checked-out document: its working copy goes, and so does its lock. */
    public NodeRef cancelCheckout(NodeRef nodeRef) {
        String name = nodeService.getProperty(nodeRef, ContentModel.PROP_NAME) + " (Working Copy)";
        NodeRef parent = nodeService.getPrimaryParent(nodeRef).getParentRef();
        for (ChildAssociationRef child : nodeService.getChildAssocs(parent, ContentModel.ASSOC_CONTAINS, org.alfresco.service.namespace.RegexQNamePattern.MATCH_ALL)) {
            if (name.equals(nodeService.getProperty(child.getChildRef(), ContentModel.PROP_NAME))
                    && nodeService.hasAspect(child.getChildRef(), ContentModel.ASPECT_WORKING_COPY)) {
                nodeService.purgeNode(child.getChildRef());
            }
        }
        nodeService.removeAspect(nodeRef, ContentModel.ASPECT_CHECKED_OUT);
        nodeService.removeAspect(nodeRef, ContentModel.ASPECT_LOCKABLE);
        return nodeRef;
    }
}
