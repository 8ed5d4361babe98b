/*
 * packageJob throws a PackageException with code UNAVAILABLE and the cli.error.unavailable
 * message, in the locale given to the constructor.
 */
package ch.so.agi.gretl.packager;

import ch.so.agi.gretl.i18n.Messages;

import java.nio.file.Path;
import java.util.Locale;

/** Placeholder: packaging is not part of this build. */
public final class JobPackager {
    private final Locale locale;

    public JobPackager(String runtimeVersion, Locale locale) {
        this.locale = locale;
    }

    public JobPackageBuilder.PackageResult packageJob(Path descriptor, Path output) {
        throw new PackageException("UNAVAILABLE", Messages.get(locale, "cli.error.unavailable"));
    }
}
