package kd.mmc.pom.formplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.List;

import kd.bos.runner.Runner;

/** Runs a script through the runner and checks the lines it prints. */
public final class Scripts {
    private Scripts() {
    }

    public static List<String> run(String script) {
        return Runner.run(script);
    }

    /** Each expected line is printed, in this order (other lines may come between). */
    public static void assertLines(List<String> out, String... expected) {
        // The search resumes after the previous match. Expected lines must appear in this order,
        // and an expected line listed twice needs two printed copies.
        int at = 0;
        for (String e : expected) {
            int found = -1;
            for (int i = at; i < out.size(); i++) {
                if (out.get(i).equals(e)) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                fail("missing line: " + e + "\nprinted:\n" + String.join("\n", out));
            }
            at = found + 1;
        }
    }

    /** No printed line starts with the prefix. */
    public static void assertNone(List<String> out, String prefix) {
        for (String line : out) {
            // A prefix match, so "show" also rules out any longer line starting with it.
            assertFalse("unexpected line: " + line + "\nprinted:\n" + String.join("\n", out), line.startsWith(prefix));
        }
    }

    /** The printed form data (the last line), without its "data " prefix. */
    public static String data(List<String> out) {
        // Output must not be empty. substring(5) drops the 5 characters of "data ".
        return out.get(out.size() - 1).substring(5);
    }
}
