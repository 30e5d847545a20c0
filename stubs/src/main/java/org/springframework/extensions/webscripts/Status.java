// Plain stand-in for the web script framework, written from this module's calls.
package org.springframework.extensions.webscripts;

/**
 * This stub keeps only code, message, redirect and location; the framework's Status also carries
 * an exception and a setter taking a code with a message.
 */
public class Status {
    public static final int STATUS_OK = 200;
    public static final int STATUS_INTERNAL_SERVER_ERROR = 500;

    private int code = STATUS_OK;
    private String message;
    private boolean redirect;
    private String location;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
