// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.security;

import org.alfresco.service.cmr.repository.NodeRef;

public interface PersonService {
    NodeRef getPerson(String userName, boolean autoCreateHomeFolderAndMissingPersonIfAllowed);

    NodeRef getPersonOrNull(String userName);

    String getUserIdentifier(String userName);

    NodeRef createPerson(String userName);
}
