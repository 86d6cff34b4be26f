/*
 * Checks app startup in two cases: with external storage mounted, the engine initializes and the
 * Analysis, Mappings and Samples folders exist under the app's external files dir; without
 * storage, the engine stays off and a toast explains why.
 */
package com.evlevan.crossdj;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrossDJApplicationTest {

    @Test
    public void startsTheEngineWithStorageMounted() {
        // Host.start mounts storage and resets the app's statics before the lazily loaded app is
        // first created, so startup sees mounted storage.
        Application app = Host.start();

        assertTrue(app instanceof CrossDJApplication);
        assertTrue(CrossDJApplication.nativeInitialized);
        File files = app.getExternalFilesDir(null);
        for (String dir : new String[]{"Analysis", "Mappings", "Samples"})
            assertTrue(dir, new File(files, dir).isDirectory());
    }

    @Test
    public void failsToStartTheEngineWithoutStorage() {
        // Set before getApplication because the app starts lazily on first use, so it reads the
        // removed state during its own startup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RuntimeEnvironment.getApplication();

        assertFalse(CrossDJApplication.nativeInitialized);
        // With startup aborted, the shared engine wrapper exists but never got a recorder.
        assertNull(CrossDJApplication.cross.getRecorder());
        assertEquals("The external memory storage is not mounted. You may have to disable USB Memory Storage",
                ShadowToast.getTextOfLatestToast());
    }
}
