// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.search;

public enum LimitBy {
    UNLIMITED, FINAL_SIZE
}
