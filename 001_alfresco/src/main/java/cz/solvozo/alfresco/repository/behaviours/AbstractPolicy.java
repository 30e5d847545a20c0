/*
 * Base class for repository policies whose bound behaviours are switched on and off by
 * configuration. init binds the subclass behaviours through bindBehaviour, which registers each
 * one disabled, then subscribes to configuration changes and applies the current properties;
 * destroy unsubscribes and unbinds. Every properties update, first or later, goes through
 * doProcessProperties: the subclass's processProperties reads the settings and writes the wanted
 * state into isActive, and enableBehaviours then switches every bound behaviour to match. isActive
 * is shared with subclasses and records whether the behaviours are currently enabled.
 */
package cz.solvozo.alfresco.repository.behaviours;

import cz.solvozo.alfresco.repository.utils.AlfrescoUtils;
import cz.solvozo.alfresco.utils.configurator.Configuration;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedEvent;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.BehaviourDefinition;
import org.alfresco.repo.policy.ClassBehaviourBinding;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPolicy implements ConfigurationChangedListener {
	private static final Logger log = LoggerFactory.getLogger(AbstractPolicy.class);

	private final Configuration configuration;
	private final PolicyComponent policyComponent;
	/**
	 * Holds only the definitions returned by successful binds; enableBehaviours and
	 * unbindBehaviours walk this list, so a behaviour whose bind failed is never toggled or
	 * removed.
	 */
	private List<BehaviourDefinition<ClassBehaviourBinding>> behaviourDefinitions;
	/**
	 * Starts false, matching the disabled state every behaviour is bound in.
	 */
	protected boolean isActive = false;
	protected final AlfrescoUtils alfrescoUtils;
	
	public AbstractPolicy(Configuration configuration, PolicyComponent policyComponent, AlfrescoUtils alfrescoUtils) {
		this.configuration = configuration;
		this.policyComponent = policyComponent;
		this.behaviourDefinitions = new ArrayList<BehaviourDefinition<ClassBehaviourBinding>>();
		this.alfrescoUtils = alfrescoUtils;
	}

	public void init() {
		// Binding must come before the first properties pass, otherwise enableBehaviours would run
		// over an empty list, record isActive as true and skip later enables while the behaviours
		// stay disabled.
		bindBehaviours();
		configuration.addListener(this);
		doProcessProperties(configuration.getProperties());
	}

	public void destroy() {
		log.debug("destroying ({})", getClass());
		// The listener is removed before unbinding so later configuration changes no longer reach
		// this policy.
		configuration.removeListener(this);
		unbindBehaviours();
		log.debug("destroyed ({})", getClass());
	}

	protected void bindBehaviour(Behaviour behaviour, String methodName, QName nodeType) {
		log.debug("binding behaviour '{}' and type '{}' ({})", new Object[] { behaviour, nodeType, getClass() });
		try {
			// Disabled before binding so it cannot fire until enableBehaviours(true) runs; a bind
			// failure is only logged and leaves the definition out of the list.
			behaviour.disable();
			BehaviourDefinition<ClassBehaviourBinding> definition = policyComponent.bindClassBehaviour(QName.createQName(NamespaceService.ALFRESCO_URI, methodName), nodeType, behaviour);
			behaviourDefinitions.add(definition);
			log.debug("behaviour '{}' for type '{}' successfully bound ({})", new Object[] { behaviour, nodeType, getClass() });
		} catch (Exception e) {
			String msg = String.format("cannot bind behaviour '%1$s' for type '%2$s' (%3$s)", behaviour, nodeType, getClass());
			log.error(msg, e);
		}
	}

	private void unbindBehaviours() {
		log.debug("unbinding behaviour definitions ({})", getClass());
		if (behaviourDefinitions == null) {
			return;
		}
		// An error on one definition is logged and the loop continues with the rest; clearing the
		// list afterwards makes a repeated call a no-op.
		for (BehaviourDefinition<ClassBehaviourBinding> definition : behaviourDefinitions) {
			try {
				log.debug("removing class definition for behaviour '{}'", definition.getBehaviour());
				definition.getBehaviour().disable();
				policyComponent.removeClassDefinition(definition);
			} catch (Exception e) {
				String msg = String.format("cannot unbind behaviour for method '%1$s'", definition.getBehaviour());
				log.error(msg, e);
			}
		}
		behaviourDefinitions.clear();
		log.debug("behaviour definitions unbound ({})", getClass());
	}

	private synchronized void enableBehaviours(boolean enable) {
		if (behaviourDefinitions == null) {
			return;
		}
		// Returning when the state already matches limits the enable/disable calls and the info
		// log to real transitions; synchronized keeps init and a configuration event from toggling
		// at the same time.
		if (enable == isActive) {
			// already enabled/disabled
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("{} behaviours ({})", (enable) ? "enabling" : "disabling", getClass());
		}
		for (BehaviourDefinition<ClassBehaviourBinding> def : behaviourDefinitions) {
			if (enable) {
				def.getBehaviour().enable();
			} else {
				def.getBehaviour().disable();
			}
		}
		if (log.isInfoEnabled()) {
			log.info("behaviours {} ({})", (enable) ? "enabled" : "disabled", getClass());
		}
		isActive = enable;
	}

	protected abstract void processProperties(Properties properties);

	protected abstract void bindBehaviours();

	private void doProcessProperties(Properties props) {
		if (props == null) {
			// no properties available -> disable
			enableBehaviours(false);
			return;
		}
		// processProperties sets isActive to the wanted state; the old one is restored so
		// enableBehaviours sees a change
		boolean wasActive = isActive;
		processProperties(props);
		boolean enable = isActive;
		isActive = wasActive;
		// Example: active and the new properties ask for active, so wasActive and enable are both
		// true and nothing changes; asking for inactive gives enable false and every behaviour is
		// disabled.
		enableBehaviours(enable);
	}

	public void handleConfigurationChange(ConfigurationChangedEvent e) {
		doProcessProperties(e.getProperties());
	}
}
