// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/** Creates company home and the people folder below the store root. */
public class Repository {
    private final NodeRef companyHome;
    private final NodeRef peopleContainer;

    /**
     * Each construction creates a new company home and a new people folder under the store root,
     * whereas Alfresco's Repository finds the existing ones rather than making them.
     */
    public Repository(NodeService nodeService) {
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        companyHome = createFolder(nodeService, root, QName.createQName(NamespaceService.APP_MODEL_1_0_URI, "company_home"), "Company Home");
        peopleContainer = createFolder(nodeService, root, QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, "people"), "People");
    }

    private static NodeRef createFolder(NodeService nodeService, NodeRef parent, QName assocName, String name) {
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_NAME, name);
        return nodeService.createNode(parent, NodeService.ASSOC_CHILDREN, assocName, ContentModel.TYPE_FOLDER, props).getChildRef();
    }

    public NodeRef getCompanyHome() {
        return companyHome;
    }

    public NodeRef getPeopleContainer() {
        return peopleContainer;
    }
}
