/*
 * Runs the CLI end to end in a temporary folder, with German forced through GRETL_LANGUAGE. JOB
 * declares two tasks: stage copies the file named by the source parameter into stage, and publish
 * depends on stage and copies stage/input.csv into out.
 */
package ch.so.agi.gretl.cli;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GretlCliTest {
    private static final String JOB = "fileCopy('stage') { from = params.source; into = 'stage' }\n"
            + "fileCopy('publish') { dependsOn 'stage'; from = 'stage/input.csv'; into = 'out' }";

    @TempDir
    Path dir;

    private String expect(int exit, String text, String job, String... args) throws IOException {
        Files.writeString(dir.resolve("job.groovy"), job);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both streams share one buffer, so the expected text may appear on either; the full
        // output is returned for exact comparisons.
        assertEquals(exit, new GretlCli(new PrintStream(out), new PrintStream(out), Map.of("GRETL_LANGUAGE", "de"), dir, getClass().getClassLoader()).run(args));
        assertTrue(out.toString().contains(text), out.toString());
        return out.toString();
    }

    @Test
    void helpVersionAndUsageErrors() throws IOException {
        expect(0, "gretl package job-package.json", JOB);
        expect(0, "gretl-runtime 0.1.0-SNAPSHOT", JOB, "--version");
        // An argument before any command word is a usage error, and --log-format json makes the
        // output JSON.
        expect(2, "\"exit_code\":2", JOB, "frobnicate", "--log-format", "json");
        expect(2, "pdf", JOB, "operations", "--format", "pdf");
    }

    @Test
    void operations() throws IOException {
        expect(0, "Standard=false", JOB, "operations", "fileCopy");
        expect(2, "Meinten Sie fileCopy?", JOB, "operations", "copy");
    }

    @Test
    void checkWithDefinitionErrors() throws IOException {
        expect(0, "2 Aufgaben", JOB, "check", "job.groovy", "--param", "source=input.csv");
        expect(2, "Parameter fehlt: source", JOB, "check", "job.groovy");
        expect(2, "job.groovy:3", "fileCopy('a') {\n  into = 'x'\n  form = 1\n}", "check", "job.groovy");
        // Adding dependsOn 'publish' to stage closes the loop from stage to publish and back.
        expect(2, "TASK_CYCLE", JOB.replace("'stage' }", "'stage'; dependsOn 'publish' }"), "check", "job.groovy", "--param", "source=x");
        expect(2, "DSL_SYNTAX", "fileCopy('a' {", "check", "job.groovy");
    }

    @Test
    void plan() throws IOException {
        expect(0, "[stage] --> [publish]", JOB, "plan", "job.groovy", "--param", "source=x", "--graph", "plantuml");
        // With a target only stage is visited, and without --graph each task prints as id and
        // symbol.
        assertEquals("stage (fileCopy)\n", expect(0, "", JOB, "plan", "job.groovy", "--param", "source=x", "--target", "stage"));
    }

    @Test
    void run() throws IOException {
        Files.writeString(dir.resolve("input.csv"), "a;b");
        // Two tasks with a started and a finished event each give four JSON events.
        expect(0, "\"sequence\":4", JOB, "run", "job.groovy", "--param", "source=input.csv", "--log-format", "json");
        assertEquals("a;b", Files.readString(dir.resolve("out/input.csv")));
        // The second run finds stage/input.csv already present and overwrite is false, so stage
        // fails and the exit code is 1.
        expect(1, "Aufgabe stage fehlgeschlagen", JOB, "run", "job.groovy", "--param", "source=input.csv");
    }
}
