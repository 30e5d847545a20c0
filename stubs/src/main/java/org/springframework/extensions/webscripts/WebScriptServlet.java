// Plain stand-in for the web script framework, written from this module's calls.
package org.springframework.extensions.webscripts;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Document;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

/**
 * Serves the web scripts found by their descriptors below alfresco/extension/templates/webscripts:
 * a descriptor "a/b.get.desc.xml" names the bean "webscript.a.b.get" and the template
 * "a/b.get.&lt;format&gt;.ftl". Templates get the model and "jsonUtils" (toJSONString).
 */
public class WebScriptServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final String ROOT = "alfresco/extension/templates/webscripts/";

    private final ApplicationContext context;
    private final Map<String, Map<String, String>> descriptors = new HashMap<String, Map<String, String>>();
    private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_32);

    public WebScriptServlet(ApplicationContext context) throws Exception {
        this.context = context;
        freemarker.setTemplateLoader(new ClassTemplateLoader(getClass().getClassLoader(), ROOT));
        for (Resource r : new PathMatchingResourcePatternResolver().getResources("classpath*:" + ROOT + "**/*.desc.xml")) {
            String id = r.getURL().toString().replaceFirst(".*" + ROOT, "").replace(".desc.xml", "");
            InputStream is = r.getInputStream();
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
                Map<String, String> d = new HashMap<String, String>();
                d.put("id", id);
                d.put("url", doc.getElementsByTagName("url").item(0).getTextContent().trim());
                d.put("authentication", doc.getElementsByTagName("authentication").item(0).getTextContent().trim());
                d.put("format", doc.getElementsByTagName("format").item(0) == null ? "html"
                        : ((org.w3c.dom.Element) doc.getElementsByTagName("format").item(0)).getAttribute("default"));
                descriptors.put(id.substring(id.lastIndexOf('.') + 1).toUpperCase() + " " + d.get("url"), d);
            } finally {
                is.close();
            }
        }
    }

    @Override
    protected void service(final HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Lookup is by the exact method and path, so a descriptor URL with {tokens} or a query
        // part never matches here, unlike the framework, which matches URL templates.
        Map<String, String> d = descriptors.get(req.getMethod() + " " + req.getPathInfo());
        if (d == null) {
            res.sendError(404);
            return;
        }
        if (!"none".equals(d.get("authentication")) && !signIn(context, req, res, "admin".equals(d.get("authentication")))) {
            return;
        }
        try {
            // The descriptor's transaction setting is not read and no transaction wraps the call
            // here, unlike the framework.
            DeclarativeWebScript script = context.getBean("webscript." + d.get("id").replace('/', '.'), DeclarativeWebScript.class);
            Status status = new Status();
            Map<String, Object> model = script.executeImpl(new WebScriptRequest() {
                public String getParameter(String name) {
                    return req.getParameter(name);
                }

                public String getURL() {
                    return req.getPathInfo() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
                }

                public String getServiceContextPath() {
                    return req.getContextPath() + req.getServletPath();
                }
            }, status, new Cache());
            res.setStatus(status.getCode());
            if (status.getRedirect()) {
                if (status.getLocation() != null) {
                    res.setHeader("Location", status.getLocation());
                }
                res.setContentType("text/plain;charset=UTF-8");
                res.getWriter().print(status.getMessage() == null ? "" : status.getMessage());
                return;
            }
            Map<String, Object> root = new HashMap<String, Object>();
            if (model != null) {
                root.putAll(model);
            }
            root.put("jsonUtils", new JsonUtils());
            // The format is always the descriptor's default, or html where it names none; the
            // framework also takes a format asked for in the request URL.
            String format = d.get("format");
            res.setContentType(("json".equals(format) ? "application/json" : "text/" + format) + ";charset=UTF-8");
            Template template = freemarker.getTemplate(d.get("id") + "." + format + ".ftl", "UTF-8");
            template.process(root, res.getWriter());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            AuthenticationUtil.clearCurrentSecurityContext();
        }
    }

    /** Basic sign-in through the authentication service; 401 when it fails, 403 for a non-admin where admin is needed. */
    public static boolean signIn(ApplicationContext context, HttpServletRequest req, HttpServletResponse res, boolean admin) throws IOException {
        String header = req.getHeader("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(java.util.Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            try {
                context.getBean("authenticationService", AuthenticationService.class).authenticate(credentials[0], credentials[1].toCharArray());
                if (!admin || context.getBean("authorityService", AuthorityService.class).isAdminAuthority(AuthenticationUtil.getFullyAuthenticatedUser())) {
                    return true;
                }
                res.sendError(403);
                return false;
            } catch (RuntimeException e) {
                AuthenticationUtil.clearCurrentSecurityContext();
            }
        }
        res.setHeader("WWW-Authenticate", "Basic realm=\"Alfresco\"");
        res.sendError(401);
        return false;
    }

    public static class JsonUtils {
        private final ObjectMapper mapper = new ObjectMapper();

        public String toJSONString(Object value) throws IOException {
            return mapper.writeValueAsString(value);
        }
    }
}
