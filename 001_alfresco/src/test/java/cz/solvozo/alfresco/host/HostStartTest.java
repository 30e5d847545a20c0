/*
 * Starts a host with a single administrator and checks three things: the module's classes stand
 * behind the named platform beans, the persons web script answers, and WebDAV stores and returns a
 * file under Basic sign-in.
 */
package cz.solvozo.alfresco.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.solvozo.alfresco.auth.repo.AuthenticationComponentImpl;
import cz.solvozo.alfresco.auth.repo.webdav.NTLMAuthenticationFilter;
import cz.solvozo.alfresco.jscript.Search;
import cz.solvozo.alfresco.repository.acls.ExcelPermissionServiceImpl;
import cz.solvozo.alfresco.repository.acls.PersonServiceImpl;
import cz.solvozo.alfresco.services.LockStoreImpl;

import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hostRunsTheModulesBeansAndWebScripts() throws Exception {
		try (HostFixture host = new HostFixture(tmp.getRoot(), "admin=pw,GROUP_ALFRESCO_ADMINISTRATORS\n", "ntlmAuthFilter.allow.Basic=true\n", "")) {
			// Each bean name must resolve to the module's class, not to the platform's default.
			assertTrue(host.context.getBean("permissionService") instanceof ExcelPermissionServiceImpl);
			assertTrue(host.context.getBean("personService") instanceof PersonServiceImpl);
			assertTrue(host.context.getBean("authenticationComponent") instanceof AuthenticationComponentImpl);
			assertTrue(host.context.getBean("lockStore") instanceof LockStoreImpl);
			assertTrue(host.context.getBean("webDavAuthenticationFilter") instanceof NTLMAuthenticationFilter);
			assertTrue(host.context.getBean("searchScript") instanceof Search);

			// The answer is JSON holding the user's properties under prefixed names such as
			// cm:userName.
			ContentResponse persons = host.send("GET", "/service/solnet/persons?action=getUserProperties&userName=admin", "admin", "pw");
			assertEquals(200, persons.getStatus());
			assertTrue(persons.getContentAsString(), persons.getContentAsString().contains("\"cm:userName\":\"admin\""));

			// MKCOL and PUT both answer 201, and the GET below returns the stored bytes unchanged.
			assertEquals(201, host.send("MKCOL", "/webdav/Docs", "admin", "pw").getStatus());
			assertEquals(201, host.put("/webdav/Docs/a.txt", "admin", "pw", "hello".getBytes(StandardCharsets.UTF_8)).getStatus());
			assertEquals("hello", host.send("GET", "/webdav/Docs/a.txt", "admin", "pw").getContentAsString());
			// A wrong password is refused with 401.
			assertEquals(401, host.send("GET", "/webdav/Docs/a.txt", "admin", "wrong").getStatus());
		}
	}
}
