package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * Configuration of the project as the web API's "/version" answers it.
 */
@OAModel
public class ProjectConfiguration {

    private VersionInfo versionInfo;

    public VersionInfo getVersionInfo() {
        // May be null when the answer carries no version info.
        return versionInfo;
    }

    /**
     * The newest version of the app.
     */
    @OAModel
    public static class VersionInfo {

        private String version;

        public String getVersion() {
            return version;
        }
    }
}
