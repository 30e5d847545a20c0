// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.version;

import java.util.Date;

/**
 * Holds only a label and a date, unlike Alfresco's Version interface.
 */
public class Version {
    private final String versionLabel;
    private final Date frozenModifiedDate;

    public Version(String versionLabel, Date frozenModifiedDate) {
        this.versionLabel = versionLabel;
        this.frozenModifiedDate = frozenModifiedDate;
    }

    public String getVersionLabel() {
        return versionLabel;
    }

    public Date getFrozenModifiedDate() {
        return frozenModifiedDate;
    }

    @Override
    public String toString() {
        return versionLabel;
    }
}
