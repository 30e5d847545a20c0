/*
 * Runs the example controller end to end. An H2 database in memory gets an ITEM table, the
 * settings and users files go under shared/classes, and RepositoryHost starts a Jetty server on a
 * free port with a context built from that folder. Requests go to the solnet/data web script with
 * HTTP Basic credentials, and each answer is compared as its status code followed by its body. The
 * datasource url is then removed and restored through Configuration reloads, so requests first
 * fail and then succeed again.
 */
package cz.solvozo.alfresco.example;

import static org.junit.Assert.assertEquals;

import cz.solvozo.alfresco.utils.configurator.Configuration;
import cz.solvozo.alfresco.utils.watcher.FileModificationEvent;
import cz.solvozo.alfresco.utils.watcher.FileOperation;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Scanner;

import org.alfresco.repo.host.RepositoryHost;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericXmlApplicationContext;

public class DataProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
	 * the server sees the same tables.
	 */
	private static final String DB = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
	/**
	 * The url is left out here so a step can write the settings with it or without it.
	 */
	private static final String SETTINGS = "example.datasource.dialect=org.hibernate.dialect.H2Dialect\nexample.datasource.driver=org.h2.Driver\nexample.datasource.userName=sa\n";

	private String url;

	/**
	 * Reads the error stream when the status is not 200, and the \A delimiter reads the whole body
	 * as one token, giving for example "200 {...}".
	 */
	private String get(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes(StandardCharsets.UTF_8)));
		InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return c.getResponseCode() + " " + (s.hasNext() ? s.next().trim() : "");
		}
	}

	@Test
	public void controllerAnswersAsJson() throws Exception {
		try (Connection db = DriverManager.getConnection(DB, "sa", "")) {
			db.createStatement().execute("CREATE TABLE ITEM(ID BIGINT PRIMARY KEY, NAME VARCHAR(100), CREATED TIMESTAMP)");
			db.createStatement().execute("INSERT INTO ITEM VALUES(1, 'Alice', '2014-05-06 10:20:30'), (2, 'Bob', '2015-01-02 03:04:05')");
		}
		File classes = new File(tmp.getRoot(), "shared/classes");
		classes.mkdirs();
		Files.write(new File(classes, "users.properties").toPath(), "admin=pw,GROUP_ALFRESCO_ADMINISTRATORS\n".getBytes(StandardCharsets.UTF_8));
		File settings = new File(classes, "solvozo.properties");
		Files.write(settings.toPath(), (SETTINGS + "example.datasource.url=" + DB + "\n").getBytes(StandardCharsets.UTF_8));
		GenericXmlApplicationContext context = RepositoryHost.createContext(tmp.getRoot());
		// Port 0 lets the server pick a free port, which is read back from its first connector.
		Server server = RepositoryHost.start(context, 0);
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/alfresco/service/solnet/data?";
		try {
			// CREATED is stored as local time, and the expected JSON carries its epoch seconds.
			long created = java.sql.Timestamp.valueOf("2015-01-02 03:04:05").getTime() / 1000;
			assertEquals("200 {\"result\": {\"item\":{\"id\":2,\"name\":\"Bob\",\"created\":" + created + "}}}", get("controller=exampleController&action=item&query=2"));
			// With dataset=name the query is compared as the text "Bob", and the result comes back
			// as a one-element list.
			assertEquals("200 {\"result\": {\"items\":[{\"id\":2,\"name\":\"Bob\",\"created\":" + created + "}]}}", get("controller=exampleController&action=items&dataset=name&query=Bob"));
			// An unknown id gives a null item, not an error.
			assertEquals("200 {\"result\": {\"item\":null}}", get("controller=exampleController&action=item&query=9"));
			// A missing or unknown controller gives status 500 with a message naming the
			// controller and the requested url.
			assertEquals("500 cannot process request (controller=null, url=/solnet/data?action=item&query=2)", get("action=item&query=2"));
			assertEquals("500 cannot process request (controller=none, url=/solnet/data?controller=none&action=item&query=2)", get("controller=none&action=item&query=2"));

			Configuration configuration = context.getBean("solvozo.configuration", Configuration.class);
			// Without a url the data source cannot connect, so the next request gets status 500.
			Files.write(settings.toPath(), SETTINGS.getBytes(StandardCharsets.UTF_8));
			configuration.handleFileModification(new FileModificationEvent(this, settings, FileOperation.MODIFIED));
			assertEquals(500, Integer.parseInt(get("controller=exampleController&action=item&query=2").substring(0, 3)));
			Files.write(settings.toPath(), (SETTINGS + "example.datasource.url=" + DB + "\n").getBytes(StandardCharsets.UTF_8));
			configuration.handleFileModification(new FileModificationEvent(this, settings, FileOperation.MODIFIED));
			assertEquals(200, Integer.parseInt(get("controller=exampleController&action=item&query=2").substring(0, 3)));
		} finally {
			server.stop();
			context.close();
		}
	}
}
