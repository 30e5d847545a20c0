/*
 * Serves the unlock UI page. It turns off caching so the page is built fresh on each request, and
 * it returns a null model, so the script supplies no values of its own.
 */
package cz.solvozo.alfresco.unlock.webscript;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class UnlockUIWebScript extends DeclarativeWebScript {

	private static final Logger log = LoggerFactory.getLogger(UnlockUIWebScript.class);

	protected Map<String, Object> executeImpl(final WebScriptRequest request, final Status status, final Cache cache) {

		log.debug("performing Unlock Node UI web script");

		cache.setNeverCache(true);

		Map<String, Object> result = null;

		return result;
	}

}
