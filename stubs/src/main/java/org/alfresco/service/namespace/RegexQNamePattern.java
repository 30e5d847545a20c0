// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.namespace;

public class RegexQNamePattern implements QNamePattern {
    public static final QNamePattern MATCH_ALL = new RegexQNamePattern(".*");

    private final String regex;

    public RegexQNamePattern(String regex) {
        this.regex = regex;
    }

    public boolean isMatch(QName qname) {
        return qname.toString().matches(regex);
    }
}
