/*
 * Maps login names to other login names using an ordered list of regular expressions read from a
 * mapping file, and caches each resolved login. Whether the resolver runs, and which file it
 * reads, come from the shared Configuration: the constructor and every configuration change go
 * through processConfiguration, which either disables the resolver or calls enable. Enable starts
 * a FileWatcher on the file's folder, so later edits re-run readMappingFile. That method sets the
 * enabled flag and swaps in the new mapping, and every reload or disable clears the cache, so no
 * result of an old mapping survives.
 */
package cz.solvozo.alfresco.utils.auth;

import cz.solvozo.alfresco.utils.configurator.Configuration;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedEvent;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedListener;
import cz.solvozo.alfresco.utils.watcher.FileModificationEvent;
import cz.solvozo.alfresco.utils.watcher.FileModificationListener;
import cz.solvozo.alfresco.utils.watcher.FileWatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtlmLdapLoginResolver
	implements FileModificationListener, ConfigurationChangedListener {

	private static final Logger log = LoggerFactory.getLogger(NtlmLdapLoginResolver.class);
	
	private static final String NTLM_LDAP_LOGIN_IS_ACTIVE = "ntlm-ldap-login.is.active";
	private static final String NTLM_LDAP_LOGIN_MAPPING_FILE = "ntlm-ldap-login.mapping.file";
	
	private String mappingFilePath;	
	private FileWatcher fileWatcher;
	/**
	 * Splits a mapping line into two whitespace-separated tokens: a regular expression and its
	 * replacement.
	 */
	private final Pattern linePattern;
	private Map<Pattern,String> mapping;
	/**
	 * Volatile so that isEnabled, which is not synchronized, sees changes made under the lock.
	 */
	private volatile boolean enabled;
	private Configuration configuration;
	// cache of already resolved ntlm login mappings
	private Map<String,String> mappingCache;
	
	public NtlmLdapLoginResolver(Configuration configuration) {
		assert configuration != null : "configuration must not be null";
		mapping = new LinkedHashMap<>();
		linePattern = Pattern.compile("([^\\s]*)\\s*([^\\s]*)"); 
		mappingCache = new LinkedHashMap<>();
		this.configuration = configuration;
		// Registered before the first processConfiguration call, so later changes to the
		// configuration file reach this resolver.
		this.configuration.addListener(this);
		processConfiguration(configuration.getProperties());		
	}
		
	
	public synchronized void enable(String filePath) {
		if (filePath == null) {
			log.warn("mapping file is not specified -> disabling");
			disable();
			return;
		}
		final File file = new File(filePath); 
		// Watches the parent folder, not the file itself, and handleFileModification filters
		// events by path.
		enable(file.getParentFile(), file.getName());
	}
	
	public synchronized void enable(File folder, String fileName) {
		// Disposing the previous watcher keeps a re-enable from leaving two watchers that both
		// trigger reloads.
		if (fileWatcher != null) fileWatcher.dispose();
		mapping = new LinkedHashMap<>();
		fileWatcher = new FileWatcher(folder, 15000);	
		fileWatcher.addListener(this);
		File mappingFile = new File(folder, fileName);
		mappingFilePath = mappingFile.getAbsolutePath();
		readMappingFile(mappingFile);
		// Only readMappingFile sets enabled, so a missing or unreadable file leaves the resolver
		// disabled until a later reload reads the file.
		if (enabled) log.debug("resolver has been enabled ('{}')", mappingFilePath);
		else log.debug("resolver is disabled");
	}
	
	public boolean isEnabled() {
		return enabled;
	}
		
	public synchronized void disable() {
		enabled = false;		
		if (fileWatcher != null) fileWatcher.dispose();
		clearCache();
		mapping.clear();
		log.debug("resolver has been disabled");
	}
	
	
	/**
	 * Synchronized as a whole with the reloads, so a lookup never iterates a mapping being
	 * replaced and never caches a result of the old mapping.
	 */
	public synchronized String getMappedLogin(String login) {
		
		// Unmapped logins are cached too, as identity entries, so a repeated lookup skips the
		// pattern loop in either case.
		if (mappingCache.containsKey(login)) {
			if (log.isTraceEnabled()) log.trace("found cached login mapping '{}' -> '{}'", login, mappingCache.get(login));
			return mappingCache.get(login);
		}
		
		// Entries are tried in file order, and the first whose pattern matches the whole login
		// wins. For example, the file line DOMAIN\\(.*) $1 turns the login DOMAIN\jdoe into jdoe,
		// with the captured group substituted for $1.
		for (Map.Entry<Pattern,String> entry : mapping.entrySet()) {
			try {
				Matcher m = entry.getKey().matcher(login);
				boolean found = m.find();
				boolean matched = m.matches();
				if (found && matched) {
					final String mappedLogin = m.replaceAll(entry.getValue());
					if (log.isTraceEnabled()) log.trace("found login mapping '{}' -> '{}'", login, mappedLogin);
					addIntoCache(login, mappedLogin);
					return mappedLogin;
				}				
			}
			catch (Exception e) {
				String msg = String.format("cannot match login '%1$s' ('%2$s' -> %3$s", 
						login, entry.getKey(), entry.getValue());
				// A failing entry, such as a replacement naming a group the pattern lacks, is
				// logged and skipped, and the next entry is tried.
				log.warn(msg, e);
			}
		}
		
		addIntoCache(login, login);
		if (log.isTraceEnabled()) log.trace("no mapped login found for user '{}'", login);
		return login;
	}
	
	
	/* ------------------------------------------------------------------------------------
	 * 								interface implementations
	 * ------------------------------------------------------------------------------------
	 */
	
	
	@Override
	public void handleFileModification(FileModificationEvent e) {
		String filePath = e.getFile().getAbsolutePath(); 
		// The watcher covers the whole folder, so events for other files are ignored.
		if (!filePath.equals(mappingFilePath)) return;
		log.debug("file '{}' has been modified: {}", filePath, e.getOperation());
		// Reloading here also handles deletion, because readMappingFile empties the mapping and
		// disables the resolver when the file is gone.
		readMappingFile(e.getFile());
	}
	
	@Override
	public void handleConfigurationChange(ConfigurationChangedEvent e) {
		// configuration has been changed
		Properties props = e.getProperties();
		processConfiguration(props);
	}

	
	/* ------------------------------------------------------------------------------------
	 * 									private methods
	 * ------------------------------------------------------------------------------------
	 */
	
	private void processConfiguration(Properties props) {
		if (props == null) {
			disable();
			return;
		}
		
		// A missing or unparsable flag counts as false, since Boolean.parseBoolean accepts only
		// "true", ignoring case.
		boolean isActive = Boolean.parseBoolean(props.getProperty(NTLM_LDAP_LOGIN_IS_ACTIVE, "false"));
		if (!isActive) {
			disable();
			return;
		}
		
		// A missing mapping-file property reaches enable(null), which disables the resolver.
		String mappingFile = props.getProperty(NTLM_LDAP_LOGIN_MAPPING_FILE, null);
		enable(mappingFile);		
	}
	
	
	private synchronized void readMappingFile(File mappingFile) {
			// The cache is cleared first, so even a failed reload drops lookups cached from the
			// old mapping.
			clearCache();
	     if (mappingFile == null || !mappingFile.exists()) {
	    	 log.warn("mapping file does not exist");
	    	 enabled = false;
	    	 // the old mapping goes with the file, so no login is mapped until it comes back
	    	 mapping = new LinkedHashMap<>();
	    	 return;
	     }
	     BufferedReader br = null;	     
	     String filePath = mappingFile.getAbsolutePath();
	     log.trace("reading mapping file '{}'", filePath);
	     Map<Pattern,String> newMapping = new LinkedHashMap<>();
	     try {
	    	 br = new BufferedReader(new FileReader(mappingFile));
	    	 String line;
	    	 int lineCounter = 0;
	    	 while ((line = br.readLine()) != null) {
	    		 lineCounter++;
	    		 line = line.trim();
	    		 // Lines are trimmed first, so indented lines starting with # are treated as
	    		 // comments too.
	    		 if (line.startsWith("#")) continue;
	    		 
	    		 Matcher m = linePattern.matcher(line);
	    		 // A line whose first token does not compile as a regular expression is skipped
	    		 // with a warning, while the remaining lines still load.
	    		 if (m.find() && m.groupCount() == 2) {	 
	    			 try {
			    		 Pattern pattern =  Pattern.compile(m.group(1));
			    		 newMapping.put(pattern, m.group(2));
			    		 if (log.isTraceEnabled()) log.trace("\t{} -> {}", m.group(1), m.group(2));
	    			 }
	    			 catch (PatternSyntaxException e) {
	       				log.warn("incorrect regexp pattern in '{}' file, line {} -> ignoring line mappings", filePath, lineCounter);
	    			 }
	    		 }
	    		 else log.warn("bad line {} in '{}' file -> ignoring line mappings", lineCounter, filePath);
	    		 
	    	 }
     		 // Reached only after the whole file has been read, so enabled becomes true even if
     		 // some lines were skipped.
     		 enabled = true;
     		 log.trace("mapping file '{}' successfully read", filePath);	    	 
	     }
	     catch (Exception e) {
	    	 String msg = String.format("cannot read mapping file '%1$s'", filePath);
	    	 log.error(msg, e);
	    	 // A read error mid-file discards the lines already parsed, so the resolver ends
	    	 // disabled with an empty mapping rather than a partial one.
	    	 newMapping.clear();
	    	 enabled = false;
	     }
	     finally {
	    	 IOUtils.closeQuietly(br);
	    	 // The swap happens in finally, so after every read attempt the resolver uses exactly
	    	 // the entries this call produced.
	    	 mapping.clear();
	    	 mapping = newMapping;
	     } 
	}
	
	
	private void clearCache() {
		Map<String,String> _old = mappingCache;		
		mappingCache = new LinkedHashMap<>();
		_old.clear();
	}
	
	private synchronized void addIntoCache(String originalLogin, String newLogin) {
		mappingCache.put(originalLogin, newLogin);
	}
}
