/*
 * Result of packaging a job: output path, name, version, entry class, and class and resource
 * counts.
 */
package ch.so.agi.gretl.packager;

import java.nio.file.Path;

public final class JobPackageBuilder {
    public record PackageResult(Path output, String name, String version, String entryClass, int classCount, int resourceCount) {
    }
}
