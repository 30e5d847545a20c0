/*
 * Keeps node lock states in Alfresco's in-memory lock store, replacing set with a version that
 * checks the existing lock before writing. set takes the previous state from the transaction map
 * when it has one, otherwise from the store, and refuses unforced changes while that lock is
 * active. It writes with compare-and-replace, so a concurrent change ends in
 * ConcurrencyFailureException. An injected Configuration gets this store as a listener, and
 * properties are reprocessed on each change event.
 */
package cz.solvozo.alfresco.services;

import cz.solvozo.alfresco.utils.configurator.Configuration;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedEvent;
import cz.solvozo.alfresco.utils.configurator.ConfigurationChangedListener;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.alfresco.repo.lock.LockUtils;
import org.alfresco.repo.lock.mem.LockState;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.lock.LockStatus;
import org.alfresco.service.cmr.lock.UnableToAquireLockException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.ConcurrencyFailureException;

/**
 * Extended version of {@see org.alfresco.repo.lock.mem.LockStoreImpl}
 * 
 * This does not override overwriteLock.
 */
public class LockStoreImpl extends org.alfresco.repo.lock.mem.LockStoreImpl implements ConfigurationChangedListener {
	private static final Logger log = LoggerFactory.getLogger(LockStoreImpl.class);

	/**
	 * Stays null when no configuration is injected; in that case no listener is registered.
	 */
	private Configuration configuration;
	
	/**
	 * Constructor
	 */
	public LockStoreImpl() {
		super();
	}

	/**
	 * Configuration setter for module configuration handling support
	 * 
	 * @param configuration instance of current configuration file
	 */
	public void setConfiguration(final Configuration configuration) {
		this.configuration = configuration;

		if (this.configuration != null) {
			this.configuration.addListener(this);

			this.processConfiguration(this.configuration.getProperties());
		}
	}
	
	@Override
	public void set (NodeRef nodeRef, LockState lockState, boolean force)
	{
		if (log.isDebugEnabled())
		{
			log.debug(
					"setting lock state (nodeRef={}, state={}, force={})",
					nodeRef, lockState, force);
		}

		// May be null; when present, a state written earlier in this transaction becomes the
		// expected old value.
		Map<NodeRef, LockState> txMap = getTxMap();
		
		// The existing lock
		LockState previousLockState = null;
		if (txMap != null)
		{
			if (txMap.containsKey(nodeRef))
			{
				previousLockState = txMap.get(nodeRef);
			} else
			{
				previousLockState = get(nodeRef);
			}
		} else
		{
			previousLockState = get(nodeRef);
		}
		boolean updated = false;
		if (previousLockState != null)
		{
			String userName = AuthenticationUtil.getFullyAuthenticatedUser();
			String owner = previousLockState.getOwner();
			Date expires = previousLockState.getExpires();
			// Is there a currently active lock?
			if (!force && LockUtils.lockStatus(userName, owner, expires) == LockStatus.LOCKED)
			{
				// Unless forced, a lock that LockUtils reports LOCKED for the current user, given
				// the old owner and expiry, blocks the change.
				throw new UnableToAquireLockException(nodeRef);
			}
			
			// Succeeds only while the shared map still holds exactly previousLockState, so a
			// change made since the read leaves updated false.
			updated = map.replace(nodeRef, previousLockState, lockState);
		} else
		{
			// With no previous state, insert only if still absent, so a concurrently added lock
			// leaves updated false.
			if (map.putIfAbsent(nodeRef, lockState) == null)
			{
				updated = true;
			}
		}
		if (!updated)
		{
			String msg = String.format("Attempt to update lock state failed, old=%s, new=%s, noderef=%s",
					previousLockState, lockState, nodeRef);
			throw new ConcurrencyFailureException(msg);
		}
		if (txMap != null)
		{
			// Written to the transaction map only after the shared write succeeded, keeping both
			// views in step.
			txMap.put(nodeRef, lockState);
		}

		log.debug(
				"lock state set (nodeRef={}, state={}, force={}, updated={})",
				nodeRef, lockState, force, updated);
	}
	
	@Override
	public void handleConfigurationChange(final ConfigurationChangedEvent e) {
		// re-loads the configuration
		this.processConfiguration(e.getProperties());
	}

	/**
	 * Load the subsystem configuration.
	 * 
	 * @param properties
	 *            Properties read from the configuration file
	 */
	private void processConfiguration(final Properties properties) {
		//NOP
	}
}
