/*
 * Checks that the Excel-rule permission service decides access below its configured root paths
 * from group path rules, and leaves other paths to the default answer. Folders are built through a
 * Repository and a FileFolderService that share one NodeService with the service under test, so
 * every folder they create is the one the service inspects. Assertions switch the authenticated
 * user through AuthenticationUtil, and the @After hook clears that context so a user set here
 * cannot carry into another test.
 */
package cz.solvozo.alfresco.repository.acls;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.PermissionReference;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelPermissionServiceImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by the repository, the folder service and the service under test, so all three see
	 * the same nodes.
	 */
	private final NodeService nodeService = new NodeService();
	private final Repository repository = new Repository(nodeService);
	private final FileFolderService fileFolderService = new FileFolderService(nodeService);

	/**
	 * Walks from company home one segment at a time, reusing a child found by name and creating a
	 * folder otherwise; node("Sales/Team/x") creates Sales, Team and x on first use, and a later
	 * node("Sales/Team") finds the existing two.
	 */
	private NodeRef node(String path) {
		NodeRef node = repository.getCompanyHome();
		for (String name : path.split("/")) {
			NodeRef child = nodeService.getChildByName(node, name);
			node = child != null ? child : fileFolderService.create(node, name, ContentModel.TYPE_FOLDER).getNodeRef();
		}
		return node;
	}

	@After
	public void clear() {
		AuthenticationUtil.clearCurrentSecurityContext();
	}

	@Test
	public void pathRulesDecideBelowTheRootPaths() throws Exception {
		File users = tmp.newFile("users.properties");
		// alice is in GROUP_A, adm is in the admin group and nobody has no group, which the
		// per-user assertions below rely on.
		Files.write(users.toPath(), "alice=pw,GROUP_A\nadm=pw,GROUP_ADMINS\nnobody=pw\n".getBytes(StandardCharsets.UTF_8));
		ExcelPermissionServiceImpl service = new ExcelPermissionServiceImpl();
		service.setNodeService(nodeService);
		service.setAuthorityService(new AuthorityService(users));
		// Rule paths such as "Sales/Team" are written relative to company home, while the root
		// path is absolute.
		service.setRootPaths(Collections.singleton("/company_home/Sales/"));
		service.setAdminGroups(Collections.singleton("GROUP_ADMINS"));
		service.setReadPermissions(new HashSet<String>(Arrays.asList("Read")));
		// The assertions show that the deepest rule on a node's path decides: DISABLED under FULL
		// denies, READ under FULL blocks writing, and FULL under READ allows writing.
		service.setAcls(Arrays.asList(
				new GroupPathPermission("GROUP_A", "Sales/Team", PermissionType.FULL),
				new GroupPathPermission("GROUP_A", "Sales/Team/Secret", PermissionType.DISABLED),
				new GroupPathPermission("GROUP_A", "Sales/Team/Ro", PermissionType.READ),
				new GroupPathPermission("GROUP_A", "Sales/Docs", PermissionType.READ),
				new GroupPathPermission("GROUP_A", "Sales/Docs/Edit", PermissionType.FULL)));

		AuthenticationUtil.setFullyAuthenticatedUser("alice");
		// x has no rule of its own and takes FULL from Sales/Team.
		assertEquals(AccessStatus.ALLOWED, service.hasPermission(node("Sales/Team/x"), "Write"));
		// disabled wins over full
		assertEquals(AccessStatus.DENIED, service.hasPermission(node("Sales/Team/Secret/x"), "Read"));
		// read only below full
		assertEquals(AccessStatus.DENIED, service.hasPermission(node("Sales/Team/Ro/x"), "Write"));
		assertEquals(AccessStatus.ALLOWED, service.hasPermission(node("Sales/Team/Ro/x"), "Read"));
		// A rule also covers the folder it names, not only what lies below it.
		assertEquals(AccessStatus.ALLOWED, service.hasPermission(node("Sales/Team"), "Write"));
		// full inside read only
		assertEquals(AccessStatus.ALLOWED, service.hasPermission(node("Sales/Docs/Edit/x"), "Write"));
		assertEquals(AccessStatus.DENIED, service.hasPermission(node("Sales/Docs/x"), "Write"));
		// read above a granted path, nothing elsewhere
		assertEquals(AccessStatus.ALLOWED, service.hasPermission(node("Sales"), "Read"));
		assertEquals(AccessStatus.DENIED, service.hasPermission(node("Sales"), "Write"));
		// Other is neither above nor below any rule, so it is denied.
		assertEquals(AccessStatus.DENIED, service.hasPermission(node("Sales/Other"), "Read"));
		// outside the root paths the default service answers
		assertEquals(AccessStatus.ALLOWED, service.hasPermission(node("Public/x"), "Write"));
		// A null permission reference is denied even where FULL applies.
		assertEquals(AccessStatus.DENIED, service.hasPermission(node("Sales/Team"), (PermissionReference) null));

		AuthenticationUtil.setFullyAuthenticatedUser("nobody");
		// With no group, no rule applies to this user.
		assertEquals(AccessStatus.DENIED, service.hasPermission(node("Sales/Team/x"), "Read"));
		AuthenticationUtil.setFullyAuthenticatedUser("adm");
		// Members of an admin group pass even below a DISABLED rule.
		assertEquals(AccessStatus.ALLOWED, service.hasPermission(node("Sales/Team/Secret/x"), "Write"));
		AuthenticationUtil.clearCurrentSecurityContext();
		// With no authenticated user, access is denied.
		assertEquals(AccessStatus.DENIED, service.hasPermission(node("Sales/Team/x"), "Read"));
		// Running as the system user passes even below a DISABLED rule.
		assertEquals(AccessStatus.ALLOWED, AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<AccessStatus>() {
			public AccessStatus doWork() {
				return service.hasPermission(node("Sales/Team/Secret/x"), "Write");
			}
		}));
	}
}
