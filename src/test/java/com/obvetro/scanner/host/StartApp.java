package com.obvetro.scanner.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Main class of `mvn -q -Pstart`: runs LaunchScreen.show under Robolectric and exits (SDK threads are non-daemon). */
public final class StartApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(LaunchScreen.class, "show"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
