// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication;

import net.sf.acegisecurity.Authentication;

public interface AuthenticationComponent {
    enum UserNameValidationMode {
        NONE, CHECK, CHECK_AND_FIX
    }

    void authenticate(String userName, char[] password) throws AuthenticationException;

    Authentication setCurrentUser(String userName);

    Authentication setCurrentUser(String userName, UserNameValidationMode validationMode);

    String getGuestUserName();

    boolean guestUserAuthenticationAllowed();
}
