package be.syvirex.m.console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Start command for a person: runs the app under Robolectric and drives it from stdin.
 *
 * <pre>mvn -q test-compile exec:exec@console</pre>
 *
 * The work is done by {@link ConsoleSession}, a Robolectric "test" (so it gets the sandbox,
 * the manifest and the compiled resources); JUnitCore just runs it.
 */
public final class AppConsole {
    private AppConsole() {}

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ConsoleSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        // Volley dispatcher threads and the like are not daemons: end the JVM explicitly.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
