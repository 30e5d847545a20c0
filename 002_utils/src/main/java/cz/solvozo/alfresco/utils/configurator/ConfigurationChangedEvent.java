/*
 * Carries the properties of a reloaded configuration file to listeners; they are null when the
 * file could not be read.
 */
package cz.solvozo.alfresco.utils.configurator;

import java.util.EventObject;
import java.util.Properties;

public class ConfigurationChangedEvent extends EventObject {

	private static final long serialVersionUID = 1112258641649519949L;
	private Properties properties;
	
	public ConfigurationChangedEvent(Object source, Properties properties) {
		super(source);
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}
	
}
