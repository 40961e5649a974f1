/* Stand-in for the Fabric loader's loaded mod: its metadata read from fabric.mod.json. */
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

public final class ModContainer {
    private final JsonObject json;
    private final Version version;

    ModContainer(JsonObject json) throws VersionParsingException {
        this.json = json;
        // A version string that is not semantic fails here, whereas Fabric keeps it as a plain
        // string version.
        this.version = SemanticVersion.parse(json.get("version").getAsString());
    }

    JsonObject json() {
        return json;
    }

    public Metadata getMetadata() {
        return new Metadata();
    }

    public final class Metadata {
        public String getId() {
            return json.get("id").getAsString();
        }

        public Version getVersion() {
            return version;
        }
    }
}
