// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.person;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.NoSuchPersonException;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;

/** Person nodes below the people folder, found by user name ignoring case. */
public class PersonServiceImpl implements PersonService {
    private NodeService nodeService;
    private Repository repository;
    private boolean createMissingPeople = true;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public void setCreateMissingPeople(boolean createMissingPeople) {
        this.createMissingPeople = createMissingPeople;
    }

    public NodeRef getPerson(String userName) {
        return getPerson(userName, true);
    }

    public NodeRef getPerson(String userName, boolean autoCreateHomeFolderAndMissingPersonIfAllowed) {
        NodeRef person = getPersonOrNull(userName);
        if (person == null) {
            if (!autoCreateHomeFolderAndMissingPersonIfAllowed || !createMissingPeople) {
                throw new NoSuchPersonException(userName);
            }
            // Only the person node is made, with no home folder, unlike Alfresco, where an
            // auto-created person also gets a home folder.
            person = createPerson(userName);
        }
        return person;
    }

    public NodeRef getPersonOrNull(String userName) {
        if (userName == null) {
            return null;
        }
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(repository.getPeopleContainer(), NodeService.ASSOC_CHILDREN, RegexQNamePattern.MATCH_ALL)) {
            if (userName.equalsIgnoreCase((String) nodeService.getProperty(assoc.getChildRef(), ContentModel.PROP_USERNAME))) {
                return assoc.getChildRef();
            }
        }
        return null;
    }

    public String getUserIdentifier(String userName) {
        NodeRef person = getPersonOrNull(userName);
        return person == null ? null : (String) nodeService.getProperty(person, ContentModel.PROP_USERNAME);
    }

    public synchronized NodeRef createPerson(String userName) {
        NodeRef person = getPersonOrNull(userName);
        if (person != null) {
            return person;
        }
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_USERNAME, userName);
        props.put(ContentModel.PROP_NAME, userName);
        return nodeService.createNode(repository.getPeopleContainer(), NodeService.ASSOC_CHILDREN,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, userName), ContentModel.TYPE_PERSON, props).getChildRef();
    }
}
