/*
 * Resolves the package bound to the calling thread and reads or writes that package's
 * ToroProperties. Each thread keeps a stack of packages in an inheritable thread-local.
 * MartiniPackageSetter pushes a package on setPackage and pops it on removePackage, so a nested
 * set/remove pair brings back the outer package, and getPackage always sees the top entry. The
 * property helpers call getPackage first and throw IllegalStateException when nothing is bound, so
 * setPackage must run on the same thread before them. A child thread starts with its own stack
 * that holds only the parent's current top package.
 */
package io.toro.martini;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.util.EnhancedStack;
import io.toro.properties.ToroProperties;

/**
 * Package helper methods
 */
public final class PackageMethods {

    /**
     * Thread-local for storing the current context's package
     */
    static ThreadLocal<EnhancedStack<MartiniPackage>> context = new PackageInheritableThreadLocal();

    /**
     * Returns null rather than throwing when the thread has no stack. This is the normal unbound
     * state, because removePackage removes the thread-local once its stack becomes empty.
     */
    @GloopParameter("the current context's package")
    @GloopComment("Get the package assigned to the current context.")
    public static MartiniPackage getPackage() {
        final EnhancedStack<MartiniPackage> packageStack = context.get();
        if (packageStack == null) {
            return null;
        }
        // An empty stack gives an empty Optional, so it maps to null just like a missing stack.
        return packageStack.peek().orElse(null);
    }

    @GloopParameter("the property's assigned value")
    @GloopComment("<p>Save a package property.</p>\n" +
        "<p>\n" +
        "Package properties are local only to a package.\n" +
        "This one-liner saves the property to the package in the current context;\n" +
        "specifically in the package's {@code package.properties} file.\n" +
        "</p>\n" +
        "<p>Example usage:\n<pre>\n'key'.saveTOROProperty('value')\n</pre>\n" +
        "</p>")
    public static String savePackageProperty(
        @GloopParameter(name = "key", value = "the property key") String key,
        @GloopParameter(name = "value", value = "the property value") String value) {
        // The value is set on the current package's ToroProperties object, and the same value
        // passed in is returned unchanged.
        final MartiniPackage martiniPackage = getPackage();
        if (martiniPackage != null) {
            martiniPackage.getInfo().getPackageProperties().setProperty(key, value);
            return value;
        }

        // Reached only when no package is bound to this thread.
        throw new IllegalStateException("No package has been set, cannot save properties");
    }

    @GloopComment("<p>Add a comment to a package property, useful for providing a description of the property.</p>\n" +
        "<p>\n" +
        "Package properties are local only to a package.\n" +
        "This one-liner saves the property comment to the package in the current context;\n" +
        "specifically in the package's {@code package.properties} file.\n" +
        "</p>\n" +
        "Example usage:\n" +
        "<pre>\n" +
        "'key'.savePackagePropertyComment('This is a comment describing a property.')\n" +
        "</pre>\n" +
        "</p>")
    public static void savePackagePropertyComment(
        @GloopParameter(name = "key", value = "the property key") String key,
        @GloopParameter(name = "comment", value = "the comment to the key") String comment) {
        final MartiniPackage martiniPackage = getPackage();
        if (martiniPackage != null) {
            // The comment is attached to the key through ToroProperties.setComment on the bound
            // package's properties.
            martiniPackage.getInfo().getPackageProperties().setComment(key, comment);
            return;
        }

        throw new IllegalStateException("No package has been set, cannot save properties");
    }

    @GloopParameter("package property comment")
    @GloopComment("<p>Get the comment of a package property, useful for understanding the property's purpose.</p>\n" +
        "<p>\n" +
        "Package properties are local only to a package.\n" +
        "This one-liner fetches the property comment from the package in the current context;\n" +
        "specifically in the package's {@code package.properties} file.\n" +
        "</p>\n" +
        "<p>\n" +
        "Example usage:\n" +
        "<pre>\n" +
        "'key'.getPackagePropertyComment()\n" +
        "</pre>\n" +
        "</p>")
    public static String getPackagePropertyComment(
        @GloopParameter(name = "key", value = "the property key") String key) {
        final MartiniPackage martiniPackage = getPackage();
        if (martiniPackage != null) {
            // If the key has no comment, the empty Optional from getComment becomes null.
            return martiniPackage.getInfo().getPackageProperties().getComment(key).orElse(null);
        }

        throw new IllegalStateException("No package has been set, cannot save properties");
    }

    @GloopParameter("the property value, or {@code defaultValue} if the property doesn't exist")
    @GloopComment("<p>\n" +
        "Get the value of a package property as an array.\n" +
        "Every comma-separated value in the property is assigned to one array element.\n" +
        "</p>\n" +
        "<p>\n" +
        "Package properties are local only to a package.\n" +
        "This one-liner fetches the property from the package in the current context;\n" +
        "specifically in the package's {@code package.properties} file.\n" +
        "</p>\n" +
        "<p>\n" +
        "Example usage:\n" +
        "<pre>\n" +
        "'key'.getPackagePropertyArray(['default', 'values'])\n" +
        "</pre>\n" +
        "</p>")
    public static String[] getPackagePropertyArray(
        @GloopParameter(name = "key", value = "the property key") String key,
        @GloopParameter(name = "defaultValue", value = "the value to return if the property doesn't exist")
        String[] defaultValue) {
        final MartiniPackage martiniPackage = getPackage();
        if (martiniPackage != null) {
            // Conversion of the stored value to String[] is left to ToroProperties.get, with the
            // target class as an argument. The defaultValue is passed through unchanged, so
            // ToroProperties decides when it applies.
            return martiniPackage.getInfo().getPackageProperties().get(String[].class, key, defaultValue);
        }

        throw new IllegalStateException("No package has been set, cannot get properties");
    }

    @GloopParameter("the property value, or {@code null} if the property doesn't exist")
    @GloopComment("<p>\n" +
        "Get the value of a package property as an array.\n" +
        "Every comma-separated value in the property is assigned to one array element.\n" +
        "</p>\n" +
        "<p>\n" +
        "Package properties are local only to a package.\n" +
        "This one-liner fetches the property from the package in the current context;\n" +
        "specifically in the package's {@code package.properties} file.\n" +
        "</p>\n" +
        "<p>\n" +
        "Example usage:\n" +
        "<pre>\n" +
        "'key'.getPackagePropertyArray()\n" +
        "</pre>\n" +
        "</p>")
    public static String[] getPackagePropertyArray(
        @GloopParameter(name = "key", value = "the property key") String key) {
        // Delegates with a null default, so this overload still throws IllegalStateException when
        // no package is bound.
        return getPackagePropertyArray(key, null);
    }

    @GloopParameter("the property value, or {@code null} if the property doesn't exist")
    @GloopComment("<p>Get the value of a package property.</p>\n" +
        "<p>\n" +
        "Package properties are local only to a package.\n" +
        "This one-liner fetches the property from the package in the current context;\n" +
        "specifically in the package's {@code package.properties} file.\n" +
        "</p>\n" +
        "<p>Example usage:\n<pre>\n'key'.getPackageProperty()\n</pre>\n" +
        "</p>")
    public static String getPackageProperty(
        @GloopParameter(name = "key", value = "the property key") String key) {
        // Delegates with a null default, so it fails in the same way as the two-argument form when
        // no package is bound.
        return getPackageProperty(key, null);
    }

    @GloopParameter("the property value, or {@code defaultValue} if the property doesn't exist")
    @GloopComment("<p>Get the value of a package property.</p>\n" +
        "<p>\n" +
        "Package properties are local only to a package.\n" +
        "This one-liner fetches the property from the package in the current context;\n" +
        "specifically in the package's {@code package.properties} file.\n" +
        "</p>\n" +
        "<p>Example usage:\n<pre>\n'key'.getPackageProperty('defaultValue')\n</pre>\n" +
        "</p>")
    public static String getPackageProperty(
        @GloopParameter(name = "key", value = "the property key") String key,
        @GloopParameter(name = "defaultValue", value = "the value to return if the property doesn't exist")
        String defaultValue) {
        final MartiniPackage martiniPackage = getPackage();
        if (martiniPackage != null) {
            // Both the lookup and the fallback to defaultValue are handled by
            // ToroProperties.getString.
            return martiniPackage.getInfo().getPackageProperties().getString(key, defaultValue);
        }

        throw new IllegalStateException("No package has been set, cannot get properties");
    }

    @GloopParameter("the property's assigned value")
    @GloopComment("<p>Delete a package property.<p/>\n" +
        "<p>\n" +
        "Package properties are local only to a package.\n" +
        "This one-liner removes the property from the package in the current context;\n" +
        "specifically in the package's {@code package.properties} file.\n" +
        "</p>\n" +
        "Example usage:\n" +
        "<pre>\n" +
        "'key'.removePackageProperty()\n" +
        "</pre>\n" +
        "</p>")
    public static String removePackageProperty(
        @GloopParameter(name = "key", value = "the property key") String key) {
        final MartiniPackage martiniPackage = getPackage();
        if (martiniPackage != null) {
            final ToroProperties properties = martiniPackage.getInfo().getPackageProperties();

            // The old value is read before clearing so it can be returned. Clearing first would
            // make it unreadable. For a missing key, the result is whatever getString returns.
            final String oldValue = properties.getString(key);
            properties.clearProperty(key);
            return oldValue;
        }

        throw new IllegalStateException("No package has been set, cannot get properties");
    }

    /**
     * Every non-null setPackage on a thread should be matched by one removePackage on that thread.
     * If not, the package stays on the stack, and later getPackage calls on that thread keep
     * seeing it.
     */
    public static final class MartiniPackageSetter {

        public static void setPackage(MartiniPackage martiniPackage) {
            // A null argument pops one level instead of pushing. So setPackage(null) undoes only
            // the most recent setPackage, not every level.
            if (martiniPackage == null) {
                removePackage();
                return;
            }

            // The stack is created lazily on the first push for this thread.
            EnhancedStack<MartiniPackage> packageStack = context.get();
            if (packageStack == null) {
                packageStack = new EnhancedStack<>();
                context.set(packageStack);
            }
            // If this is the same instance as the current top, EnhancedStack only raises that
            // entry's count. Setting one package twice in a row therefore takes two removePackage
            // calls to undo.
            packageStack.push(martiniPackage);
        }

        public static void removePackage() {
            final EnhancedStack<MartiniPackage> packageStack = context.get();
            if (packageStack == null) {
                return;
            }

            // The guard keeps pop from running on an empty stack.
            if (!packageStack.empty()) {
                packageStack.pop();
            }

            // Once the last level is popped, the thread-local is removed, so getPackage returns
            // null again. Example: set(A), set(B), remove leaves A on top. A second remove empties
            // the stack and removes the context.
            if (packageStack.empty()) {
                context.remove();
            }
        }
    }

    /**
     * The JDK calls childValue on the creating thread when a new Thread is constructed, and uses
     * the result as the new thread's starting value.
     */
    static final class PackageInheritableThreadLocal extends InheritableThreadLocal<EnhancedStack<MartiniPackage>> {

        @Override
        protected EnhancedStack<MartiniPackage> childValue(EnhancedStack<MartiniPackage> parentValue) {
            if (parentValue == null) {
                return null;
            }
            // The child gets a new stack instead of sharing the parent's, so pushes and pops in
            // either thread do not affect the other. Only the top package is copied, with a count
            // of one. A parent whose stack exists but is empty hands the child an empty stack.
            final EnhancedStack<MartiniPackage> stack = new EnhancedStack<>();
            parentValue.peek().ifPresent(stack::push);
            return stack;
        }
    }
}
