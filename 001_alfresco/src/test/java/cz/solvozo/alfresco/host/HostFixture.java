/*
 * Runs a full repository host for one test. The constructor writes the users, module settings and
 * registry files into base/shared/classes and the host settings into base, builds the Spring
 * context from base and starts the server. Every request goes through one Jetty client that adds
 * Basic credentials when a user is given and keeps cookies between calls. changeSettings rewrites
 * the module settings and hands the change straight to the configuration bean. close stops the
 * client, the server and the context.
 */
package cz.solvozo.alfresco.host;

import cz.solvozo.alfresco.utils.configurator.Configuration;
import cz.solvozo.alfresco.utils.watcher.FileModificationEvent;
import cz.solvozo.alfresco.utils.watcher.FileOperation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.alfresco.repo.host.RepositoryHost;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The stand-in host with the module, on a free loopback port, over a temporary base folder.
 */
public class HostFixture implements AutoCloseable {

	/**
	 * Folder holding the written configuration files; write and changeSettings both put files
	 * here.
	 */
	public final File classes;
	public final GenericXmlApplicationContext context;
	private final Server server;
	private final HttpClient client = new HttpClient();
	private final String url;

	/** users: lines "user=password,GROUP_A"; settings: lines of the module's settings file */
	public HostFixture(File base, String users, String settings, String hostSettings) throws Exception {
		classes = new File(base, "shared/classes");
		classes.mkdirs();
		write("users.properties", users);
		write("solvozo.properties", settings);
		write("registry.txt", "ext\n");
		Files.write(new File(base, "host.properties").toPath(), hostSettings.getBytes(StandardCharsets.UTF_8));
		context = RepositoryHost.createContext(base);
		// Port 0 lets the server pick a free port, which is read back from its first connector
		// below.
		server = RepositoryHost.start(context, 0);
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/alfresco";
		// Redirects are not followed, so tests can assert on a 302 and its Location header.
		client.setFollowRedirects(false);
		client.start();
	}

	public void write(String name, String text) throws Exception {
		Files.write(new File(classes, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Rewrites the module's settings file and tells the configuration, as its watcher would. */
	public void changeSettings(String settings) throws Exception {
		write("solvozo.properties", settings);
		// The event is delivered directly, so the new settings apply before the next request
		// without waiting for a watcher.
		context.getBean("solvozo.configuration", Configuration.class)
				.handleFileModification(new FileModificationEvent(this, new File(classes, "solvozo.properties"), FileOperation.MODIFIED));
	}

	/** A request below /alfresco, signed in with Basic when user is not null. */
	public Request request(String method, String path, String user, String password) {
		Request request = client.newRequest(url + path).method(method);
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		return request;
	}

	public ContentResponse send(String method, String path, String user, String password) throws Exception {
		return request(method, path, user, password).send();
	}

	public ContentResponse put(String path, String user, String password, byte[] content) throws Exception {
		return request("PUT", path, user, password).content(new BytesContentProvider(content)).send();
	}

	public void clearCookies() {
		// Dropping the cookies makes the next request start a new server session.
		client.getCookieStore().removeAll();
	}

	@Override
	public void close() throws Exception {
		client.stop();
		server.stop();
		context.close();
	}
}
