package com.solvara.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.solvara.android.simulated.SimulatedDevice;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would: the manifest's Application, then its MAIN/LAUNCHER
 * activity, then the screen that one opens, with the simulated devices of stubs/ in reach. Not
 * matched by Surefire's default includes, so plain `mvn test` skips it; run with
 * `mvn -q test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The simulated devices and firmware server (stubs/) stand in for the hardware.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Installed before the launch, so the app finds them from its first screen on.
        SimulatedDevice.installDefaults(app);
        Activity screen = AppTestSupport.startApp();
        System.out.println("Screen: " + screen.getClass().getName());
        // This test asserts nothing: it passes whenever the launch does not throw. The dump and
        // screenshot show the outcome.
        AppTestSupport.dump(screen.getWindow().getDecorView(), "");
        File png = AppTestSupport.screenshot(screen, "AppLaunch");
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
