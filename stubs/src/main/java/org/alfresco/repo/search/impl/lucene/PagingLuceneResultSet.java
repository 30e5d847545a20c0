// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.search.impl.lucene;

import org.alfresco.service.cmr.search.ResultSet;

public class PagingLuceneResultSet implements ResultSet {
    private final ResultSet wrapped;

    public PagingLuceneResultSet(ResultSet wrapped) {
        this.wrapped = wrapped;
    }

    public ResultSet getWrapped() {
        return wrapped;
    }

    public long getNumberFound() {
        return wrapped.getNumberFound();
    }

    public void close() {
        wrapped.close();
    }
}
