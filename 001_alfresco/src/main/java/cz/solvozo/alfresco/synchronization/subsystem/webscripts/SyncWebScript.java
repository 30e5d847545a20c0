/*
 * Starts a subsystem synchronization from an HTTP request and always answers with a 302 redirect
 * to the status page. executeImpl checks the synchronizer status and calls startSynchronization
 * only when no run is in progress. That method reads the fullSync parameter and hands the work to
 * a new background thread, so the request returns at once. A request that arrives while a run is
 * going only redirects and starts nothing.
 */
package cz.solvozo.alfresco.synchronization.subsystem.webscripts;

import cz.solvozo.alfresco.synchronization.subsystem.SubSystemSynchronizer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class SyncWebScript extends DeclarativeWebScript {

	private static final Logger log = LoggerFactory.getLogger(SyncWebScript.class);

	private static final String PARAMETER_FULL_SYNC = "fullSync";
	private static final String PARAMETER_VALUE_TRUE = "true";

	/**
	 * Indicator if the full synchronization should be performed instead of an incremental one.
	 */
	boolean performFullSync;

	private SubSystemSynchronizer synchronizer;

	public SyncWebScript(final SubSystemSynchronizer synchronizer) {
		super();
		assert synchronizer != null : "synchronizer must be specified";
		this.synchronizer = synchronizer;
	}

	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest request, final Status status, final Cache cache) {

		log.debug("performing Subsystem Synchronization web script (status={})", synchronizer.getStatus());

		if (!synchronizer.getStatus().inProcess()) {
			startSynchronization(request);
		}

		// Redirect to status page
		String url = request.getServiceContextPath() + SyncUIWebScript.WEB_SCRIPT_URI_SUBSYSTEM_SYNC_STATUS;
		log.debug("redirecting to: {}", url);
		status.setCode(302);
		status.setRedirect(true);
		status.setLocation(url);

		@SuppressWarnings("UnnecessaryLocalVariable")
		Map<String, Object> result = null;

		log.debug("Subsystem Synchronization web script performed (status={}, result={})", synchronizer.getStatus(),
				result);

		return result;
	}

	private void startSynchronization(final WebScriptRequest request) {
		String performFullSyncStr = request.getParameter(PARAMETER_FULL_SYNC);
		// The flag is reset on every call. Any casing of "true" (such as "TRUE" or "True") asks
		// for a full sync, while "yes", "1", an empty value or a missing parameter gives an
		// incremental one.
		performFullSync = false;
		if (StringUtils.isNotEmpty(performFullSyncStr)) {
			performFullSync = PARAMETER_VALUE_TRUE.equals(performFullSyncStr.toLowerCase());
		}

		// taken now, as the next request may set the field before the thread reads it
		final boolean fullSync = performFullSync;
		Runnable backgroundLogic = new Runnable() {
			@Override
			public void run() {
				synchronizer.synchronize(fullSync);
			}
		};

		log.debug("starting subsystem synchronization in new thread");
		// The thread is started but never joined, so executeImpl redirects while synchronize is
		// still running. An exception thrown in synchronize ends only this background thread.
		Thread backgroundThread = new Thread(backgroundLogic);
		backgroundThread.start();
	}
}
