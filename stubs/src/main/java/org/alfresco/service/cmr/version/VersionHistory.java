// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VersionHistory {
    private final List<Version> versions;

    /** versions newest first */
    public VersionHistory(List<Version> versions) {
        this.versions = new ArrayList<Version>(versions);
    }

    public Collection<Version> getAllVersions() {
        return versions;
    }
}
