// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.authentication;

public enum NTLMMode {
    MD4_PROVIDER, PASS_THRU
}
