/*
 * Everything a check, plan or run needs; CliOptions builds it only for those three commands.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.runtime.logging.LoggingConfig;

import java.nio.file.Path;
import java.util.List;

public record JobOptions(Mode mode, Path job, String target, Path paramsFile, List<String> params, LoggingConfig logging,
                         String graph, Path output, String language) {
    public enum Mode { RUN, CHECK, PLAN }
}
