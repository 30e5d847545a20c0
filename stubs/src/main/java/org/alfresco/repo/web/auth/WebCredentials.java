// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.web.auth;

import java.io.Serializable;

public interface WebCredentials extends Serializable {
}
