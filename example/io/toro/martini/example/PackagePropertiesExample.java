package io.toro.martini.example;

import io.toro.martini.PackageMethods;
import io.toro.martini.PackageMethods.MartiniPackageSetter;
import io.toro.martini.ipackage.MartiniPackage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Does the host's part for one service: makes the package in the folder given first current for
 * this thread, then saves and prints each {@code key=value} given after it through the one-liners.
 */
public final class PackagePropertiesExample {

    public static void main(String[] args) throws IOException {
        final Path directory = Files.createDirectories(Path.of(args[0]));
        MartiniPackageSetter.setPackage(new MartiniPackage(directory));
        try {
            for (int i = 1; i < args.length; i++) {
                final String[] pair = args[i].split("=", 2);
                PackageMethods.savePackageProperty(pair[0], pair[1]);
            }
            for (int i = 1; i < args.length; i++) {
                final String key = args[i].split("=", 2)[0];
                System.out.println(key + ": " + PackageMethods.getPackageProperty(key)
                    + " " + Arrays.toString(PackageMethods.getPackagePropertyArray(key)));
            }
        } finally {
            MartiniPackageSetter.removePackage();
        }
    }
}
