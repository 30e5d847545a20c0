package cz.solvozo.alfresco.synchronization.subsystem;

/**
 * Interface for Alfresco subsystem users and groups synchronization
 * 
 */
public interface SubSystemSynchronizer {
	
	/**
	 * Get current synchronization status 
	 */
	public SubSystemSyncStatus getStatus();
	
	/**
	 * Start synchronization of data between external user registry and Alfresco
	 * 
	 * @param fullSync true = do full synchronization otherwise differential sync
	 */
	public void synchronize(final boolean fullSync);
}
