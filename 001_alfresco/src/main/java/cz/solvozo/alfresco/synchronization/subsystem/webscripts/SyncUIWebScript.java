/*
 * Serves the synchronization UI page. Each request turns off caching, and if the synchronizer
 * reports a run in progress, the request gets a 302 redirect to the status web script. The status
 * URI constant is shared with SyncWebScript, which redirects to the same place after it starts a
 * run.
 */
package cz.solvozo.alfresco.synchronization.subsystem.webscripts;

import cz.solvozo.alfresco.synchronization.subsystem.SubSystemSynchronizer;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class SyncUIWebScript extends DeclarativeWebScript {

	private static final Logger log = LoggerFactory.getLogger(SyncUIWebScript.class);

	/**
	 * The URI is relative to the service context path. For example, a context path of
	 * "/alfresco/service" gives "/alfresco/service/solnet/subsystem/synchronization/status".
	 */
	public static final String WEB_SCRIPT_URI_SUBSYSTEM_SYNC_STATUS = "/solnet/subsystem/synchronization/status";

	private SubSystemSynchronizer synchronizer;

	public SyncUIWebScript(final SubSystemSynchronizer synchronizer) {
		super();
		assert synchronizer != null : "synchronizer must be specified";
		this.synchronizer = synchronizer;
	}

	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest request, final Status status, final Cache cache) {

		log.debug("performing Subsystem Synchronization UI web script (status={})", synchronizer.getStatus());

		// Caching is turned off so that the in-process check and a possible redirect run on every
		// visit, not just the first.
		cache.setNeverCache(true);

		// Redirect to status page if the process is already running
		if (synchronizer.getStatus().inProcess()) {
			String url = request.getServiceContextPath() + WEB_SCRIPT_URI_SUBSYSTEM_SYNC_STATUS;
			log.debug("redirecting to: {}", url);
			status.setCode(302);
			status.setRedirect(true);
			status.setLocation(url);
		}

		@SuppressWarnings("UnnecessaryLocalVariable")
		Map<String, Object> result = null;

		log.debug("Subsystem Synchronization UI web script performed (status={}, result={})", synchronizer.getStatus(),
				result);

		return result;
	}
}
