// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.search;

public interface ResultSet {
    long getNumberFound();

    void close();
}
