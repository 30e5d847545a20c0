/*
 * Web script that reports the synchronizer's current state and duration to its view model.
 * executeImpl reads the status once per request and puts both values into the model as strings.
 */
package cz.solvozo.alfresco.synchronization.subsystem.webscripts;

import cz.solvozo.alfresco.synchronization.subsystem.SubSystemSyncStatus;
import cz.solvozo.alfresco.synchronization.subsystem.SubSystemSynchronizer;

import java.util.HashMap;
import java.util.Map;

import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Status page of the synchronization: its state and duration in seconds.
 */
public class SyncStatusWebScript extends DeclarativeWebScript {

	private SubSystemSynchronizer synchronizer;

	public SyncStatusWebScript(final SubSystemSynchronizer synchronizer) {
		super();
		this.synchronizer = synchronizer;
	}

	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest request, final Status status, final Cache cache) {
		// Caching is turned off so that a client polling this page sees each change of state
		// instead of a stored copy.
		cache.setNeverCache(true);
		SubSystemSyncStatus syncStatus = synchronizer.getStatus();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("state", syncStatus.getState().name());
		// Divides by one billion and keeps four decimals, so 2500000000 becomes "2.5000".
		result.put("duration", String.format("%.4f", syncStatus.getDuration() / 1000000000f));
		return result;
	}
}
