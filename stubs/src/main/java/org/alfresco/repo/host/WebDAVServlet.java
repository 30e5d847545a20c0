// Plain stand-in for the Alfresco repository host, written from this module's calls.
package org.alfresco.repo.host;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.lock.LockServiceImpl;
import org.alfresco.repo.lock.mem.Lifetime;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.lock.UnableToAquireLockException;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;

/**
 * WebDAV below company home: GET asks Read, writes ask Write (403 when denied); another user's lock
 * gives 423. LOCK with "Timeout: Infinite" locks persistently, any other LOCK ephemerally.
 */
public class WebDAVServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final ServiceRegistry services;
    private final Repository repository;
    private final LockServiceImpl lockService;

    public WebDAVServlet(ApplicationContext context) {
        services = context.getBean("ServiceRegistry", ServiceRegistry.class);
        repository = context.getBean("repositoryHelper", Repository.class);
        lockService = context.getBean("lockService", LockServiceImpl.class);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        List<String> path = segments(req.getPathInfo());
        NodeRef node = resolve(path);
        NodeRef parent = path.isEmpty() ? null : resolve(path.subList(0, path.size() - 1));
        String method = req.getMethod();
        try {
            if ("GET".equals(method)) {
                if (node == null) {
                    res.sendError(404);
                } else if (allowed(node, PermissionService.READ, res)) {
                    ContentReader reader = services.getContentService().getReader(node, ContentModel.PROP_CONTENT);
                    if (reader != null) {
                        IOUtils.copy(reader.getContentInputStream(), res.getOutputStream());
                    }
                }
            } else if ("PUT".equals(method) || "MKCOL".equals(method)) {
                if (parent == null) {
                    res.sendError(409);
                } else if (allowed(node != null ? node : parent, PermissionService.WRITE, res)) {
                    if ("MKCOL".equals(method)) {
                        services.getFileFolderService().create(parent, path.get(path.size() - 1), ContentModel.TYPE_FOLDER);
                    } else {
                        if (node == null) {
                            node = services.getFileFolderService().create(parent, path.get(path.size() - 1), ContentModel.TYPE_CONTENT).getNodeRef();
                        } else {
                            lockService.checkForLock(node);
                        }
                        services.getContentService().putContent(node, IOUtils.toByteArray(req.getInputStream()));
                    }
                    res.setStatus(201);
                }
            } else if (node == null) {
                res.sendError(404);
            } else if (allowed(node, PermissionService.WRITE, res)) {
                if ("DELETE".equals(method)) {
                    lockService.checkForLock(node);
                    services.getNodeService().deleteNode(node);
                    res.setStatus(204);
                } else if ("MOVE".equals(method)) {
                    List<String> target = segments(URI.create(req.getHeader("Destination")).getPath().replaceFirst("^.*?/webdav", ""));
                    NodeRef targetParent = resolve(target.subList(0, target.size() - 1));
                    if (targetParent == null) {
                        res.sendError(409);
                    } else if (allowed(targetParent, PermissionService.WRITE, res)) {
                        lockService.checkForLock(node);
                        services.getFileFolderService().move(node, targetParent, target.get(target.size() - 1));
                        res.setStatus(201);
                    }
                } else if ("LOCK".equals(method)) {
                    String timeout = req.getHeader("Timeout");
                    if (timeout != null && timeout.startsWith("Infinite")) {
                        lockService.lock(node, LockType.WRITE_LOCK, 0, Lifetime.PERSISTENT);
                    } else {
                        int seconds = timeout != null && timeout.startsWith("Second-") ? Integer.parseInt(timeout.substring(7).split(",")[0]) : 180;
                        lockService.lock(node, LockType.WRITE_LOCK, seconds, Lifetime.EPHEMERAL);
                    }
                    res.setHeader("Lock-Token", "<opaquelocktoken:" + node.getId() + ">");
                    res.setStatus(200);
                } else if ("UNLOCK".equals(method)) {
                    lockService.unlock(node);
                    res.setStatus(204);
                } else if ("CHECKOUT".equals(method)) {
                    services.getCheckOutCheckInService().checkout(node);
                    res.setStatus(200);
                } else {
                    // Any other method, PROPFIND, OPTIONS, COPY and PROPPATCH among them, ends
                    // here with 405 when the node exists and Write is granted (otherwise 404 or
                    // 403 comes first), whereas Alfresco's own WebDAV servlet answers those
                    // methods.
                    res.sendError(405);
                }
            }
        } catch (UnableToAquireLockException e) {
            res.sendError(423, e.getMessage());
        }
    }

    private boolean allowed(NodeRef node, String permission, HttpServletResponse res) throws IOException {
        if (services.getPermissionService().hasPermission(node, permission) == AccessStatus.ALLOWED) {
            return true;
        }
        res.sendError(403);
        return false;
    }

    private NodeRef resolve(List<String> path) {
        return resolve(services, repository, path);
    }

    /** The node at the path below company home, or null. */
    static NodeRef resolve(ServiceRegistry services, Repository repository, List<String> path) {
        try {
            return services.getFileFolderService().resolveNamePath(repository.getCompanyHome(), path).getNodeRef();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    static List<String> segments(String path) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String s : Arrays.asList((path == null ? "" : path).split("/"))) {
            if (!s.isEmpty()) {
                result.add(URLDecoder.decode(s, "UTF-8"));
            }
        }
        return result;
    }
}
