// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.repository;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.namespace.NamespaceService;

/** The associations from the store root down to a node. */
public class Path {
    private final List<ChildAssociationRef> elements = new ArrayList<ChildAssociationRef>();

    public Path(List<ChildAssociationRef> elements) {
        this.elements.addAll(elements);
    }

    public List<ChildAssociationRef> getElements() {
        return elements;
    }

    /** For example "/app:company_home/cm:Sales". */
    public String toPrefixString(NamespaceService namespaceService) {
        StringBuilder sb = new StringBuilder();
        for (ChildAssociationRef element : elements) {
            sb.append('/').append(element.getQName().getPrefixedQName(namespaceService).getPrefixString());
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
