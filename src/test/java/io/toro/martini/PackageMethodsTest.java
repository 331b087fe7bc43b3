/*
 * Exercises the per-thread package context and the property one-liners of PackageMethods against a
 * real package.properties in a temporary folder. Each test makes the current package a
 * MartiniPackage over that folder, calls the static one-liners, and checks the results through the
 * same API or by reading the file back with java.util.Properties. The context acts as a stack in
 * which each set needs its own remove, so the after-each hook drains it and no test starts with
 * another test's packages.
 */
package io.toro.martini;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.martini.PackageMethods.MartiniPackageSetter;
import io.toro.martini.ipackage.MartiniPackage;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class PackageMethodsTest {

    /**
     * JUnit gives each test a fresh folder, so package.properties is absent until a test saves
     * something.
     */
    @TempDir
    Path directory;

    @AfterEach
    void clearContext() {
        // One test may leave several sets behind, and a single remove would leak the rest into the
        // next test on this thread; the loop stops once getPackage reports null.
        while (PackageMethods.getPackage() != null) {
            MartiniPackageSetter.removePackage();
        }
    }

    private MartiniPackage setPackageInDirectory() {
        final MartiniPackage martiniPackage = new MartiniPackage(directory);
        MartiniPackageSetter.setPackage(martiniPackage);
        return martiniPackage;
    }

    /**
     * Reads the file apart from ToroProperties, so a passing assert proves the value reached disk
     * and is not only held in memory.
     */
    private Properties fileProperties() throws IOException {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(directory.resolve("package.properties"))) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Stack after the sets is outer, inner, inner; one remove still leaves inner current.
     */
    @Test
    void packageContextIsAStackOfCountedSets() {
        final MartiniPackage outer = new MartiniPackage(directory);
        final MartiniPackage inner = new MartiniPackage(directory.resolve("inner"));

        MartiniPackageSetter.setPackage(outer);
        assertSame(outer, PackageMethods.getPackage());
        MartiniPackageSetter.setPackage(inner);
        MartiniPackageSetter.setPackage(inner);
        assertSame(inner, PackageMethods.getPackage());
        MartiniPackageSetter.removePackage();
        assertSame(inner, PackageMethods.getPackage());
        // Here a null set undoes the second hold on inner, and outer shows again.
        MartiniPackageSetter.setPackage(null);
        assertSame(outer, PackageMethods.getPackage());

        MartiniPackageSetter.removePackage();
        assertNull(PackageMethods.getPackage());
        // Removing from an empty context is expected to leave it empty without throwing.
        MartiniPackageSetter.removePackage();
        assertNull(PackageMethods.getPackage());
    }

    @Test
    void childThreadStartsFromParentsCurrentPackageOnly() throws InterruptedException {
        final MartiniPackage earlier = new MartiniPackage(directory.resolve("earlier"));
        final MartiniPackage current = setPackageInDirectory();
        // The parent's stack becomes current, earlier, current.
        MartiniPackageSetter.setPackage(earlier);
        MartiniPackageSetter.setPackage(current);
        final AtomicReference<MartiniPackage> seen = new AtomicReference<>();
        // Starts non-null so that the later assertNull proves the child really wrote null.
        final AtomicReference<MartiniPackage> afterRemove = new AtomicReference<>(current);

        final Thread child = new Thread(() -> {
            seen.set(PackageMethods.getPackage());
            MartiniPackageSetter.setPackage(new MartiniPackage(directory.resolve("child")));
            // Two removes empty the child only if it began with current alone and not with earlier
            // beneath it.
            MartiniPackageSetter.removePackage();
            MartiniPackageSetter.removePackage();
            afterRemove.set(PackageMethods.getPackage());
        });
        child.start();
        // Waiting on the child makes its writes to the references visible before the asserts.
        child.join();

        assertSame(current, seen.get());
        assertNull(afterRemove.get());
        // The child's sets and removes leave the parent's stack untouched.
        assertSame(current, PackageMethods.getPackage());
        MartiniPackageSetter.removePackage();
        assertSame(earlier, PackageMethods.getPackage());
    }

    @Test
    void savedPropertyIsWrittenToThePackageFile() throws IOException {
        setPackageInDirectory();

        assertEquals("hello", PackageMethods.savePackageProperty("greeting", "hello"));

        assertEquals("hello", fileProperties().getProperty("greeting"));
        // A second package over the same folder loads the file anew, so this read proves the value
        // persisted.
        MartiniPackageSetter.setPackage(new MartiniPackage(directory));
        assertEquals("hello", PackageMethods.getPackageProperty("greeting"));
    }

    @Test
    void propertyIsReadWholeOrDefaulted() {
        setPackageInDirectory();
        // The comma-separated value is stored and read back whole, not split.
        PackageMethods.savePackageProperty("hosts", "alpha,beta,gamma");

        assertEquals("alpha,beta,gamma", PackageMethods.getPackageProperty("hosts"));
        // The default applies only when the key is absent.
        assertEquals("alpha,beta,gamma", PackageMethods.getPackageProperty("hosts", "fallback"));
        assertNull(PackageMethods.getPackageProperty("missing"));
        assertEquals("fallback", PackageMethods.getPackageProperty("missing", "fallback"));
    }

    @Test
    void propertyArrayIsSplitAtCommasOrDefaulted() {
        setPackageInDirectory();
        PackageMethods.savePackageProperty("hosts", "alpha,beta,gamma");
        final String[] fallback = {"default", "values"};

        // Only the array getter splits, giving three entries from two commas.
        assertArrayEquals(new String[] {"alpha", "beta", "gamma"}, PackageMethods.getPackagePropertyArray("hosts"));
        assertArrayEquals(new String[] {"alpha", "beta", "gamma"},
            PackageMethods.getPackagePropertyArray("hosts", fallback));
        assertNull(PackageMethods.getPackagePropertyArray("missing"));
        assertArrayEquals(fallback, PackageMethods.getPackagePropertyArray("missing", fallback));
    }

    @Test
    void commentStandsAboveItsKeyAndSurvivesReloadAndNewValue() throws IOException {
        setPackageInDirectory();
        PackageMethods.savePackageProperty("hosts", "alpha");
        PackageMethods.savePackagePropertyComment("hosts", "Hosts to call.");
        // Overwriting the value must keep the comment set before it.
        PackageMethods.savePackageProperty("hosts", "beta");

        final List<String> lines = Files.readAllLines(directory.resolve("package.properties"));
        // The first line starting with the key marks where the entry sits; its comment must be the
        // line directly above.
        final int keyLine = lines.indexOf(lines.stream().filter(line -> line.startsWith("hosts")).findFirst().get());
        assertEquals("# Hosts to call.", lines.get(keyLine - 1));

        // Reloading from disk proves the comment was written with the file, not only held in the
        // layout.
        MartiniPackageSetter.setPackage(new MartiniPackage(directory));
        assertEquals("Hosts to call.", PackageMethods.getPackagePropertyComment("hosts"));
        assertNull(PackageMethods.getPackagePropertyComment("missing"));
    }

    @Test
    void removedPropertyIsGoneFromTheFile() throws IOException {
        setPackageInDirectory();
        PackageMethods.savePackageProperty("greeting", "hello");
        PackageMethods.savePackageProperty("color", "blue");

        assertEquals("hello", PackageMethods.removePackageProperty("greeting"));

        final Properties properties = fileProperties();
        assertNull(properties.getProperty("greeting"));
        assertEquals("blue", properties.getProperty("color"));
        assertNull(PackageMethods.getPackageProperty("greeting"));
    }

    @Test
    void everyPropertyOneLinerNeedsAPackage() {
        // No package is set in this test, so every one-liner must fail rather than return null as
        // getPackage does.
        final List<Executable> oneLiners = List.of(
            () -> PackageMethods.savePackageProperty("key", "value"),
            () -> PackageMethods.savePackagePropertyComment("key", "comment"),
            () -> PackageMethods.getPackagePropertyComment("key"),
            () -> PackageMethods.getPackagePropertyArray("key"),
            () -> PackageMethods.getPackagePropertyArray("key", new String[0]),
            () -> PackageMethods.getPackageProperty("key"),
            () -> PackageMethods.getPackageProperty("key", "default"),
            () -> PackageMethods.removePackageProperty("key"));

        for (Executable oneLiner : oneLiners) {
            assertThrows(IllegalStateException.class, oneLiner);
        }
    }
}
