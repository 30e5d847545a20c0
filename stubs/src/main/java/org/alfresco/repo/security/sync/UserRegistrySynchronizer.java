// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.repo.security.sync;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.PersonService;

/** Creates a person for each user name of the registry file (one a line, '#' lines skipped). */
public class UserRegistrySynchronizer {
    private final File registryFile;
    private final PersonService personService;

    public UserRegistrySynchronizer(File registryFile, PersonService personService) {
        this.registryFile = registryFile;
        this.personService = personService;
    }

    public void synchronize(boolean forceUpdate, boolean isFullSync, final boolean splitTxns) {
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() throws IOException {
                for (String line : Files.readAllLines(registryFile.toPath(), StandardCharsets.UTF_8)) {
                    String user = line.trim();
                    if (!user.isEmpty() && !user.startsWith("#")) {
                        personService.createPerson(user);
                    }
                }
                return null;
            }
        });
    }
}
