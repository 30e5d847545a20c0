/*
 * Runs a user and group synchronization through Alfresco's UserRegistrySynchronizer and records
 * its progress in a SubSystemSyncStatus that callers read through getStatus. synchronize marks the
 * status IN_PROCESS with a start time, delegates the work, then records the end and logs the
 * duration; it sets DONE whether the run succeeds or fails.
 */
package cz.solvozo.alfresco.synchronization.subsystem.impl;

import cz.solvozo.alfresco.synchronization.subsystem.SubSystemSyncState;
import cz.solvozo.alfresco.synchronization.subsystem.SubSystemSyncStatus;
import cz.solvozo.alfresco.synchronization.subsystem.SubSystemSynchronizer;

import org.alfresco.repo.security.sync.UserRegistrySynchronizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Synchronizer that uses existing implementation in Alfresco
 *
 */
public class SubSystemSynchronizerImpl implements SubSystemSynchronizer {
	private static final Logger log = LoggerFactory.getLogger(SubSystemSynchronizerImpl.class);

	/**
	 * Created once in the constructor and returned by reference, so readers see each state change
	 * as it happens.
	 */
	SubSystemSyncStatus status;
	
	UserRegistrySynchronizer userRegistrySynchronizer;

	/**
	 * Constructor
	 * 
	 * @param userRegistrySynchronizer UserRegistrySynchronizer instance
	 */
	public SubSystemSynchronizerImpl(final UserRegistrySynchronizer userRegistrySynchronizer) {
		super();

		log.debug("creating instance of subsystem synchronizer");
		
		assert userRegistrySynchronizer != null : "userRegistrySynchronizer must be specified";
		
		this.userRegistrySynchronizer = userRegistrySynchronizer; 

		this.status = new SubSystemSyncStatus(); 
	}
	
	@Override
	public SubSystemSyncStatus getStatus() {
		return this.status;
	}
	
	@Override
	public void synchronize(final boolean fullSync) {
		this.status.setState(SubSystemSyncState.IN_PROCESS);
		// setStart also sets end to the same value, so until setEnd runs getDuration measures time
		// elapsed since start.
		this.status.setStart(System.nanoTime());

		log.info("running subsystem synchronization (fullSync={})", fullSync);
		
		try {
			this.userRegistrySynchronizer.synchronize(fullSync, true, true);

			this.status.setEnd(System.nanoTime());
			
			// Nanoseconds to seconds, e.g. 2,500,000,000 ns gives 2.5 and is formatted as
			// "2.5000".
			final float duration = this.status.getDuration() / 1000000000f; // divide as it is in nanoseconds by 10^9
			final String time = String.format("%.4f", duration);

			log.info("subsystem synchronization done in (fullSync={}, time={})", fullSync, time);
		} catch (Throwable t) {
			log.error("cannot perform subsystem synchronization", t);
			// On failure setEnd is skipped, so start still equals end and getDuration keeps
			// counting from start.
			return;
		} finally {
			// Runs after the return in the catch as well, so the state never stays IN_PROCESS.
			this.status.setState(SubSystemSyncState.DONE);
		}
	}

}
