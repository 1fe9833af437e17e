package com.solvara.android;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would: the manifest's Application, then its MAIN/LAUNCHER
 * activity, then the screen that one opens. Not matched by Surefire's default includes, so plain
 * `mvn test` skips it; run with
 * `mvn -q test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity screen = AppTestSupport.startApp();
        System.out.println("Screen: " + screen.getClass().getName());
        AppTestSupport.dump(screen.getWindow().getDecorView(), "");
        File png = AppTestSupport.screenshot(screen, "AppLaunch");
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
