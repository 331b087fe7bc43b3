package io.toro.martini.ipackage;

import io.toro.properties.ToroProperties;

import java.nio.file.Path;

/**
 * What is known of a package, kept in its folder.
 */
public final class PackageInfo {

    private final ToroProperties packageProperties;

    PackageInfo(Path directory) {
        this.packageProperties = new ToroProperties(directory.resolve("package.properties"));
    }

    /**
     * The properties in the package's {@code package.properties} file.
     */
    public ToroProperties getPackageProperties() {
        return packageProperties;
    }
}
