/*
 * Checks NtlmLdapLoginResolver: it maps logins through a mapping file named in the settings,
 * reports itself disabled when the settings say so, reloads when either file changes, and keeps
 * answering while the mapping reloads. configure() writes both files under shared/classes of the
 * folder in catalina.base and returns a Configuration on the settings file. The file fields let
 * later steps rewrite those files and raise change events for them.
 */
package cz.solvozo.alfresco.utils.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.solvozo.alfresco.utils.configurator.Configuration;
import cz.solvozo.alfresco.utils.watcher.FileModificationEvent;
import cz.solvozo.alfresco.utils.watcher.FileOperation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NtlmLdapLoginResolverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File settings;
	private File mapping;

	private Configuration configure(boolean active) throws Exception {
		File classes = new File(tmp.getRoot(), "shared/classes");
		classes.mkdirs();
		System.setProperty("catalina.base", tmp.getRoot().getAbsolutePath());
		mapping = new File(classes, "mapping.txt");
		// An exact line, a line starting with # and a regular expression whose group 1 becomes the
		// result.
		write(mapping, "jsmith john.smith\n#x y\n(.*)@CORP $1\n");
		settings = new File(classes, "test.properties");
		// Backslashes become slashes because a backslash starts an escape in properties text,
		// which would break a Windows path.
		write(settings, "ntlm-ldap-login.is.active=" + active + "\nntlm-ldap-login.mapping.file=" + mapping.getAbsolutePath().replace('\\', '/') + "\n");
		return new Configuration("test.properties");
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void mapsLoginsByTheMappingFile() throws Exception {
		NtlmLdapLoginResolver resolver = new NtlmLdapLoginResolver(configure(true));
		assertTrue(resolver.isEnabled());
		assertEquals("john.smith", resolver.getMappedLogin("jsmith"));
		// "(.*)@CORP $1" keeps the part before @CORP.
		assertEquals("ann", resolver.getMappedLogin("ann@CORP"));
		// A login that no line matches comes back unchanged.
		assertEquals("bob", resolver.getMappedLogin("bob"));
		// The "#x y" line is a comment, so #x maps to itself.
		assertEquals("#x", resolver.getMappedLogin("#x"));
	}

	@Test
	public void isOffWhenNotActive() throws Exception {
		assertFalse(new NtlmLdapLoginResolver(configure(false)).isEnabled());
	}

	@Test
	public void reloadsWhenEitherFileChanges() throws Exception {
		Configuration configuration = configure(true);
		NtlmLdapLoginResolver resolver = new NtlmLdapLoginResolver(configuration);
		assertEquals("john.smith", resolver.getMappedLogin("jsmith"));

		write(mapping, "jsmith jane.smith\n");
		// The resolver reloads only when it receives the event, which the test raises itself after
		// rewriting the file.
		resolver.handleFileModification(new FileModificationEvent(this, mapping, FileOperation.MODIFIED));
		assertEquals("jane.smith", resolver.getMappedLogin("jsmith"));

		assertTrue(mapping.delete());
		resolver.handleFileModification(new FileModificationEvent(this, mapping, FileOperation.DELETED));
		// After the mapping file is deleted, no mapping is left and logins come back unchanged.
		assertEquals("jsmith", resolver.getMappedLogin("jsmith"));
		write(mapping, "jsmith jane.smith\n");
		resolver.handleFileModification(new FileModificationEvent(this, mapping, FileOperation.CREATED));
		assertEquals("jane.smith", resolver.getMappedLogin("jsmith"));

		write(settings, "ntlm-ldap-login.is.active=false\n");
		// The event goes to the Configuration, and the resolver follows that reload.
		configuration.handleFileModification(new FileModificationEvent(this, settings, FileOperation.MODIFIED));
		assertFalse(resolver.isEnabled());
	}

	@Test
	public void mapsWhileTheMappingFileReloads() throws Exception {
		NtlmLdapLoginResolver resolver = new NtlmLdapLoginResolver(configure(true));
		ExecutorService pool = Executors.newSingleThreadExecutor();
		// A background task maps 20000 distinct logins through the regular expression and returns
		// the first wrong answer, while the main thread keeps reloading until the task finishes.
		Future<String> lookups = pool.submit(() -> {
			for (int i = 0; i < 20000; i++) {
				String mapped = resolver.getMappedLogin("u" + i + "@CORP");
				if (!mapped.equals("u" + i)) {
					return mapped;
				}
			}
			return "all mapped";
		});
		while (!lookups.isDone()) {
			resolver.handleFileModification(new FileModificationEvent(this, mapping, FileOperation.MODIFIED));
		}
		assertEquals("all mapped", lookups.get());
		pool.shutdown();
	}
}
