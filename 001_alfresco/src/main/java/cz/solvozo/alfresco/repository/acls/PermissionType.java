/*
 * Three access levels, valued 0 to 2, parsed from the one-letter codes d, r and f in any case.
 */
package cz.solvozo.alfresco.repository.acls;

public enum PermissionType {
    DISABLED(0),
    READ(1),
    FULL(2);

    private int value;

    private PermissionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Any other input, including null, throws a checked Exception that names the value.
     */
    public static PermissionType parse(String str) throws Exception {
        if ("d".equalsIgnoreCase(str)) {
            return DISABLED;
        } else if ("r".equalsIgnoreCase(str)) {
            return READ;
        } else if ("f".equalsIgnoreCase(str)) {
            return FULL;
        } else {
            throw new Exception(String.format("unsuported permission type '%1$s'", str));
        }
    }
}
