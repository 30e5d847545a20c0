/*
 * Runs the NTLM handshake against the WebDAV filter by hand. challenge sends a Type 1 message and
 * reads the server's challenge from the Type 2 answer, and type3 answers with an NTLMv2 response
 * computed from a password. The client keeps cookies across calls, so clearing them between steps
 * sends Type 3 in a new server session, which only the details store can complete. The settings
 * map jsmith to john.smith, so a handshake as jsmith with john.smith's password shows the mapping
 * applies.
 */
package cz.solvozo.alfresco.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.alfresco.jlan.server.auth.ntlm.NTLMResponses;
import org.alfresco.jlan.server.auth.ntlm.Type1NTLMMessage;
import org.alfresco.jlan.server.auth.ntlm.Type2NTLMMessage;
import org.alfresco.jlan.server.auth.ntlm.Type3NTLMMessage;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The WebDAV filter's NTLM handshake, its details store, Basic and the user-agent exclusions. */
public class NtlmFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mapping() {
		// Basic is not switched on here; the tests add it when they need it.
		return "ntlm-ldap-login.is.active=true\nntlm-ldap-login.mapping.file=" + new File(tmp.getRoot(), "mapping.txt").getAbsolutePath().replace('\\', '/') + "\n";
	}

	private HostFixture start(String settings) throws Exception {
		java.nio.file.Files.write(new File(tmp.getRoot(), "mapping.txt").toPath(), "jsmith john.smith\n".getBytes(StandardCharsets.UTF_8));
		return new HostFixture(tmp.getRoot(), "admin=pw,GROUP_ALFRESCO_ADMINISTRATORS\njohn.smith=secret\n", mapping() + settings, "");
	}

	private static ContentResponse ntlm(HostFixture host, byte[] message) throws Exception {
		// No user is passed, so the NTLM header is the only credential sent.
		return host.request("GET", "/webdav/", null, null).header("Authorization", "NTLM " + Base64.getEncoder().encodeToString(message)).send();
	}

	/** Sends Type 1 and answers the challenge with an NTLMv2 response for the password. */
	private static byte[] challenge(HostFixture host) throws Exception {
		ContentResponse type2 = ntlm(host, Type1NTLMMessage.build(0x88207, null, null).getBytes());
		assertEquals(401, type2.getStatus());
		// substring(5) drops the "NTLM " prefix before the Type 2 message is decoded.
		return new Type2NTLMMessage(Base64.getDecoder().decode(type2.getHeaders().get("WWW-Authenticate").substring(5))).getChallenge();
	}

	private static int type3(HostFixture host, byte[] challenge, String user, String password) throws Exception {
		byte[] blob = "client blob with a timestamp".getBytes(StandardCharsets.US_ASCII);
		// The response is computed from the password's MD4 hash, the user, the domain CORP and the
		// server's challenge.
		byte[] nt = NTLMResponses.v2Response(NTLMResponses.md4(password), user, "CORP", challenge, blob);
		return ntlm(host, Type3NTLMMessage.build(0x88205, new byte[24], nt, "CORP", user, "WS").getBytes()).getStatus();
	}

	@Test
	public void handshakeSignsTheMappedUserIn() throws Exception {
		try (HostFixture host = start("")) {
			assertEquals(200, type3(host, challenge(host), "jsmith", "secret"));
			// No credentials at all: the session cookie set by the handshake keeps the user signed
			// in.
			assertEquals(200, host.send("GET", "/webdav/", null, null).getStatus());
			host.clearCookies();
			// With cookies cleared, a wrong password fails a fresh handshake.
			assertEquals(401, type3(host, challenge(host), "jsmith", "wrong"));
		}
	}

	@Test
	public void detailsStoreFinishesAHandshakeInANewSessionUntilTheDetailsExpire() throws Exception {
		// The item duration is short enough that the stored details lapse during the 1.5 second
		// sleep below.
		try (HostFixture host = start("ntlmAuthFilter.allow.NtlmDetailsStore=true\nntlmAuthFilter.NtlmDetailsStore.item-duration=1\n")) {
			byte[] challenge = challenge(host);
			// The session that issued the challenge is gone, yet the details store still completes
			// the handshake.
			host.clearCookies();
			assertEquals(200, type3(host, challenge, "jsmith", "secret"));

			host.clearCookies();
			challenge = challenge(host);
			host.clearCookies();
			Thread.sleep(1500);
			assertEquals(401, type3(host, challenge, "jsmith", "secret"));
		}
		// Without the store, the same sequence fails.
		try (HostFixture host = start("")) {
			byte[] challenge = challenge(host);
			host.clearCookies();
			assertEquals(401, type3(host, challenge, "jsmith", "secret"));
		}
	}

	private static boolean detailsStoreTimerRuns() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("NTLM-logon-details-cache-remove-task")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void stoppingTheHostStopsTheDetailsStoreTimer() throws Exception {
		start("").close();
		// The timer may stop a little after close returns, so this waits up to about two seconds.
		for (int i = 0; i < 20 && detailsStoreTimerRuns(); i++) {
			Thread.sleep(100);
		}
		assertFalse(detailsStoreTimerRuns());
	}

	@Test
	public void offersBasicWhenAllowedAndHonoursUserAgentExclusions() throws Exception {
		try (HostFixture host = start("")) {
			ContentResponse none = host.send("GET", "/webdav/", null, null);
			assertEquals(401, none.getStatus());
			// Without Basic allowed, only NTLM is offered, and Basic credentials get 401.
			assertEquals("[NTLM]", none.getHeaders().getValuesList("WWW-Authenticate").toString());
			assertEquals(401, host.send("GET", "/webdav/", "john.smith", "secret").getStatus());

			// Turns on Basic, plus user-agent patterns that withhold Basic or NTLM from matching
			// clients.
			host.changeSettings(mapping() + "ntlmAuthFilter.allow.Basic=true\nntlmAuthFilter.exclude.Basic.user-agent=.*NoBasic.*\nntlmAuthFilter.exclude.Ntlm.user-agent=.*NoNtlm.*\n");
			assertEquals("[NTLM, BASIC realm=\"Alfresco DAV Server\"]", host.send("GET", "/webdav/", null, null).getHeaders().getValuesList("WWW-Authenticate").toString());
			assertEquals("[NTLM]", host.request("GET", "/webdav/", null, null).agent("NoBasic/1").send().getHeaders().getValuesList("WWW-Authenticate").toString());
			assertTrue(host.request("GET", "/webdav/", null, null).agent("NoNtlm/1").send().getHeaders().getValuesList("WWW-Authenticate").toString().startsWith("[BASIC"));
			// A Negotiate header is not accepted; the answer is 401 offering NTLM only.
			ContentResponse negotiate = host.request("GET", "/webdav/", null, null).header("Authorization", "Negotiate abc").send();
			assertEquals("401 [NTLM]", negotiate.getStatus() + " " + negotiate.getHeaders().getValuesList("WWW-Authenticate"));
			// Basic sign-in also goes through the mapping: jsmith uses john.smith's password.
			assertEquals(200, host.send("GET", "/webdav/", "jsmith", "secret").getStatus());
		}
	}
}
