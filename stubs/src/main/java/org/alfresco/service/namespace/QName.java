// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.namespace;

import java.io.Serializable;

import org.alfresco.error.AlfrescoRuntimeException;

public final class QName implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String namespaceURI;
    private final String localName;
    private final String prefix;

    private QName(String namespaceURI, String localName, String prefix) {
        this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
        this.localName = localName;
        this.prefix = prefix;
    }

    public static QName createQName(String namespaceURI, String localName) {
        return new QName(namespaceURI, localName, null);
    }

    /** Accepts "{uri}local" and "prefix:local"; an unknown prefix throws. */
    public static QName createQName(String qname, NamespaceService namespaceService) {
        if (qname.startsWith("{")) {
            int end = qname.indexOf('}');
            return createQName(qname.substring(1, end), qname.substring(end + 1));
        }
        int colon = qname.indexOf(':');
        String prefix = colon < 0 ? "" : qname.substring(0, colon);
        String uri = namespaceService.getNamespaceURI(prefix);
        if (uri == null) {
            throw new AlfrescoRuntimeException("unknown namespace prefix '" + prefix + "'");
        }
        return new QName(uri, qname.substring(colon + 1), prefix);
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    /**
     * An unknown namespace URI gives a QName with a null prefix in this stub, unlike Alfresco,
     * which throws a NamespaceException.
     */
    public QName getPrefixedQName(NamespaceService namespaceService) {
        return new QName(namespaceURI, localName, namespaceService.getPrefix(namespaceURI));
    }

    public String getPrefixString() {
        return prefix == null ? toString() : prefix + ":" + localName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QName && ((QName) o).namespaceURI.equals(namespaceURI) && ((QName) o).localName.equals(localName);
    }

    @Override
    public int hashCode() {
        return namespaceURI.hashCode() * 31 + localName.hashCode();
    }

    @Override
    public String toString() {
        return "{" + namespaceURI + "}" + localName;
    }
}
