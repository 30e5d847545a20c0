/*
 * Drives a running host over WebDAV to check that a spreadsheet of group and user rules, stored at
 * the path the settings name, limits access below /company_home/Sales. start writes the settings
 * and has carol, a member of the configured admin group, create the folders and documents. Each
 * test then uploads a workbook built by acls and compares HTTP status codes. The rules follow the
 * file as it is moved, deleted, restored and replaced, and search counts ignore them.
 */
package cz.solvozo.alfresco.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.solvozo.alfresco.repository.poi.AclExcelReaderTest;
import cz.solvozo.alfresco.repository.utils.AlfrescoUtils;

import java.nio.charset.StandardCharsets;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ACLs from the spreadsheet decide WebDAV access below the root path, and follow the file. */
public class ExcelAclTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HostFixture host;

	/**
	 * carol's GROUP_ACL_ADMINS matches excel-acl.admin.groups in the settings, which lets her
	 * build the tree in start whatever the spreadsheet holds.
	 */
	private static final String USERS = "admin=pw,GROUP_ALFRESCO_ADMINISTRATORS\nalice=pw,GROUP_SALES\nbob=pw,GROUP_HR\ncarol=pw,GROUP_ACL_ADMINS\n";

	/**
	 * autoReload and useDefault are the two switches the main test flips through changeSettings;
	 * the root path and the admin group stay fixed.
	 */
	private static String settings(String file, boolean autoReload, boolean useDefault) {
		return "ntlmAuthFilter.allow.Basic=true\nexcel-acl.use.default.permission.service=" + useDefault + "\nexcel-acl.file.auto.reload=" + autoReload
				+ "\nexcel-acl.root.nodes=/company_home/Sales\nexcel-acl.admin.groups=GROUP_ACL_ADMINS\nexcel-acl.read.permissions=Read\nexcel-acl.file=" + file + "\n";
	}

	/**
	 * The assertions show what the rows grant. With aliceFull, SALES can write Sales/Team and only
	 * read Sales/Reports; without it, Team is closed to alice. The HR row on Sales keeps bob out
	 * of Sales/Reports even though his own user row names it.
	 */
	private static byte[] acls(boolean xlsx, boolean aliceFull) throws Exception {
		Workbook workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
		AclExcelReaderTest.sheet(workbook, "Groups", aliceFull ? new String[] { "SALES", "f", "Sales/Team", "r", "Sales/Reports" } : new String[] { "SALES", "r", "Sales/Reports" },
				new String[] { "HR", "d", "Sales" });
		AclExcelReaderTest.sheet(workbook, "Users", new String[] { "bob", "r", "Sales/Reports" });
		return AclExcelReaderTest.bytes(workbook);
	}

	private int get(String user, String path) throws Exception {
		return host.send("GET", "/webdav" + path, user, "pw").getStatus();
	}

	private int put(String user, String path) throws Exception {
		return host.put("/webdav" + path, user, "pw", "text".getBytes(StandardCharsets.UTF_8)).getStatus();
	}

	private void start(String file, boolean autoReload, boolean useDefault) throws Exception {
		host = new HostFixture(tmp.getRoot(), USERS, settings(file, autoReload, useDefault), "");
		for (String folder : new String[] { "/Sales", "/Sales/Team", "/Sales/Reports", "/Sales/Other", "/Public", "/acl", "/moved" }) {
			assertEquals(201, host.send("MKCOL", "/webdav" + folder, "carol", "pw").getStatus());
		}
		for (String doc : new String[] { "/Sales/Team/t.txt", "/Sales/Reports/r.txt", "/Sales/Other/o.txt", "/Public/p.txt" }) {
			assertEquals(201, put("carol", doc));
		}
	}

	@Test
	public void aclsFromTheSpreadsheetFollowTheFile() throws Exception {
		start("/company_home/acl/acls.xlsx", true, false);
		try {
			// Before any spreadsheet exists, alice is refused below the root path.
			assertEquals(403, get("alice", "/Sales/Team/t.txt"));
			assertEquals(201, host.put("/webdav/acl/acls.xlsx", "admin", "pw", acls(true, true)).getStatus());

			assertEquals(200, get("alice", "/Sales/Team/t.txt"));
			assertEquals(201, put("alice", "/Sales/Team/t.txt"));
			assertEquals(200, get("alice", "/Sales/Reports/r.txt"));
			assertEquals(403, put("alice", "/Sales/Reports/r.txt"));
			assertEquals(403, get("alice", "/Sales/Other/o.txt"));
			// She can read the Sales folder although no row names it, and /Public lies outside the
			// root path.
			assertEquals(200, get("alice", "/Sales"));
			assertEquals(200, get("alice", "/Public/p.txt"));
			assertEquals(403, get("bob", "/Sales/Reports/r.txt"));
			assertEquals(201, put("carol", "/Sales/Other/o.txt"));

			// Moving the file away from its configured path drops its rules, and moving it back
			// restores them.
			assertEquals(201, host.request("MOVE", "/webdav/acl/acls.xlsx", "admin", "pw").header("Destination", "/alfresco/webdav/moved/acls.xlsx").send().getStatus());
			assertEquals(403, get("alice", "/Sales/Team/t.txt"));
			assertEquals(201, host.request("MOVE", "/webdav/moved/acls.xlsx", "admin", "pw").header("Destination", "/alfresco/webdav/acl/acls.xlsx").send().getStatus());
			assertEquals(200, get("alice", "/Sales/Team/t.txt"));

			// Deleting the file drops the rules too, and the host's restore endpoint brings the
			// node and the rules back.
			assertEquals(204, host.send("DELETE", "/webdav/acl/acls.xlsx", "admin", "pw").getStatus());
			assertEquals(403, get("alice", "/Sales/Team/t.txt"));
			assertEquals(200, host.send("POST", "/host/restore?path=/acl/acls.xlsx", "admin", "pw").getStatus());
			assertEquals(200, get("alice", "/Sales/Team/t.txt"));

			// With auto reload on, an overwrite that closes Team takes effect at once.
			host.put("/webdav/acl/acls.xlsx", "admin", "pw", acls(true, false));
			assertEquals(403, get("alice", "/Sales/Team/t.txt"));

			// With auto reload off, the next upload is not read, so Team stays closed.
			host.changeSettings(settings("/company_home/acl/acls.xlsx", false, false));
			host.put("/webdav/acl/acls.xlsx", "admin", "pw", acls(true, true));
			assertEquals(403, get("alice", "/Sales/Team/t.txt"));
			// The default permission service bypasses the spreadsheet and opens Sales/Other to
			// alice.
			host.changeSettings(settings("/company_home/acl/acls.xlsx", false, true));
			assertEquals(200, get("alice", "/Sales/Other/o.txt"));
			// A further settings change makes the current file, which grants Team, take effect.
			host.changeSettings(settings("/company_home/acl/acls.xlsx", false, false));
			assertEquals(200, get("alice", "/Sales/Team/t.txt"));
		} finally {
			host.close();
		}
	}

	private String script(String user, String script) throws Exception {
		ContentResponse response = host.request("POST", "/host/script", user, "pw").content(new StringContentProvider("application/x-www-form-urlencoded", script, StandardCharsets.UTF_8)).send();
		// A non-200 answer is returned as status plus body, so a failing assertion shows the
		// error.
		return response.getStatus() == 200 ? response.getContentAsString().trim() : response.getStatus() + " " + response.getContentAsString();
	}

	@Test
	public void searchCountsHitsBeforePermissionFiltering() throws Exception {
		start("/company_home/acl/acls.xlsx", true, false);
		try {
			host.put("/webdav/acl/acls.xlsx", "admin", "pw", acls(true, true));
			// Five documents: the four made in start plus acls.xlsx, counted although alice may
			// not read them all.
			assertEquals("5", script("alice", "search.luceneQueryCount('TYPE:\"cm:content\"')[0]"));
			// Six nodes below Sales: the three subfolders and one document in each.
			assertEquals("6", script("alice", "search.luceneQueryCount('workspace://SpacesStore', 'PATH:\"/app:company_home/cm:Sales//*\"')[0]"));
			assertEquals("0", script("alice", "search.luceneQueryCount('').length"));
			// A failing query puts "Failed to execute search" and the query into the answer
			// instead of a count.
			assertTrue(script("alice", "search.luceneQueryCount('TEXT:nonsense')").contains("Failed to execute search: TEXT:nonsense"));
			// Deleting p.txt moves it to the archive store: 4 documents remain in workspace and 1
			// is counted in archive.
			assertEquals(204, host.send("DELETE", "/webdav/Public/p.txt", "carol", "pw").getStatus());
			assertEquals("4", script("alice", "search.luceneQueryCount('workspace://SpacesStore', 'TYPE:\"cm:content\"')[0]"));
			assertEquals("1", script("alice", "search.luceneQueryCount('archive://SpacesStore', 'TYPE:\"cm:content\"')[0]"));

			// Run as system. The result of 3 shows that getCountOfSubnodes counts content at any
			// depth, because Sales holds only folders directly.
			final AlfrescoUtils utils = host.context.getBean("solvozo.alfrescoUtils", AlfrescoUtils.class);
			assertEquals(Long.valueOf(3), AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Long>() {
				public Long doWork() {
					return utils.getCountOfSubnodes(utils.getNodeByPath("/company_home/Sales"), ContentModel.TYPE_CONTENT);
				}
			}));
		} finally {
			host.close();
		}
	}

	/**
	 * The same rules written as an .xls workbook through HSSF give the same results.
	 */
	@Test
	public void readsAnXlsFileTheSameWay() throws Exception {
		start("/company_home/acl/acls.xls", true, false);
		try {
			assertEquals(201, host.put("/webdav/acl/acls.xls", "admin", "pw", acls(false, true)).getStatus());
			assertEquals(201, put("alice", "/Sales/Team/t.txt"));
			assertEquals(403, put("alice", "/Sales/Reports/r.txt"));
			assertEquals(403, get("bob", "/Sales/Reports/r.txt"));
		} finally {
			host.close();
		}
	}
}
