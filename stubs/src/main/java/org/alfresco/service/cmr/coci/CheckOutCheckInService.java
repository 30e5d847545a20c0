// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.coci;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.lock.LockServiceImpl;
import org.alfresco.repo.lock.mem.Lifetime;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

/** A check-out makes a working copy beside the document and locks the document persistently. */
public class CheckOutCheckInService {
    private static final String WORKING_COPY = " (Working Copy)";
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
        // The working copy starts as a new empty content node; Alfresco's checkout copies the
        // document, content and properties included, to make it.
        NodeRef workingCopy = fileFolderService.create(parent, name + WORKING_COPY, ContentModel.TYPE_CONTENT).getNodeRef();
        nodeService.addAspect(workingCopy, ContentModel.ASPECT_WORKING_COPY, null);
        nodeService.setProperty(workingCopy, ContentModel.PROP_WORKING_COPY_OWNER, AuthenticationUtil.getFullyAuthenticatedUser());
        lockService.lock(nodeRef, LockType.READ_ONLY_LOCK, 0, Lifetime.PERSISTENT);
        nodeService.addAspect(nodeRef, ContentModel.ASPECT_CHECKED_OUT, null);
        return workingCopy;
    }

    public boolean isCheckedOut(NodeRef nodeRef) {
        return nodeService.hasAspect(nodeRef, ContentModel.ASPECT_CHECKED_OUT);
    }

    public NodeRef getWorkingCopy(NodeRef nodeRef) {
        NodeRef parent = nodeService.getPrimaryParent(nodeRef).getParentRef();
        // Found by name beside the document; Alfresco follows a stored link between the document
        // and its working copy, so only here is a renamed working copy not found.
        NodeRef workingCopy = nodeService.getChildByName(parent, nodeService.getProperty(nodeRef, ContentModel.PROP_NAME) + WORKING_COPY);
        return workingCopy != null && nodeService.hasAspect(workingCopy, ContentModel.ASPECT_WORKING_COPY) ? workingCopy : null;
    }

    /** Takes the working copy: it goes, and the checked-out document loses its lock. */
    public NodeRef cancelCheckout(NodeRef workingCopy) {
        if (workingCopy == null || !nodeService.hasAspect(workingCopy, ContentModel.ASPECT_WORKING_COPY)) {
            throw new AlfrescoRuntimeException("Not a working copy: " + workingCopy);
        }
        String name = (String) nodeService.getProperty(workingCopy, ContentModel.PROP_NAME);
        NodeRef parent = nodeService.getPrimaryParent(workingCopy).getParentRef();
        NodeRef nodeRef = nodeService.getChildByName(parent, name.substring(0, name.length() - WORKING_COPY.length()));
        nodeService.purgeNode(workingCopy);
        nodeService.removeAspect(nodeRef, ContentModel.ASPECT_CHECKED_OUT);
        nodeService.removeAspect(nodeRef, ContentModel.ASPECT_LOCKABLE);
        return nodeRef;
    }
}
