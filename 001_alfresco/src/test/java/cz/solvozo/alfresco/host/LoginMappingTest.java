/*
 * Checks that sign-in names are translated through a mapping file before the user is looked up.
 * start writes a file mapping jsmith to john.smith and any name ending in @CORP to the part before
 * it, then starts a host and creates one document. WebDAV LOCK shows who a login acts as: a second
 * lock by the same user succeeds, while another user gets 423.
 */
package cz.solvozo.alfresco.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.alfresco.service.cmr.security.NoSuchPersonException;
import org.alfresco.service.cmr.security.PersonService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Logins mapped through the mapping file, in MD4 and pass-through mode. */
public class LoginMappingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] TEXT = "text".getBytes(StandardCharsets.UTF_8);

	private String settings() {
		// Backslashes become forward slashes because a properties value reads a backslash as an
		// escape.
		return "ntlmAuthFilter.allow.Basic=true\nntlm-ldap-login.is.active=true\nntlm-ldap-login.mapping.file="
				+ new File(tmp.getRoot(), "mapping.txt").getAbsolutePath().replace('\\', '/') + "\n";
	}

	private HostFixture start(String users, String hostSettings) throws Exception {
		// The second line is a regular expression whose group becomes the user, so ann@CORP signs
		// in as ann.
		java.nio.file.Files.write(new File(tmp.getRoot(), "mapping.txt").toPath(), "jsmith john.smith\n(.*)@CORP $1\n".getBytes(StandardCharsets.UTF_8));
		HostFixture host = new HostFixture(tmp.getRoot(), users, settings(), hostSettings);
		host.send("MKCOL", "/webdav/Docs", "admin", "pw");
		host.put("/webdav/Docs/a.txt", "admin", "pw", TEXT);
		return host;
	}

	private static int lock(HostFixture host, String user, String password) throws Exception {
		return host.request("LOCK", "/webdav/Docs/a.txt", user, password).header("Timeout", "Second-600").send().getStatus();
	}

	@Test
	public void md4ModeSignsMappedUsersIn() throws Exception {
		try (HostFixture host = start("admin=pw,GROUP_ALFRESCO_ADMINISTRATORS\njohn.smith=secret,GROUP_SALES\nann=annpw\n", "")) {
			// jsmith's lock is john.smith's: he may relock it, ann may not
			assertEquals(200, lock(host, "jsmith", "secret"));
			assertEquals(200, lock(host, "john.smith", "secret"));
			// ann@CORP maps to ann, who does not own john.smith's lock.
			assertEquals(423, lock(host, "ann@CORP", "annpw"));
			// The mapped login is checked against john.smith's password, so a wrong one gets 401.
			assertEquals(401, lock(host, "jsmith", "wrong"));
			PersonService personService = host.context.getBean("personService", PersonService.class);
			// Signing in as jsmith created no person under that name.
			assertNull(personService.getPersonOrNull("jsmith"));

			host.send("POST", "/service/solnet/subsystem/synchronization", "admin", "pw");
			// The sync runs in the background; 50 polls 100 ms apart wait about five seconds at
			// most for the person ext.
			for (int i = 0; i < 50 && host.context.getBean("personService", PersonService.class).getPersonOrNull("ext") == null; i++) {
				Thread.sleep(100);
			}
			// MD4 of "extpw"
			assertTrue(host.send("POST", "/service/solnet/persons?action=setUserProperty&userName=ext&propName=cm:md4HashedPassword&value=BC0176F9B9A705151828224D3CC3CF34",
					"admin", "pw").getContentAsString().contains("\"success\": true"));
			assertEquals(200, host.send("GET", "/webdav/Docs/a.txt", "ext", "extpw").getStatus());
			assertEquals(200, host.send("GET", "/webdav/Docs/a.txt", "ann@CORP", "annpw").getStatus());

			// With this switch off, the synced ext still signs in, but ann, who comes from the
			// users file, is refused.
			host.changeSettings(settings() + "ntlmAuthComponent.auth.alfresco.users=false\n");
			assertEquals(200, host.send("GET", "/webdav/Docs/a.txt", "ext", "extpw").getStatus());
			assertEquals(401, host.send("GET", "/webdav/Docs/a.txt", "ann", "annpw").getStatus());
		}
	}

	@Test
	public void personLookupsThatMayCreateAPersonAreMapped() throws Exception {
		try (HostFixture host = start("admin=pw,GROUP_ALFRESCO_ADMINISTRATORS\njohn.smith=secret\n", "")) {
			PersonService personService = host.context.getBean("personService", PersonService.class);
			// A lookup that may create a person resolves jsmith to john.smith's node and creates
			// nothing new.
			assertEquals(personService.getPersonOrNull("john.smith"), personService.getPerson("jsmith", true));
			assertNull(personService.getPersonOrNull("jsmith"));
			try {
				// When creation is not allowed, the login is not mapped and the lookup fails.
				personService.getPerson("jsmith", false);
				fail("not mapped, not created");
			} catch (NoSuchPersonException e) {
				// expected
			}
		}
	}

	@Test
	public void passThroughModeSetsTheMappedUser() throws Exception {
		// In pass-through mode jsmith signs in with its own password, yet the lock below belongs
		// to john.smith.
		try (HostFixture host = start("admin=pw,GROUP_ALFRESCO_ADMINISTRATORS\njohn.smith=secret\njsmith=jpw\nann=annpw\n", "ntlm.mode=passthru\n")) {
			assertEquals(200, lock(host, "jsmith", "jpw"));
			assertEquals(200, lock(host, "john.smith", "secret"));
			assertEquals(423, lock(host, "ann", "annpw"));
			// Here jsmith must give its own password; john.smith's is refused.
			assertEquals(401, lock(host, "jsmith", "secret"));
		}
	}
}
