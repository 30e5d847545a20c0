// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo;

public interface SessionUser {
    String getUserName();

    String getTicket();
}
