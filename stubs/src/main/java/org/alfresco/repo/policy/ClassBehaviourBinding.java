// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public class ClassBehaviourBinding {
    private final QName classQName;

    public ClassBehaviourBinding(QName classQName) {
        this.classQName = classQName;
    }

    public QName getClassQName() {
        return classQName;
    }
}
