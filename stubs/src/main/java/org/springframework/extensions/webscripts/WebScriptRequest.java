// Plain stand-in for the web script framework, written from this module's calls.
package org.springframework.extensions.webscripts;

public interface WebScriptRequest {
    String getParameter(String name);

    /** The request's URL below the service context, with its query. */
    String getURL();

    /** For example "/alfresco/service". */
    String getServiceContextPath();
}
