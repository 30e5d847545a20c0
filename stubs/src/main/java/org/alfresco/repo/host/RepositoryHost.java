// Plain stand-in for the Alfresco repository host, written from this module's calls.
package org.alfresco.repo.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PersonService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.extensions.webscripts.WebScriptServlet;

/**
 * Starts the stand-in host: its own context, then every module context on the class path (later
 * beans override earlier ones of the same id), served on loopback under /alfresco.
 * Arguments: the base folder (catalina.base) and the port (8080 unless given).
 */
public class RepositoryHost {

    public static void main(String[] args) throws Exception {
        String base = args.length > 0 ? args[0] : ".";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(createContext(new File(base)), port).join();
    }

    /** Pass-through NTLM when the base folder's host.properties says ntlm.mode=passthru. */
    public static GenericXmlApplicationContext createContext(File base) throws Exception {
        System.setProperty("catalina.base", base.getAbsolutePath());
        Properties host = new Properties();
        File hostFile = new File(base, "host.properties");
        if (hostFile.exists()) {
            InputStream is = new FileInputStream(hostFile);
            try {
                host.load(is);
            } finally {
                is.close();
            }
        }
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        context.load("classpath:alfresco/host-context.xml", "classpath*:alfresco/module/*/module-context.xml");
        if ("passthru".equals(host.getProperty("ntlm.mode"))) {
            context.load("classpath:alfresco/host-passthru-context.xml");
        }
        context.refresh();
        PersonService personService = context.getBean("personService", PersonService.class);
        for (String user : context.getBean("authorityService", AuthorityService.class).getUserNames()) {
            personService.createPerson(user);
        }
        return context;
    }

    public static Server start(GenericXmlApplicationContext context, int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/alfresco");
        handler.addServlet(new ServletHolder(new WebScriptServlet(context)), "/service/*");
        handler.addServlet(new ServletHolder(new WebDAVServlet(context)), "/webdav/*");
        handler.addServlet(new ServletHolder(new HostServlet(context)), "/host/*");
        handler.addFilter(new FilterHolder(context.getBean("webDavAuthenticationFilter", Filter.class)), "/webdav/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(handler);
        server.start();
        return server;
    }
}
