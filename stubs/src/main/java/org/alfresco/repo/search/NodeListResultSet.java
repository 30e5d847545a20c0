// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.search;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.search.ResultSet;

/** Every hit of a query, unfiltered. */
public class NodeListResultSet implements ResultSet {
    private final List<NodeRef> nodeRefs;

    public NodeListResultSet(List<NodeRef> nodeRefs) {
        this.nodeRefs = new ArrayList<NodeRef>(nodeRefs);
    }

    public long getNumberFound() {
        return nodeRefs.size();
    }

    public void close() {
    }
}
