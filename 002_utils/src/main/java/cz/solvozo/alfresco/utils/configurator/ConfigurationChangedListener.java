/*
 * Callback that Configuration invokes after each reload of its file.
 */
package cz.solvozo.alfresco.utils.configurator;

public interface ConfigurationChangedListener {

	public void handleConfigurationChange(ConfigurationChangedEvent e);
	
}
