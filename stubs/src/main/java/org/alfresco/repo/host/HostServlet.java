// Plain stand-in for the Alfresco repository host, written from this module's calls.
package org.alfresco.repo.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.alfresco.repo.jscript.Search;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.util.PathUtil;
import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.springframework.context.ApplicationContext;
import org.springframework.extensions.webscripts.WebScriptServlet;

/**
 * The host's own operations, signed in with Basic: POST restore?path=, GET versions?path= and
 * POST script (a script run with the "search" root object, answering its result).
 * Paths are display paths below company home, as "/Docs/a.txt".
 */
public class HostServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final ApplicationContext context;

    public HostServlet(ApplicationContext context) {
        this.context = context;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        if (!WebScriptServlet.signIn(context, req, res, false)) {
            return;
        }
        try {
            NodeService nodeService = context.getBean("nodeService", NodeService.class);
            String op = req.getPathInfo();
            // the body is read before any parameter, so a form-encoded script is not taken as parameters
            String script = "/script".equals(op) ? IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8) : null;
            String path = "/company_home" + req.getParameter("path");
            res.setContentType("text/plain;charset=UTF-8");
            if ("/restore".equals(op)) {
                for (NodeRef node : nodeService.getArchivedNodes()) {
                    if (path.equals(PathUtil.getDisplayPath(nodeService.getPath(node), true))) {
                        nodeService.restoreNode(node);
                        res.getWriter().println("restored");
                        return;
                    }
                }
                res.sendError(404);
            } else if ("/versions".equals(op)) {
                NodeRef node = WebDAVServlet.resolve(context.getBean("ServiceRegistry", ServiceRegistry.class),
                        context.getBean("repositoryHelper", Repository.class), WebDAVServlet.segments(req.getParameter("path")));
                VersionHistory history = node == null ? null : context.getBean("versionService", VersionService.class).getVersionHistory(node);
                if (history == null) {
                    res.sendError(404);
                    return;
                }
                for (Version version : history.getAllVersions()) {
                    res.getWriter().println(version.getVersionLabel());
                }
            } else if ("/script".equals(op)) {
                try {
                    res.getWriter().println(runScript(context, script));
                } catch (RuntimeException e) {
                    res.sendError(500, e.getMessage());
                }
            } else {
                res.sendError(404);
            }
        } finally {
            AuthenticationUtil.clearCurrentSecurityContext();
        }
    }

    /** Runs a script as the current user with the "search" root object; answers its result as text. */
    public static String runScript(ApplicationContext context, String script) {
        Search search = context.getBean("searchScript", Search.class);
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            search.setScope(scope);
            ScriptableObject.putProperty(scope, "search", Context.javaToJS(search, scope));
            Object result = cx.evaluateString(scope, script, "script", 1, null);
            return Context.toString(result);
        } finally {
            Context.exit();
        }
    }
}
