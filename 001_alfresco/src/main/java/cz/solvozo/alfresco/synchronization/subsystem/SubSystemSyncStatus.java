package cz.solvozo.alfresco.synchronization.subsystem;

/**
 * Helper class for holding synchronization status information
 */
public class SubSystemSyncStatus {

	private volatile SubSystemSyncState state;
	
	private volatile long start;
	
	private volatile long end;
	
	/**
	 * Constructor
	 */
	public SubSystemSyncStatus() {
		this.state = SubSystemSyncState.NOT_STARTED;
	}
	
	/**
	 * Check if this synchronizer is active
	 * 
	 * @return boolean
	 */
	public boolean inProcess() {
		return this.state == SubSystemSyncState.IN_PROCESS;
	}
	
	/**
	 * Get synchronization run duration
	 * 
	 * @return duration in nanosecond since synchronize has been started until done
	 */
	public long getDuration() {
		if (this.state == SubSystemSyncState.NOT_STARTED) {
			return 0;
		}

		return (this.start == this.end) ? System.nanoTime() - this.start : this.end - this.start;
	}
	
	/**
	 * Getter for state
	 *  
	 * @return state
	 */
	public SubSystemSyncState getState() {
		return state;
	}
	
	/**
	 * Setter for state 
	 * 
	 * @param state one of the possible values
	 */
	public void setState(final SubSystemSyncState state) {
		this.state = state;
	}
	
	/**
	 * Getter for start time
	 * 
	 * @return start of last synchronization run in nanoseconds 
	 */
	public long getStart() {
		return start;
	}
	
	/**
	 * Setter for start time of one run
	 * 
	 * @param start time in nanoseconds
	 */
	public void setStart(final long start) {
		this.start = start;
		this.end = start;
	}
	
	/**
	 * Getter for end time of synchronization
	 *  
	 * @return done of last synchronization run in nanoseconds
	 */
	public long getEnd() {
		return end;
	}
	
	/**
	 * Setter for end of synchronization
	 * 
	 * @param end time in nanoseconds
	 */
	public void setEnd(final long end) {
		this.end = end;
	}
}
