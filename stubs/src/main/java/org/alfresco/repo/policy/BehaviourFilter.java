// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.policy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

/** Records which behaviours are switched off for a node. */
public class BehaviourFilter {
    private final Set<String> disabled = ConcurrentHashMap.newKeySet();

    public void disableBehaviour(NodeRef nodeRef, QName className) {
        disabled.add(nodeRef + " " + className);
    }

    public void enableBehaviour(NodeRef nodeRef, QName className) {
        disabled.remove(nodeRef + " " + className);
    }

    public boolean isEnabled(NodeRef nodeRef, QName className) {
        return !disabled.contains(nodeRef + " " + className);
    }
}
