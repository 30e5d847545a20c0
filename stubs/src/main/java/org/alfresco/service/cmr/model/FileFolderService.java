// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/** Files and folders by name; look-ups ignore case. */
public class FileFolderService {
    private final NodeService nodeService;

    public FileFolderService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public FileInfo resolveNamePath(NodeRef rootNodeRef, List<String> pathElements) throws FileNotFoundException {
        NodeRef nodeRef = rootNodeRef;
        for (String name : pathElements) {
            nodeRef = nodeService.getChildByName(nodeRef, name);
            if (nodeRef == null) {
                throw new FileNotFoundException("no '" + name + "' in " + pathElements);
            }
        }
        return getFileInfo(nodeRef);
    }

    public FileInfo getFileInfo(NodeRef nodeRef) {
        return new FileInfo(nodeRef);
    }

    /** The association is named after the node, as display paths need. */
    public FileInfo create(NodeRef parentRef, String name, QName type) {
        // Names are not checked for clashes; Alfresco's create throws FileExistsException when the
        // parent already holds that name.
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_NAME, name);
        NodeRef nodeRef = nodeService.createNode(parentRef, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), type, props).getChildRef();
        return getFileInfo(nodeRef);
    }

    public FileInfo move(NodeRef nodeRef, NodeRef targetParentRef, String newName) {
        // Alfresco's move also throws FileExistsException when the target folder already holds the
        // name; this stub does not check.
        String name = newName != null ? newName : (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
        nodeService.setProperty(nodeRef, ContentModel.PROP_NAME, name);
        nodeService.moveNode(nodeRef, targetParentRef, ContentModel.ASSOC_CONTAINS, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name));
        return getFileInfo(nodeRef);
    }
}
