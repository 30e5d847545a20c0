/*
 * Checked exception that carries a message together with the exception that caused it.
 */
package cz.solvozo.alfresco.db.dao;

public class DaoException extends Exception {

    private static final long serialVersionUID = 4730146322519032275L;

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
