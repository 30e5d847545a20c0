// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.policy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.service.namespace.QName;

/** Binds behaviours to a policy and a node type, and fires the enabled ones. */
public class PolicyComponent {
    private final List<BehaviourDefinition<ClassBehaviourBinding>> definitions = new CopyOnWriteArrayList<BehaviourDefinition<ClassBehaviourBinding>>();

    public BehaviourDefinition<ClassBehaviourBinding> bindClassBehaviour(QName policy, QName classRef, Behaviour behaviour) {
        BehaviourDefinition<ClassBehaviourBinding> definition = new BehaviourDefinition<ClassBehaviourBinding>(policy, new ClassBehaviourBinding(classRef), behaviour);
        definitions.add(definition);
        return definition;
    }

    public void removeClassDefinition(BehaviourDefinition<ClassBehaviourBinding> definition) {
        definitions.remove(definition);
    }

    /** Fires the policy with the given local name on the behaviours bound to the type. */
    public void fire(String policyName, QName type, Object... args) {
        for (BehaviourDefinition<ClassBehaviourBinding> definition : definitions) {
            if (definition.getPolicy().getLocalName().equals(policyName) && definition.getBinding().getClassQName().equals(type)
                    && definition.getBehaviour().isEnabled()) {
                ((JavaBehaviour) definition.getBehaviour()).invoke(args);
            }
        }
    }
}
