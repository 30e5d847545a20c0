// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.security;

import java.util.UUID;

import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;

/** Signs users in through the authentication component and hands out tickets. */
public class AuthenticationService {
    private AuthenticationComponent authenticationComponent;

    public void setAuthenticationComponent(AuthenticationComponent authenticationComponent) {
        this.authenticationComponent = authenticationComponent;
    }

    public void authenticate(String userName, char[] password) {
        authenticationComponent.authenticate(userName, password);
    }

    public String getCurrentUserName() {
        return AuthenticationUtil.getFullyAuthenticatedUser();
    }

    public String getCurrentTicket() {
        return "TICKET_" + UUID.randomUUID();
    }
}
