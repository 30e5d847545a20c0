// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.model;

public class FileNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileNotFoundException(String msg) {
        super(msg);
    }
}
