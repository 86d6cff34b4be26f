package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cloudservice.CloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * The app's start under Robolectric (README: mvn -q test -Dtest=StartApp): puts the host in a phone's
 * state, runs the cloud replacement on this machine, then launches the manifest's MAIN/LAUNCHER
 * activity and leaves it resumed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = Host.start();
        CloudService.start(new File(app.getExternalFilesDir(null), "Cloud"), 8642);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
            assertTrue(controller.get().getWindow().getDecorView().isShown());
            System.out.println("Started " + main.getSimpleName() + ": resumed");
        } finally {
            CloudService.stop();
        }
    }
}
