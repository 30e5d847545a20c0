// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.webdav.auth;

import java.io.Serializable;

import org.alfresco.repo.SessionUser;

/**
 * Unlike Alfresco's WebDAVUser, this stub keeps no home folder node.
 */
public class WebDAVUser implements SessionUser, Serializable {
    private static final long serialVersionUID = 1L;
    private final String userName;
    private final String ticket;

    public WebDAVUser(String userName, String ticket) {
        this.userName = userName;
        this.ticket = ticket;
    }

    public String getUserName() {
        return userName;
    }

    public String getTicket() {
        return ticket;
    }

    @Override
    public String toString() {
        return userName;
    }
}
