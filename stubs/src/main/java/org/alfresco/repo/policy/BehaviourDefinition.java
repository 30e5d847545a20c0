// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

/**
 * An interface in Alfresco; here a plain value holder.
 */
public class BehaviourDefinition<B> {
    private final QName policy;
    private final B binding;
    private final Behaviour behaviour;

    public BehaviourDefinition(QName policy, B binding, Behaviour behaviour) {
        this.policy = policy;
        this.binding = binding;
        this.behaviour = behaviour;
    }

    public QName getPolicy() {
        return policy;
    }

    public B getBinding() {
        return binding;
    }

    public Behaviour getBehaviour() {
        return behaviour;
    }
}
