// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.namespace;

import java.util.LinkedHashMap;
import java.util.Map;

/** Prefixes of the models the stand-in knows. */
public class NamespaceService {
    public static final String ALFRESCO_URI = "http://www.alfresco.org";
    public static final String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";
    public static final String APP_MODEL_1_0_URI = "http://www.alfresco.org/model/application/1.0";
    public static final String SYSTEM_MODEL_1_0_URI = "http://www.alfresco.org/model/system/1.0";

    private final Map<String, String> uris = new LinkedHashMap<String, String>();

    public NamespaceService() {
        uris.put("cm", CONTENT_MODEL_1_0_URI);
        uris.put("app", APP_MODEL_1_0_URI);
        uris.put("sys", SYSTEM_MODEL_1_0_URI);
    }

    /** Returns null for an unknown prefix. */
    public String getNamespaceURI(String prefix) {
        return uris.get(prefix);
    }

    public String getPrefix(String uri) {
        for (Map.Entry<String, String> e : uris.entrySet()) {
            if (e.getValue().equals(uri)) {
                return e.getKey();
            }
        }
        return null;
    }
}
