// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.search.NodeListResultSet;
import org.alfresco.repo.search.impl.lucene.PagingLuceneResultSet;
import org.alfresco.repo.security.permissions.impl.acegi.FilteringResultSet;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Answers TYPE:"..." and PATH:"...//*" or PATH:"...//." terms joined by AND; the hits are then
 * filtered by Read for the current user. Only the nodes of the parameters' stores are searched.
 */
public class SearchService {
    public static final String LANGUAGE_LUCENE = "lucene";
    private static final Pattern TERM = Pattern.compile("\\s*(TYPE|PATH):\"([^\"]+)\"\\s*(AND|$)");

    private final NodeService nodeService;
    private final NamespaceService namespaceService;
    private PermissionService permissionService;

    public SearchService(NodeService nodeService, NamespaceService namespaceService) {
        this.nodeService = nodeService;
        this.namespaceService = namespaceService;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public ResultSet query(SearchParameters sp) {
        List<QName> types = new ArrayList<QName>();
        List<String> paths = new ArrayList<String>();
        // The language and limit in sp are never read, so every language goes through this one
        // parser, while Alfresco picks a query engine by language.
        String query = sp.getQuery() == null ? "" : sp.getQuery().trim();
        Matcher m = TERM.matcher(query);
        int end = 0;
        while (end < query.length() && m.find(end) && m.start() == end) {
            if ("TYPE".equals(m.group(1))) {
                types.add(QName.createQName(m.group(2), namespaceService));
            } else {
                paths.add(m.group(2));
            }
            end = m.end();
        }
        if (end == 0 || end < query.length()) {
            throw new AlfrescoRuntimeException("cannot parse query: " + query);
        }
        List<NodeRef> hits = new ArrayList<NodeRef>();
        List<NodeRef> readable = new ArrayList<NodeRef>();
        for (StoreRef store : sp.getStores()) {
            for (NodeRef nodeRef : nodeService.getAllNodes(store)) {
                if (matches(nodeRef, types, paths)) {
                    hits.add(nodeRef);
                    if (permissionService.hasPermission(nodeRef, PermissionService.READ) == AccessStatus.ALLOWED) {
                        readable.add(nodeRef);
                    }
                }
            }
        }
        return new PagingLuceneResultSet(new FilteringResultSet(new NodeListResultSet(hits), readable));
    }

    private boolean matches(NodeRef nodeRef, List<QName> types, List<String> paths) {
        for (QName type : types) {
            // Only the exact type matches here; Alfresco's TYPE term also matches subtypes.
            if (!type.equals(nodeService.getType(nodeRef))) {
                return false;
            }
        }
        String path = nodeService.getPath(nodeRef).toPrefixString(namespaceService);
        for (String p : paths) {
            boolean self = p.endsWith("//.");
            String base = p.substring(0, p.length() - 3);
            if (!(path.startsWith(base + "/") || (self && path.equals(base)))) {
                return false;
            }
        }
        return true;
    }
}
