// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.namespace;

public interface QNamePattern {
    boolean isMatch(QName qname);
}
