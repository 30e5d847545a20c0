/*
 * Starts a host with version thinning on for /company_home/Docs. It writes five versions of one
 * file inside that path and one outside, then lists both through the host's versions endpoint.
 */
package cz.solvozo.alfresco.host;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionThinningTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void thinsVersionsOfDocumentsBelowThePaths() throws Exception {
		try (HostFixture host = new HostFixture(tmp.getRoot(), "admin=pw,GROUP_ALFRESCO_ADMINISTRATORS\n", "ntlmAuthFilter.allow.Basic=true\nremove-versions.active=true\n"
				+ "remove-versions.min.releases=2\nremove-versions.interval=3600000\nremove-versions.paths=/company_home/Docs\n", "")) {
			host.send("MKCOL", "/webdav/Docs", "admin", "pw");
			host.send("MKCOL", "/webdav/Other", "admin", "pw");
			// Five PUTs of each file produce versions 1.0 to 1.4.
			for (int i = 0; i < 5; i++) {
				host.put("/webdav/Docs/a.txt", "admin", "pw", ("v" + i).getBytes(StandardCharsets.UTF_8));
				host.put("/webdav/Other/b.txt", "admin", "pw", ("v" + i).getBytes(StandardCharsets.UTF_8));
			}
			// Inside the path only 1.4, 1.3 and 1.2 remain; the file in Other keeps all five.
			assertEquals("1.4\n1.3\n1.2\n", host.send("GET", "/host/versions?path=/Docs/a.txt", "admin", "pw").getContentAsString());
			assertEquals("1.4\n1.3\n1.2\n1.1\n1.0\n", host.send("GET", "/host/versions?path=/Other/b.txt", "admin", "pw").getContentAsString());
		}
	}
}
