// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.util;

import java.util.List;

import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.Path;

public class PathUtil {

    /** Association local names joined by '/', the node's own one only when showLeaf is set. */
    public static String getDisplayPath(Path path, boolean showLeaf) {
        List<ChildAssociationRef> elements = path.getElements();
        int end = showLeaf ? elements.size() : elements.size() - 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < end; i++) {
            sb.append('/').append(elements.get(i).getQName().getLocalName());
        }
        return sb.toString();
    }
}
