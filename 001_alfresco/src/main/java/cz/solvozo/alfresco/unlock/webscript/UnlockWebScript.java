/*
 * Unlocks the repository node named by the nodePath request parameter and reports the outcome as a
 * "result" code in the model map. executeImpl runs the work as the system user. unlockNode
 * resolves the path, checks that the node exists and what its lock state is, and cancels any
 * checkout. unlock then releases the lock according to its lifetime: a persistent lock is cleared
 * by removing the lockable aspect with the surrounding behaviours suspended, and an ephemeral lock
 * is overwritten in the lock store. The setter-injected collaborators must be set before any
 * request.
 */
package cz.solvozo.alfresco.unlock.webscript;

import cz.solvozo.alfresco.repository.utils.AlfrescoUtils;
import cz.solvozo.alfresco.services.LockStoreImpl;
import cz.solvozo.alfresco.utils.Commons;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.lock.LockServiceImpl;
import org.alfresco.repo.lock.mem.Lifetime;
import org.alfresco.repo.lock.mem.LockState;
import org.alfresco.repo.lock.mem.LockableAspectInterceptor;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.tenant.TenantService;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.lock.UnableToReleaseLockException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class UnlockWebScript extends DeclarativeWebScript {

	private static final Logger log = LoggerFactory.getLogger(UnlockWebScript.class);

	private static final String PARAMETER_NODE_PATH = "nodePath";

	private final ServiceRegistry serviceRegistry;
	private TenantService tenantService;
	private final NodeService nodeService;
	private final LockService lockService;

	private AlfrescoUtils alfrescoUtils;
	private LockableAspectInterceptor lockableAspectInterceptor;
	private BehaviourFilter behaviourFilter;
	private LockStoreImpl lockStore;

	/**
	 * Only the registry is required here. tenantService, alfrescoUtils, lockableAspectInterceptor,
	 * behaviourFilter and lockStore come through setters and stay null until they are set.
	 */
	public UnlockWebScript(final ServiceRegistry serviceRegistry) {
		super();

		assert serviceRegistry != null : "serviceRegistry must not be null.";
		this.serviceRegistry = serviceRegistry;
		this.nodeService = serviceRegistry.getNodeService();
		this.lockService = serviceRegistry.getLockService();

		log.debug("UnlockWebScript initialized");
	}

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}

	public void setAlfrescoUtils(AlfrescoUtils alfrescoUtils) {
		this.alfrescoUtils = alfrescoUtils;
	}

	public void setLockableAspectInterceptor(LockableAspectInterceptor lockableAspectInterceptor) {
		this.lockableAspectInterceptor = lockableAspectInterceptor;
	}

	public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
		this.behaviourFilter = behaviourFilter;
	}

	public void setLockStore(LockStoreImpl lockStore) {
		this.lockStore = lockStore;
	}

	protected Map<String, Object> executeImpl(final WebScriptRequest request, final Status status, final Cache cache) {

		final String nodePath = request.getParameter(PARAMETER_NODE_PATH);

		log.debug("performing Unlock node web script (path={}))", nodePath);

		// When the caller is already the system user, unlockNode is called directly. Otherwise
		// runAsSystem wraps the same call, so the lookup, checkout cancel and lock removal run
		// with system rights whatever the caller's own permissions are.
		if (AuthenticationUtil.isRunAsUserTheSystemUser()) {
			return unlockNode(nodePath);
		}

		return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Map<String, Object>>() {
			@Override
			public Map<String, Object> doWork() throws Exception {
				return unlockNode(nodePath);
			}
		});
	}

	private void unlock(NodeRef nodeRef, LockState lockState) throws UnableToReleaseLockException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, InstantiationException, NoSuchMethodException, SecurityException {
		// The ref is first passed through the tenant service, and the converted ref is what the
		// aspect, behaviour and lock-store calls below use.
		nodeRef = tenantService.getName(nodeRef);
		// A lock state without lock info leaves the node untouched, yet unlockNode still reports
		// "unlocked" for it.
		if (lockState.isLockInfo()){
			Lifetime lifetime = lockState.getLifetime();
			// A persistent lock is released by removing the lockable aspect. The ignore-set entry,
			// the versionable behaviour and the lockable interceptor are each changed before the
			// try and restored in its finally, so the thread is left as it was even if the removal
			// throws.
			if (lifetime == Lifetime.PERSISTENT)
			{
				// Add it to the ignore list for the current thread
				Commons.invokePrivateMethod(LockServiceImpl.class, "addToIgnoreSet", nodeRef);
				
				// Remove the versionable aspect's locking behaviour so the locking aspect can be removed
				behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_VERSIONABLE);
				
				// Remove the locking interceptor
				lockableAspectInterceptor.disableForThread();
				try
				{
					// remove the lockable aspect, if present
					if (nodeService.hasAspect(nodeRef, ContentModel.ASPECT_LOCKABLE))
					{
						nodeService.removeAspect(nodeRef, ContentModel.ASPECT_LOCKABLE);
					}
				}
				finally
				{
					// Put the behaviours back in place
					behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_VERSIONABLE);
					lockableAspectInterceptor.enableForThread();
					Commons.invokePrivateMethod(LockServiceImpl.class, "removeFromIgnoreSet", nodeRef);
				}
			}
			else if (lifetime == Lifetime.EPHEMERAL)
			{
				// Unlock the node
				lockStore.set(nodeRef, LockState.createUnlocked(nodeRef), true);
			}
			else
			{
				// Any other lifetime throws here. unlockNode catches the exception and reports
				// "error", with this message as the detail.
				throw new IllegalStateException("Unhandled Lifetime value: " + lifetime);
			}
		}
	}

	/**
	 * The result code is one of "nodeNotExists" (the path does not resolve or the node is gone),
	 * "noLockState", "notLocked", "unlocked" or "error". The map always gets "result", and it also
	 * gets "detail" on error.
	 */
	private Map<String, Object> unlockNode(String path) {

		Map<String, Object> map = new HashMap<String, Object>();
		String result = "n/a";

		try {

			boolean exist = false;
			// If getNodeByPath returns null, exist stays false, so an unknown path reports
			// "nodeNotExists" instead of failing.
			NodeRef nodeRef = alfrescoUtils.getNodeByPath(path);
			if (nodeRef != null) {
				exist = nodeService.exists(nodeRef);
			}
			if (exist) {

				LockState lockState = lockService.getLockState(nodeRef);
				if (lockState == null) {
					log.debug("cannot unlock node, node has no lockstate (nodeRef={})", nodeRef);
					result = "noLockState";
				} else {
					LockType lockType = lockState.getLockType();
					if (lockType == null) {
						log.debug("cannot unlock node, node is not locked (has no lockType) (nodeRef={})", nodeRef);
						result = "notLocked";
					} else {

						CheckOutCheckInService checkOutCheckInService = serviceRegistry.getCheckOutCheckInService();
						boolean checkedOut = checkOutCheckInService.isCheckedOut(nodeRef);
						// For a checked-out node, the checkout is cancelled through its working
						// copy before the lock itself is removed.
						if (checkedOut) {
							log.debug("node is checked out -> unchecking (nodeRef={})", nodeRef);
							checkOutCheckInService.cancelCheckout(checkOutCheckInService.getWorkingCopy(nodeRef));
							log.debug("node has been unchecked (nodeRef={})", nodeRef);
						}

						log.debug("unlocking node (nodeRef={}, lockType={}, lifeTime={}, owner={})", nodeRef, lockType,
								lockState.getLifetime(), lockState.getOwner());
						
						unlock(nodeRef,lockState);
						
						log.debug("node unlocked (nodeRef={})", nodeRef);
						result = "unlocked";
					}
				}
			} else {
				log.warn("node does not exist (path={})", path);
				result = "nodeNotExists";
			}
		} catch (Throwable t) {
			// Any Throwable becomes "error" with its message stored as "detail". This includes an
			// unset collaborator and any failure inside unlock.
			log.error(String.format("cannot unlock node '%1$s'", path), t);
			result = "error";
			map.put("detail", t.getMessage());
			// The finally block still runs before this return completes, so the returned map also
			// carries "result" set to "error".
			return map;
		} finally {
			map.put("result", result);
		}

		return map;
	}
}
