// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.search;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public interface ResultSet {
    long getNumberFound();

    List<NodeRef> getNodeRefs();

    void close();
}
