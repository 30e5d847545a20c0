// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.web.auth;

public interface AuthenticationListener {
    void userAuthenticated(WebCredentials credentials);

    void authenticationFailed(WebCredentials credentials);
}
