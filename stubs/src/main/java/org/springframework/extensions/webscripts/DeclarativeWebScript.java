// Plain stand-in for the web script framework, written from this module's calls.
package org.springframework.extensions.webscripts;

import java.util.Map;

/** A web script whose model is rendered by the template beside its descriptor. */
public abstract class DeclarativeWebScript {

    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        return null;
    }
}
