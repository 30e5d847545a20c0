/*
 * Holds one ACL entry: a group, a repository path and a permission level.
 * ExcelPermissionServiceImpl splits its entries into lists by permission level, then matches them
 * against a user's groups and a node's display path through PathRelator. Every path is normalized
 * on the way in, by the constructor and the setter alike, so entries compare by a single form.
 */
package cz.solvozo.alfresco.repository.acls;

import cz.solvozo.alfresco.repository.acls.PathRelator.PathRelation;

public class GroupPathPermission {

    private String group;
    private String path;
    private PermissionType permission;

    public GroupPathPermission() {
    }

    public GroupPathPermission(String group, String path, PermissionType permissionType) {
        this.group = group;
        setPath(path);
        this.permission = permissionType;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = getNormalizedPath(path);
    }

    public PermissionType getPermission() {
        return permission;
    }

    public void setPermission(PermissionType permission) {
        this.permission = permission;
    }

    /**
     * Ensures a leading slash, no trailing slash and a /company_home prefix, e.g. "docs/" becomes
     * "docs", then "/docs", then "/company_home/docs"; null becomes "/company_home".
     */
    private String getNormalizedPath(String path) {
        if (path == null) {
            return "/"; // Root
        }
        // Strip trailing slashes
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        // Add leading slash
        if (!path.startsWith("/") && path.length() > 0) {
            path = "/" + path;
        }
        // add the rest of the path, if missing
        if (!path.startsWith("/company_home")) {
            path = "/company_home" + path;
        }
        return path;
    }

    @Override
    public String toString() {
        return String.format("(group=%1$s, path=%2$s, permission=%3$s)", group, path, permission);
    }

    @Override
    public boolean equals(Object o) {
        // Two entries with null path and null group are equal whatever their permission, which
        // matches hashCode returning 0 for that case; otherwise path, group and permission must
        // all match.
        if (o != null && o instanceof GroupPathPermission) {
            GroupPathPermission gpp = (GroupPathPermission) o;
            if (path == null && gpp.path == null && group == null && gpp.group == null) {
                return true;
            } else if (path != null && path.equals(gpp.path) && group != null && group.equals(gpp.group) && this.permission == gpp.permission) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (path == null && group == null) {
            return 0;
        } else {
            int hash = (path == null) ? 1 : 13 + path.hashCode();
            hash = (group != null) ? hash * 17 + group.hashCode() : hash;
            hash = hash * 17 + permission.getValue();
            return hash;
        }
    }

    /**
     * Paths are only related when group and permission level both match; any other pair is
     * reported as DIFFERENT without comparing paths.
     */
    public PathRelation relate(GroupPathPermission gpp) {
        return (this.group.equals(gpp.group) && this.permission == gpp.permission)
                ? PathRelator.relate(this.path, gpp.path)
                : PathRelation.DIFFERENT;
    }
}
