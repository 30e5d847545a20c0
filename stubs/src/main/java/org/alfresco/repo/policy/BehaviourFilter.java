// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.policy;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

/** The stand-in binds no versionable behaviour, so there is nothing to switch. */
public class BehaviourFilter {

    public void disableBehaviour(NodeRef nodeRef, QName className) {
    }

    public void enableBehaviour(NodeRef nodeRef, QName className) {
    }
}
