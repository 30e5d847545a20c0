// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.web.auth;

public class TicketCredentials implements WebCredentials {
    private static final long serialVersionUID = 1L;
    private final String ticket;

    public TicketCredentials(String ticket) {
        this.ticket = ticket;
    }

    public String getTicket() {
        return ticket;
    }
}
