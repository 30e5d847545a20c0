package cz.solvozo.alfresco.repository.acls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.acegisecurity.Authentication;

import cz.solvozo.alfresco.repository.acls.PathRelator.PathRelation;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.PermissionReference;
import org.alfresco.repo.security.permissions.impl.PermissionServiceImpl;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.util.PathUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits the repository below the configured root paths between groups by using path based permissions.
 * If the user has no permissions to a folder below a root path, the user can't see or access it.
 * Admin groups and paths outside the root paths are handled by the default permission service.
 */
public class ExcelPermissionServiceImpl extends PermissionServiceImpl {

	private static Logger log = LoggerFactory.getLogger(ExcelPermissionServiceImpl.class);

	/**
	 * Setters are synchronized and replace whole values; hasPermission reads these volatile fields
	 * without locking.
	 */
	private volatile boolean useDefaultPermissionService;
	private volatile List<GroupPathPermission> disabledAcls;
	private volatile List<GroupPathPermission> readOnlyAcls;
	private volatile List<GroupPathPermission> fullAccessAcls;
	private volatile Set<String> readPermissions;
	private volatile Set<String> adminGroups;
	private volatile Set<String> rootPaths;

	/**
	 * Shared fallback for sets that were never configured; it is never modified.
	 */
	private Set<String> emptyStringSet = new HashSet<String>();

	public synchronized void setDefaultPermissionService(boolean useDefaultPermissionService) {
		this.useDefaultPermissionService = useDefaultPermissionService;
	}

	/**
	 * Order within each list is kept, and getPermissionTriple returns the first match, so earlier
	 * entries win.
	 */
	public synchronized void setAcls(List<GroupPathPermission> acls) {
		assert (acls != null) : "acls must not be null";
		this.disabledAcls = filterAcls(acls, PermissionType.DISABLED);
		this.readOnlyAcls = filterAcls(acls, PermissionType.READ);
		this.fullAccessAcls = filterAcls(acls, PermissionType.FULL);
	}

	public synchronized void setReadPermissions(Set<String> readPermissions) {
		assert (readPermissions != null) : "read permissions must not be null";
		this.readPermissions = readPermissions;
	}

	public synchronized void setAdminGroups(Set<String> adminGroups) {
		assert (adminGroups != null) : "admin groups must not be null";
		this.adminGroups = adminGroups;
	}

	public synchronized void setRootPaths(Set<String> rootPaths) {
		this.rootPaths = rootPaths;
	}

	@Override
	public AccessStatus hasPermission(NodeRef passedNodeRef, PermissionReference permIn) {
		// This flag bypasses every path rule below.
		if (useDefaultPermissionService) {
			return superHasPermission(passedNodeRef, permIn);
		}

		String permName = (permIn != null) ? permIn.getName() : "n/a";

		// A null or nonexistent node falls to the else branch and is ALLOWED.
		if (passedNodeRef != null && nodeService.exists(passedNodeRef)) {
			// if the permission is null, it can never be granted
			if (permIn == null) {
				// DENIED - no permission
				if (log.isTraceEnabled()) {
					log.trace("permission null DENIED for node '{}'", passedNodeRef);
				}
				return AccessStatus.DENIED;
			}

			String protocol = passedNodeRef.getStoreRef().getProtocol();
			// AVM stores are never subject to the path rules.
			if (protocol.equals("avm")) {
				return superHasPermission(passedNodeRef, permIn);
			}

			String user = AuthenticationUtil.getRunAsUser();
			// get the authorisations for the current context
			if (user == null) {
				// DENIED - no permission
				if (log.isTraceEnabled()) {
					log.trace("permission {} DENIED for node '{}' for null user", permName, passedNodeRef);
				}
				return AccessStatus.DENIED;
			} else if (AuthenticationUtil.isRunAsUserTheSystemUser()) {
				if (log.isTraceEnabled()) {
					log.trace("permission {} ALLOWED for node '{}' for system user", permName, passedNodeRef);
				}
				// ALLOW the system user
				return AccessStatus.ALLOWED;
			} else {
				Authentication auth = AuthenticationUtil.getRunAsAuthentication();
				Set<String> authorizations = getCoreAuthorisations(auth);
				// Members of any admin group skip the path rules and use the default service.
				if (!isInAdminGroup(authorizations)) {
					// get path of passedNodeRef
					Path path = nodeService.getPath(passedNodeRef);
					String readablePath = PathUtil.getDisplayPath(path, true);
					if (log.isTraceEnabled()) {
						log.trace("hasPermission({}, {}, {}, {})", new Object[]{readablePath, permIn.getName(), user, authorizations});
					}
					// Nodes outside every root path fall through to the default service.
					if (isInRootPath(readablePath)) {
						// A permission name not listed in readPermissions is treated as a write.
						boolean isReadPermission = getReadPermissions().contains(permIn.getName());
						return hasPermission(readablePath, isReadPermission, authorizations);
					}
				} else {
					if (log.isTraceEnabled()) {
						log.trace("user {} is in admin group", user);
					}
				}
			}
			return superHasPermission(passedNodeRef, permIn);
		} else {
			if (log.isTraceEnabled()) {
				log.trace("permission {} ALLOWED for null node", permName);
			}
			// ALLOW if the node is null
			return AccessStatus.ALLOWED;
		}
	}

	/**
	 * Checks only ACLs of groups the user belongs to. IDENTICAL or SUB_PATH returns the ACL
	 * itself. Any other non-DIFFERENT relation returns a READ copy for reads; for writes the loop
	 * goes on.
	 */
	private GroupPathPermission getPermissionTriple(List<GroupPathPermission> acls, String path, Set<String> groups, boolean isReadPermission) {
		for (GroupPathPermission acl : acls) {
			if (!groups.contains(acl.getGroup())) {
				continue;
			}

			PathRelation relation = PathRelator.relate(path, acl.getPath());
			if (relation == PathRelation.DIFFERENT) {
				continue;
			} else if (relation == PathRelation.IDENTICAL || relation == PathRelation.SUB_PATH) {
				return acl;
			} else if (isReadPermission) {
				return new GroupPathPermission(acl.getGroup(), acl.getPath(), PermissionType.READ);
			}
		}
		return null;
	}

	private AccessStatus hasPermission(String path, boolean isReadPermission, Set<String> groups) {
		// Default is DENIED: inside a root path, a user with no matching ACL sees nothing.
		AccessStatus result = AccessStatus.DENIED;
		try {
			// test whether the path is disabled by any of the user's groups
			GroupPathPermission gpp = getPermissionTriple(disabledAcls, path, groups, false);
			if (gpp != null) {
				// permission is disabled
				return result;
			}
			// test whether is path full accessible (no mather read or write permissions is tested)
			gpp = getPermissionTriple(fullAccessAcls, path, groups, isReadPermission);
			if (gpp != null && isReadPermission) {
				// always allow reads if allowed in the full ACLs
				result = AccessStatus.ALLOWED;
				return result;
			}
			// test whether the path is read only
			GroupPathPermission gppRead = getPermissionTriple(readOnlyAcls, path, groups, isReadPermission);
			// Reads with a full-access match already returned above, so a non-null gpp here means
			// a write request.
			if (gppRead != null && gpp != null) {
				// read only override the full access
				PathRelation pr = PathRelator.relate(gppRead.getPath(), gpp.getPath());
				if (pr == PathRelation.IDENTICAL || pr == PathRelation.SUB_PATH) {
					// never grant write to a read only path!
					if (!isReadPermission) {
						return result;
					}
				}
				// Path is full accessible package, but some components are read only. Return true for all permissions
				result = AccessStatus.ALLOWED;
			} else if (gppRead == null && gpp != null) {
				// path is full accessible
				result = AccessStatus.ALLOWED;
			} else if (gppRead != null && gpp == null && isReadPermission) {
				// path is read only, allow reads
				result = AccessStatus.ALLOWED;
			}
			return result;

		} finally {
			// Logs the final result for every return, because result is set before each allowing
			// return.
			if (log.isTraceEnabled()) {
				log.trace("hasPermission: {}, {}, {}, {}", new Object[]{AuthenticationUtil.getRunAsUser(), path, groups, result});
			}
		}
	}

	private AccessStatus superHasPermission(NodeRef nodeRef, PermissionReference permIn) {
		if (log.isTraceEnabled()) {
			log.trace("hasPermission({}, {})", nodeRef, (permIn != null) ? permIn.getName() : null);
		}

		AccessStatus result = super.hasPermission(nodeRef, permIn);
		log.trace("hasPermission: {}", result);
		return result;
	}

	private static List<GroupPathPermission> filterAcls(List<GroupPathPermission> acls, PermissionType permission) {
		List<GroupPathPermission> result = new ArrayList<GroupPathPermission>();
		for (GroupPathPermission acl : acls) {
			if (acl.getPermission() == permission) {
				result.add(acl);
			}
		}
		return result;
	}

	private Set<String> getReadPermissions() {
		return readPermissions != null ? readPermissions : emptyStringSet;
	}

	private boolean isInAdminGroup(Set<String> groups) {
		for (String adminGroup : getAdminGroups()) {
			if (groups.contains(adminGroup)) {
				return true;
			}
		}
		return false;
	}

	private Set<String> getAdminGroups() {
		return adminGroups != null ? adminGroups : emptyStringSet;
	}

	private boolean isInRootPath(String path) {
		// The appended "/" assumes root paths end in "/". Root "/a/b/" matches "/a/b" and "/a/b/c"
		// but not "/a/bc".
		path += "/";
		for (String rootPath : getRootPaths()) {
			if (path.startsWith(rootPath)) {
				return true;
			}
		}
		return false;
	}

	private Set<String> getRootPaths() {
		return rootPaths != null ? rootPaths : emptyStringSet;
	}
}
