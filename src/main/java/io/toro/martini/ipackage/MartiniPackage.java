package io.toro.martini.ipackage;

import java.nio.file.Path;

/**
 * A package: a folder whose services share the package's properties.
 */
public final class MartiniPackage {

    private final PackageInfo info;

    public MartiniPackage(Path directory) {
        this.info = new PackageInfo(directory);
    }

    public PackageInfo getInfo() {
        return info;
    }
}
