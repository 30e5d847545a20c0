// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.web.auth;

public class BasicAuthCredentials implements WebCredentials {
    private static final long serialVersionUID = 1L;
    private final String userName;

    public BasicAuthCredentials(String userName, String password) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return "Basic " + userName;
    }
}
