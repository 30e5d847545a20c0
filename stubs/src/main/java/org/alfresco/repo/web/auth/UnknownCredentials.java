// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.web.auth;

public class UnknownCredentials implements WebCredentials {
    private static final long serialVersionUID = 1L;
}
