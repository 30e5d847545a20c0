// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.lock.mem;

public enum Lifetime {
    PERSISTENT, EPHEMERAL
}
