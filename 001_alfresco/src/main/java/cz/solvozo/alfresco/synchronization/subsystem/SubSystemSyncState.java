package cz.solvozo.alfresco.synchronization.subsystem;

/**
 * Synchronization status values
 */
public enum SubSystemSyncState {
	/**
	 * Synchronization not started yet
	 */
	NOT_STARTED,
	
	/**
	 * Synchronization is active
	 */
	IN_PROCESS,
	
	/**
	 * Synchronization done
	 */
	DONE;
}
