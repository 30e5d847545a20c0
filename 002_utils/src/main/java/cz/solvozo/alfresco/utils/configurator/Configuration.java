/*
 * Holds the properties of one configuration file in the shared/classes folder under catalina.base,
 * loading them lazily and reloading them when a FileWatcher reports that the file changed. Each
 * reload replaces the cached properties and passes them in an event to every registered
 * ConfigurationChangedListener. NtlmLdapLoginResolver is one such listener, and it feeds them to
 * processConfiguration.
 */
package cz.solvozo.alfresco.utils.configurator;

import cz.solvozo.alfresco.utils.PropertiesReader;
import cz.solvozo.alfresco.utils.watcher.FileModificationEvent;
import cz.solvozo.alfresco.utils.watcher.FileModificationListener;
import cz.solvozo.alfresco.utils.watcher.FileWatcher;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration
	implements FileModificationListener {

	private static final Logger log = LoggerFactory.getLogger(Configuration.class);

	
	private String cfgFilePath;
	private FileWatcher fileWatcher;
	private List<ConfigurationChangedListener> listeners = new ArrayList<>();
	private Properties properties;
	
	public Configuration(String cfgFileName) {	
		// If catalina.base or its shared/classes folder is missing, the parent is null and the
		// file name resolves against the working directory instead.
		cfgFilePath = new File(getSharedClassesFolder(), cfgFileName).getAbsolutePath();
		fileWatcher = new FileWatcher(getSharedClassesFolder(), 15000);
		fileWatcher.addListener(this);		
	}

	@Override
	public void handleFileModification(FileModificationEvent e) {
		// listeners are called outside the lock, from a copy taken under it
		List<ConfigurationChangedListener> _listeners;
		synchronized (this) {
			// The watcher covers the whole folder, so changes to other files are ignored.
			if (!e.getFile().getAbsolutePath().equals(cfgFilePath)) return;
			log.debug("cfg file '{}' has been changed -> reloading properties", cfgFilePath);
			// A failed load stores null, and the login resolver treats that as disabled when it
			// receives it in the event.
			properties = getProperties(e.getFile());
			_listeners = new ArrayList<>(listeners);
		}
		// call listeners
		ConfigurationChangedEvent event = new ConfigurationChangedEvent(this, properties);
		for (ConfigurationChangedListener listener : _listeners) {
			listener.handleConfigurationChange(event);
		}
	}
	
	
	/* ------------------------------------------------------------------------------------
	 * 							 public methods & functions
	 * ------------------------------------------------------------------------------------
	 */
	
	public synchronized void addListener(ConfigurationChangedListener listener) {
		// Duplicates, judged by equals, are ignored, so a listener is notified once per change.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public synchronized void removeListener(ConfigurationChangedListener listener) {
		listeners.remove(listener);
	}
	
	public synchronized void removeAllListeners() {
		List<ConfigurationChangedListener> _tmp = listeners;
		listeners = new ArrayList<>();
		_tmp.clear();
	}
	
	
	public synchronized Properties getProperties() {
		// Only a successfully loaded result is kept, so while the file is missing or unreadable
		// each call tries again.
		if (properties != null) return properties;
		if (cfgFilePath == null) {
			log.debug("cfg file name is not specified");
			return null;
		}
		File file = new File(cfgFilePath);
		if (!file.exists()) {
			log.warn("cfg file '{}' not exists", cfgFilePath);
			return null;
		}
		log.debug("getting properties from cfg file '{}'", cfgFilePath);
		properties= getProperties(file);		
		return properties;
	}
	

	
	/* ------------------------------------------------------------------------------------
	 * 									private functions
	 * ------------------------------------------------------------------------------------
	 */
	private static Properties getProperties(File propFile) {		
		// PropertiesReader returns null instead of throwing, so a missing or unreadable file gives
		// null here.
		Properties props = PropertiesReader.loadProperties(propFile);
		// At info level, every key and value is logged, one per line.
		if (log.isInfoEnabled()) {
			if(props != null) {
				StringBuffer sb = new StringBuffer();
				for (Map.Entry<Object,Object> entry : props.entrySet()) {
					sb.append("\t").append(entry.getKey()).append(":\t").append(entry.getValue()).append("\n");
				}
				log.info("got new properties from cfg file '{}':\n{}", propFile.getAbsolutePath(), sb.toString());
			} else {
				log.info("cannot get properties from cfg file '{}'", propFile.getAbsolutePath());
			}
		}
		return props;
		
	}

	

	private static File getSharedClassesFolder() {
		String catalinaBase = System.getProperty("catalina.base");
		// An unset and an empty catalina.base both give null.
		if (catalinaBase == null || "".equals(catalinaBase)) {
			log.error("catalina.base is not defined!");
			return null;
		}
		Path sharedClassesPath   = Paths.get(catalinaBase, "shared", "classes");
		File sharedClassesFolder = sharedClassesPath.toFile();
		if (!sharedClassesFolder.exists()) {
			log.error("'{}' path does not exist!", sharedClassesPath);
			return null;
		}
		return sharedClassesFolder;	
	}

	
	
}
