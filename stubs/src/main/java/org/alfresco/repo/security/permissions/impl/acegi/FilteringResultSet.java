// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.permissions.impl.acegi;

import java.util.List;

import org.alfresco.repo.search.NodeListResultSet;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.search.ResultSet;

/** The hits the current user may read, over the set of all hits. */
public class FilteringResultSet extends NodeListResultSet {
    private final ResultSet unfiltered;

    public FilteringResultSet(ResultSet unfiltered, List<NodeRef> readable) {
        super(readable);
        this.unfiltered = unfiltered;
    }

    ResultSet getUnFilteredResultSet() {
        return unfiltered;
    }
}
