/*
 * Shares one host across all tests. It is started once with admin, ann, bob and a Docs folder, so
 * each test uses its own file names, and person changes persist for the others. Persons actions
 * are posted with admin credentials. Each lock case takes a lock as ann, confirms that bob's write
 * gets 423, releases it through the unlock web script and confirms that bob can then write.
 */
package cz.solvozo.alfresco.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Persons, user sync and unlock web scripts, and the lock store, through the host. */
public class WebScriptsTest {

	/**
	 * A class rule keeps the folder for the whole class, as long as the shared host lives.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static HostFixture host;
	private static final byte[] TEXT = "text".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void start() throws Exception {
		host = new HostFixture(tmp.getRoot(), "admin=pw,GROUP_ALFRESCO_ADMINISTRATORS\nann=annpw\nbob=bobpw\n", "ntlmAuthFilter.allow.Basic=true\n", "");
		host.send("MKCOL", "/webdav/Docs", "admin", "pw");
	}

	@AfterClass
	public static void stop() throws Exception {
		host.close();
	}

	private static String persons(String query) throws Exception {
		return host.send("POST", "/service/solnet/persons?" + query, "admin", "pw").getContentAsString();
	}

	private static String unlock(String path) throws Exception {
		return host.send("POST", "/service/solnet/unlock?nodePath=" + path, "admin", "pw").getContentAsString();
	}

	@Test
	public void personsActions() throws Exception {
		assertTrue(persons("action=setUserProperty&userName=ann&propName=cm:location&value=Prague").contains("\"success\": true"));
		// type picks the conversion: int and bool come back in the JSON as a number and a boolean,
		// and 4200000000 needs long because it is past the int range.
		assertTrue(persons("action=setUserProperty&userName=ann&propName=cm:age&value=42&type=int").contains("\"cm:age\":42"));
		assertTrue(persons("action=setUserProperty&userName=ann&propName=cm:size&value=4200000000&type=long").contains("\"cm:size\":4200000000"));
		assertTrue(persons("action=setUserProperty&userName=ann&propName=cm:flag&value=true&type=bool").contains("\"cm:flag\":true"));
		// success is false for an unsupported type, an unknown prefix xx and a user that does not
		// exist.
		assertTrue(persons("action=setUserProperty&userName=ann&propName=cm:f&value=1.5&type=float").contains("\"success\": false"));
		assertTrue(persons("action=setUserProperty&userName=ann&propName=xx:f&value=1").contains("\"success\": false"));
		assertTrue(persons("action=setUserProperty&userName=nobody&propName=cm:f&value=1").contains("\"success\": false"));
		String removed = persons("action=removeUserProperty&userName=ann&propName=cm:location");
		assertTrue(removed.contains("\"success\": true"));
		// The removed value no longer shows among the returned properties.
		assertFalse(removed.contains("Prague"));
		// An unknown action gets its name echoed back, with success false and a null result.
		assertEquals("{\"action\": \"foo\", \"success\": false, \"result\": null}", persons("action=foo").trim());
		// The age set above is still there on a later GET.
		assertTrue(host.send("GET", "/service/solnet/persons?action=getUserProperties&userName=ann", "admin", "pw").getContentAsString().contains("\"cm:age\":42"));
	}

	@Test
	public void syncStartsInTheBackgroundAndReportsItsStatus() throws Exception {
		// GET returns the start form, which has a fullSync field.
		assertTrue(host.send("GET", "/service/solnet/subsystem/synchronization", "admin", "pw").getContentAsString().contains("name=\"fullSync\""));
		ContentResponse start = host.send("POST", "/service/solnet/subsystem/synchronization?fullSync=true", "admin", "pw");
		// POST starts the sync and redirects to the status page; the fixture does not follow
		// redirects, so the 302 is seen.
		assertEquals(302, start.getStatus());
		assertEquals("/alfresco/service/solnet/subsystem/synchronization/status", start.getHeaders().get("Location"));
		String status = "";
		// Polls up to 50 times, 100 ms apart, until the page reports DONE.
		for (int i = 0; i < 50 && !status.contains("DONE"); i++) {
			Thread.sleep(100);
			status = host.send("GET", "/service/solnet/subsystem/synchronization/status", "admin", "pw").getContentAsString();
		}
		assertTrue(status, status.contains("State: DONE"));
		// The sync created a person named ext.
		assertTrue(persons("action=getUserProperties&userName=ext").contains("\"cm:userName\":\"ext\""));
	}

	@Test
	public void unlocksEphemeralAndPersistentLocks() throws Exception {
		host.put("/webdav/Docs/e.txt", "admin", "pw", TEXT);
		assertEquals(200, host.request("LOCK", "/webdav/Docs/e.txt", "ann", "annpw").header("Timeout", "Second-600").send().getStatus());
		assertEquals(423, host.put("/webdav/Docs/e.txt", "bob", "bobpw", TEXT).getStatus());
		assertEquals("{\"result\": \"unlocked\"}", unlock("/Docs/e.txt").trim());
		assertEquals(201, host.put("/webdav/Docs/e.txt", "bob", "bobpw", TEXT).getStatus());

		host.put("/webdav/Docs/p.txt", "admin", "pw", TEXT);
		// The same cycle for a lock with an Infinite timeout.
		assertEquals(200, host.request("LOCK", "/webdav/Docs/p.txt", "ann", "annpw").header("Timeout", "Infinite").send().getStatus());
		assertEquals(423, host.put("/webdav/Docs/p.txt", "bob", "bobpw", TEXT).getStatus());
		assertEquals("{\"result\": \"unlocked\"}", unlock("/Docs/p.txt").trim());
		assertEquals(201, host.put("/webdav/Docs/p.txt", "bob", "bobpw", TEXT).getStatus());
		// A second unlock reports notLocked, and a path with no node reports nodeNotExists.
		assertEquals("{\"result\": \"notLocked\"}", unlock("/Docs/p.txt").trim());
		assertEquals("{\"result\": \"nodeNotExists\"}", unlock("/Docs/none.txt").trim());

		host.put("/webdav/Docs/c.txt", "admin", "pw", TEXT);
		// A checkout also blocks bob; unlocking it lets him write and leaves no working copy
		// behind.
		assertEquals(200, host.send("CHECKOUT", "/webdav/Docs/c.txt", "ann", "annpw").getStatus());
		assertEquals(423, host.put("/webdav/Docs/c.txt", "bob", "bobpw", TEXT).getStatus());
		assertEquals("{\"result\": \"unlocked\"}", unlock("/Docs/c.txt").trim());
		assertEquals(201, host.put("/webdav/Docs/c.txt", "bob", "bobpw", TEXT).getStatus());
		assertEquals(404, host.send("GET", "/webdav/Docs/c.txt%20(Working%20Copy)", "admin", "pw").getStatus());
	}

	@Test
	public void lockStoreRefusesAnotherUsersLiveLock() throws Exception {
		host.put("/webdav/Docs/l.txt", "admin", "pw", TEXT);
		assertEquals(200, host.request("LOCK", "/webdav/Docs/l.txt", "ann", "annpw").header("Timeout", "Second-600").send().getStatus());
		// Bob is refused while ann's lock is live, whatever timeout he asks for.
		assertEquals(423, host.request("LOCK", "/webdav/Docs/l.txt", "bob", "bobpw").header("Timeout", "Second-600").send().getStatus());
		assertEquals(423, host.request("LOCK", "/webdav/Docs/l.txt", "bob", "bobpw").header("Timeout", "Infinite").send().getStatus());
		// ann renews her own lock with a one second timeout; after 1.1 seconds it has lapsed and
		// bob takes the lock.
		assertEquals(200, host.request("LOCK", "/webdav/Docs/l.txt", "ann", "annpw").header("Timeout", "Second-1").send().getStatus());
		Thread.sleep(1100);
		assertEquals(200, host.request("LOCK", "/webdav/Docs/l.txt", "bob", "bobpw").header("Timeout", "Infinite").send().getStatus());
		// Bob's lock now blocks ann's write.
		assertEquals(423, host.put("/webdav/Docs/l.txt", "ann", "annpw", TEXT).getStatus());
	}
}
