/*
 * Loads a Java properties file from disk. A missing or unreadable file is reported as a null
 * result with a log entry rather than as an exception.
 */
package cz.solvozo.alfresco.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesReader {

	private final static Logger log = LoggerFactory.getLogger(PropertiesReader.class);
	
	public static Properties loadProperties(File file) {
		final String fileName = file != null ? file.getAbsolutePath() : null;
		
		// A null file and a nonexistent file both give null, so callers must check the result.
		if (file == null || !file.exists()) {
			log.warn("cannot load properties - file '{}' does not exists", fileName);
			return null;			
		}
		else {
			log.debug("loading properties file '{}'", fileName);
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				Properties properties = new Properties();
				properties.load(is);
				log.debug("properties file '{}' successfully loaded", fileName);
				return properties;
			}
			catch (Exception e) {
				String msg = String.format("cannot read properties file '%1$s'", fileName);
				log.error(msg, e);
			return null;
			}
			finally {
				// Runs on both the success and the failure path, and closeQuietly accepts the null
				// stream left when opening the file failed.
				IOUtils.closeQuietly(is);
			}
		}
	}
	
	
}
