/*
 * Feeds an ExcelPermissionServiceImpl with access rules read from an Excel workbook stored in the
 * repository, together with root paths, admin groups and read permissions taken from
 * configuration. Each properties pass resolves the workbook's node from the configured path and
 * pushes the ACLs and settings to the permission service, so setPermissionService must be called
 * before init. The auto-reload setting decides whether the bound behaviours are enabled; when they
 * are, content updates and moves, deletes and restores of content and folders make the policy
 * re-resolve the path, track the workbook in excelAclNodeRef and reload the ACLs. The event-driven
 * changes to excelAclNodeRef happen under excelAclSyncObj.
 */
package cz.solvozo.alfresco.repository.behaviours;

import cz.solvozo.alfresco.repository.acls.ExcelPermissionServiceImpl;
import cz.solvozo.alfresco.repository.acls.GroupPathPermission;
import cz.solvozo.alfresco.repository.poi.AclExcelReader;
import cz.solvozo.alfresco.repository.utils.AlfrescoUtils;
import cz.solvozo.alfresco.utils.configurator.Configuration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.content.ContentServicePolicies;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelAclNodesPolicy extends AbstractPolicy implements ContentServicePolicies.OnContentUpdatePolicy,
		NodeServicePolicies.OnMoveNodePolicy, NodeServicePolicies.OnDeleteNodePolicy,
		NodeServicePolicies.OnRestoreNodePolicy {
	private static final Logger log = LoggerFactory.getLogger(ExcelAclNodesPolicy.class);

	private static final String EXCEL_ACL_USE_DEFAULT_PERMISSION_SERVICE_PROP = "excel-acl.use.default.permission.service";
	private static final String EXCEL_ACL_FILE_AUTO_RELOAD_PROP = "excel-acl.file.auto.reload";
	private static final String EXCEL_ACL_ROOT_NODES_PROP = "excel-acl.root.nodes";
	private static final String EXCEL_ACL_ADMIN_GROUPS_PROP = "excel-acl.admin.groups";
	private static final String EXCEL_ACL_READ_PERMISSIONS_PROP = "excel-acl.read.permissions";
	private static final String EXCEL_ACL_FILE_PROP = "excel-acl.file";

	private boolean useDefaultPermissionService;

	private Set<String> rootPaths;
	private Set<String> adminGroups;
	private Set<String> readPermissions;

	private String excelAclPath;
	// null indicates disabled Excel ACLs
	private NodeRef excelAclNodeRef;
	private ExcelPermissionServiceImpl permissionService;
	/**
	 * Lock for the four detect methods, which read and replace excelAclNodeRef and reload the
	 * ACLs.
	 */
	private final Object excelAclSyncObj = new Object();
	/**
	 * Passed to the permission service whenever no workbook node is known.
	 */
	private final List<GroupPathPermission> emptyAcls = new ArrayList<GroupPathPermission>();

	public ExcelAclNodesPolicy(Configuration configuration, PolicyComponent policyComponent, AlfrescoUtils alfrescoUtils) {
		super(configuration, policyComponent, alfrescoUtils);
	}

	@Override
	protected void processProperties(Properties properties) {
		// Defaults: default permission service on, auto-reload off (behaviours stay disabled),
		// root path /company_home, no workbook, no admin groups and no read permissions.
		useDefaultPermissionService = Boolean.parseBoolean(properties.getProperty(EXCEL_ACL_USE_DEFAULT_PERMISSION_SERVICE_PROP, "true"));
		isActive = Boolean.parseBoolean(properties.getProperty(EXCEL_ACL_FILE_AUTO_RELOAD_PROP, "false"));
		String paths = properties.getProperty(EXCEL_ACL_ROOT_NODES_PROP, "/company_home");
		setRootPaths(paths);
		excelAclPath = properties.getProperty(EXCEL_ACL_FILE_PROP, null);
		try {
			// If the lookup throws, the error is logged and excelAclNodeRef keeps the value it had
			// before this pass.
			excelAclNodeRef = alfrescoUtils.getNodeByPathBySystem(excelAclPath);
		} catch (Exception e) {
			log.error("cannot get Excel ACLs path: {}", e.getMessage());
		}
		adminGroups = string2Set(properties.getProperty(EXCEL_ACL_ADMIN_GROUPS_PROP, null));
		readPermissions = string2Set(properties.getProperty(EXCEL_ACL_READ_PERMISSIONS_PROP, null));
		log.info("New properties:\n\tisActive:                  {}\n\trootPaths:                 {}\n\tadminGroups:               {}\n\treadPermissions:           {}\n\texcelAcl:                  {}\n\texcelAclNodeRef:           {}", new Object[] { isActive, rootPaths, adminGroups, readPermissions, excelAclPath, excelAclNodeRef });
		// Pushes everything to the permission service, so ACLs are reloaded on each configuration
		// pass whether or not auto-reload is on.
		setPermissionServiceProperties();
	}

	@Override
	protected void bindBehaviours() {
		// Handlers run at transaction commit. Content update is bound only for content nodes,
		// where the workbook itself changes; move, delete and restore are also bound for folders,
		// since moving or deleting a folder can take the workbook away from its configured path.
		Behaviour.NotificationFrequency frequency = Behaviour.NotificationFrequency.TRANSACTION_COMMIT;
		bindBehaviour(new JavaBehaviour(this, "onContentUpdate", frequency), "onContentUpdate", ContentModel.TYPE_CONTENT);
		bindBehaviour(new JavaBehaviour(this, "onMoveNode", frequency), "onMoveNode", ContentModel.TYPE_CONTENT);
		bindBehaviour(new JavaBehaviour(this, "onDeleteNode", frequency), "onDeleteNode", ContentModel.TYPE_CONTENT);
		bindBehaviour(new JavaBehaviour(this, "onRestoreNode", frequency), "onRestoreNode", ContentModel.TYPE_CONTENT);
		bindBehaviour(new JavaBehaviour(this, "onMoveNode", frequency), "onMoveNode", ContentModel.TYPE_FOLDER);
		bindBehaviour(new JavaBehaviour(this, "onDeleteNode", frequency), "onDeleteNode", ContentModel.TYPE_FOLDER);
		bindBehaviour(new JavaBehaviour(this, "onRestoreNode", frequency), "onRestoreNode", ContentModel.TYPE_FOLDER);
	}

	public void setPermissionService(ExcelPermissionServiceImpl permissionService) {
		this.permissionService = permissionService;
	}

	/**
	 * Apart from onContentUpdate, the handlers ignore which node changed and re-check the
	 * configured path instead.
	 */
	public void onRestoreNode(ChildAssociationRef childAssocRef) {
		detectExcelAclFileRestored();
	}

	public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
		detectExcelAclFileDeleted();
	}

	public void onMoveNode(ChildAssociationRef oldChildAssocRef, ChildAssociationRef newChildAssocRef) {
		detectExcelAclFileMoved();
	}

	public void onContentUpdate(NodeRef nodeRef, boolean newContent) {
		detectExcelAclFileUpdated(nodeRef);
	}

	private void setAcls() {
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			public Object doWork() throws Exception {
				String excelAclFileVersion = "n/a";
				InputStream is;
				try {
					log.debug("going to read ACLs from Excel file '{}'", excelAclPath);
					// With no workbook node the permission service gets the empty list, so no
					// rules from Excel remain in force.
					if (excelAclNodeRef == null) {
						log.warn("Excel ACL file is not specified in repository");
						permissionService.setAcls(emptyAcls);
						return null;
					}
					excelAclFileVersion = alfrescoUtils.getCurrentVersion(excelAclNodeRef);
					log.debug("Excel file version: {}", excelAclFileVersion);
					// The format is chosen by the configured path's suffix, ignoring case:
					// '/acl/rules.XLSX' is read as XLSX, '/acl/rules.xls' as the older format.
					boolean isXlsx = excelAclPath.toLowerCase().endsWith("xlsx");
					is = alfrescoUtils.getContentStream(excelAclNodeRef);
					List<GroupPathPermission> acls = AclExcelReader.readAclsFromStream(is, isXlsx);
					permissionService.setAcls(acls);
					log.info("ACLs from Excel file '{}' successfully read (version={})", excelAclPath, excelAclFileVersion);
				} catch (Exception e) {
					String msg = String.format("cannot read ACLs from excel file '%1$s' (ver. %2$s)", excelAclPath, excelAclFileVersion);
					log.error(msg, e);
				}
				return null;
			}
		});
	}

	private void setPermissionServiceProperties() {
		// Reached when processProperties runs before setPermissionService was called; then neither
		// ACLs nor settings are pushed.
		if (permissionService == null) {
			log.error("cannot set permission service properties - service no specified");
			return;
		}
		try {
			setAcls();
			permissionService.setDefaultPermissionService(useDefaultPermissionService);
			permissionService.setRootPaths(rootPaths);
			permissionService.setAdminGroups(adminGroups);
			permissionService.setReadPermissions(readPermissions);
		} catch (Exception e) {
			log.error("cannot set permmission service proeprties", e);
		}
	}

	private void detectExcelAclFileUpdated(NodeRef nodeRef) {
		synchronized (excelAclSyncObj) {
			// Fires for every updated content node, so existence is checked with system rights
			// before the path is compared; only a node whose readable path equals the configured
			// one is adopted, which also picks up a workbook newly created at that path.
			boolean exists = alfrescoUtils.nodeExistsBySystem(nodeRef);
			if (!exists) {
				return;
			}
			String path = alfrescoUtils.getReadablePath(nodeRef);
			if (path.equals(excelAclPath)) {
				excelAclNodeRef = nodeRef;
				log.debug("ACL excel file created or modified ('{}') -> reloading", excelAclPath);
				setAcls();
			}
		}
	}

	private void detectExcelAclFileMoved() {
		synchronized (excelAclSyncObj) {
			if (excelAclPath == null) {
				return;
			}
			NodeRef _excelAclNodeRef = alfrescoUtils.getNodeByPathBySystem(excelAclPath);
			// Only transitions matter: a workbook appearing at the path enables the rules, one
			// disappearing disables them; when both lookups are null or both non-null, nothing is
			// reloaded.
			if (excelAclNodeRef == null && _excelAclNodeRef != null) {
				// detect moved to
				log.info("ACL excel file moved into expected folder '{}' -> enabling", excelAclPath);
				excelAclNodeRef = _excelAclNodeRef;
				setAcls();
			} else if (excelAclNodeRef != null && _excelAclNodeRef == null) {
				// detect moved out of
				log.info("ACL excel file moved away from expected folder '{}' -> disabling", excelAclPath);
				excelAclNodeRef = null;
				setAcls();
			}
		}

	}

	private void detectExcelAclFileDeleted() {
		synchronized (excelAclSyncObj) {
			if (excelAclNodeRef == null) {
				return;
			}
			NodeRef _excelAclNodeRef = alfrescoUtils.getNodeByPathBySystem(excelAclPath);
			// A delete elsewhere leaves the path resolvable, so the known node is kept and nothing
			// is reloaded.
			if (_excelAclNodeRef != null) {
				return;
			}
			excelAclNodeRef = null;
			log.info("ACL excel file has been deleted ('{}') -> disabling", excelAclPath);
			setAcls();
		}
	}

	private void detectExcelAclFileRestored() {
		synchronized (excelAclSyncObj) {
			if (excelAclPath == null || excelAclNodeRef != null) {
				// not specified or already set
				return;
			}
			NodeRef _excelAclNodeRef = alfrescoUtils.getNodeByPathBySystem(excelAclPath);
			// If the path still resolves to nothing, the state stays unchanged.
			if (_excelAclNodeRef != null) {
				excelAclNodeRef = _excelAclNodeRef;
				log.info("ACL excel file has been restored ('{}') -> enabling", excelAclPath);
				setAcls();
			}
		}

	}

	/**
	 * Builds the root-path set from a '|'-separated list, each entry trimmed and given a leading
	 * and trailing slash: 'company_home|/sites/x/' gives {'/company_home/', '/sites/x/'}; null
	 * yields an empty set.
	 */
	private void setRootPaths(String paths) {
		rootPaths = new HashSet<String>();
		if (paths == null) {
			return;
		}
		String[] items = paths.split("\\|");
		for (String path : items) {
			if (path == null || "".equals(path)) {
				continue;
			}
			path = path.trim();
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			rootPaths.add(path);
		}
	}
	
	/**
	 * Splits on '|', trims and drops empty items, so ' A | |B' gives {'A', 'B'}; null gives an
	 * empty set.
	 */
	private Set<String> string2Set(String str) {
		Set<String> result = new HashSet<String>();
		if (str == null) {
			return result;
		}
		String[] items = str.split("\\|");
		for (String item : items) {
			item = item.trim();
			if (!"".equals(item)) {
				result.add(item);
			}
		}
		return result;
	}

}
