package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.host.Host;
import kd.bos.host.HostRunner;

/** Drives the host as a user does: fresh host per test, typed commands, what they printed. */
public abstract class HostTestSupport {

    @BeforeEach
    void resetHost() {
        Host.reset();
    }

    /** Runs the commands and returns the lines they printed. */
    protected static List<String> run(String... commands) {
        int from = Host.LINES.size();
        for (String command : commands) {
            HostRunner.run(command);
        }
        return new ArrayList<>(Host.LINES.subList(from, Host.LINES.size()));
    }

    protected static void assertPrinted(List<String> lines, String expected) {
        assertTrue(lines.contains(expected), () -> "missing: " + expected + "\nin:\n" + String.join("\n", lines));
    }

    protected static void assertNotPrinted(List<String> lines, String unexpected) {
        assertTrue(!lines.contains(unexpected), () -> "unexpected: " + unexpected + "\nin:\n" + String.join("\n", lines));
    }

    /** The last line that starts with this text. */
    protected static String lastLine(List<String> lines, String start) {
        return lines.stream().filter(l -> l.startsWith(start)).reduce((first, second) -> second)
                .orElseThrow(() -> new AssertionError("no line starts with " + start + "\nin:\n" + String.join("\n", lines)));
    }

    /** The line that starts with this text. */
    protected static String line(List<String> lines, String start) {
        return lines.stream().filter(l -> l.startsWith(start)).findFirst()
                .orElseThrow(() -> new AssertionError("no line starts with " + start + "\nin:\n" + String.join("\n", lines)));
    }
}
