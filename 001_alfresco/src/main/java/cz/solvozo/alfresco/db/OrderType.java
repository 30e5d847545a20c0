/*
 * Sort directions for queries; toString returns the lowercase keyword, or null for NONE.
 */
package cz.solvozo.alfresco.db;

public enum OrderType {

    ASC("asc"),
    DESC("desc"),
    NONE(null);

    private String order;

    private OrderType(String order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return order;
    }
}
