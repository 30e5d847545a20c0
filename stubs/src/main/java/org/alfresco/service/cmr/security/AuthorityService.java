// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Users and groups of the host's users file: one line "user=password,GROUP_A,GROUP_B" a user.
 */
public class AuthorityService {
    public static final String ADMIN_GROUP = "GROUP_ALFRESCO_ADMINISTRATORS";

    private final Map<String, String> passwords = new LinkedHashMap<String, String>();
    private final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();

    /**
     * Unlike Alfresco, where AuthorityService is an interface over the repository, users and
     * groups here come only from a properties file read once at construction, and a missing file
     * leaves no users.
     */
    public AuthorityService(File usersFile) throws IOException {
        Properties props = new Properties();
        if (usersFile.exists()) {
            InputStream is = new FileInputStream(usersFile);
            try {
                props.load(is);
            } finally {
                is.close();
            }
        }
        for (String user : props.stringPropertyNames()) {
            String[] items = props.getProperty(user).split(",");
            passwords.put(user, items[0].trim());
            Set<String> userGroups = new LinkedHashSet<String>();
            for (int i = 1; i < items.length; i++) {
                userGroups.add(items[i].trim());
            }
            groups.put(user, userGroups);
        }
    }

    public Set<String> getUserNames() {
        return passwords.keySet();
    }

    /** null for a user not in the file */
    public String getPassword(String userName) {
        return passwords.get(userName);
    }

    public Set<String> getAuthoritiesForUser(String userName) {
        Set<String> result = groups.get(userName);
        return result == null ? Collections.<String>emptySet() : result;
    }

    public boolean isAdminAuthority(String userName) {
        return getAuthoritiesForUser(userName).contains(ADMIN_GROUP);
    }
}
