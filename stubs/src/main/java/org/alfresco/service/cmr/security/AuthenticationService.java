// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.security;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;

/** Signs users in through the authentication component and hands out tickets. */
public class AuthenticationService {
    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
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
        String ticket = "TICKET_" + UUID.randomUUID();
        tickets.put(ticket, getCurrentUserName());
        return ticket;
    }

    /** The ticket's user, or null. */
    public String validate(String ticket) {
        return ticket == null ? null : tickets.get(ticket);
    }
}
