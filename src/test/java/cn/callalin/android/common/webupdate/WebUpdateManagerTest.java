package cn.callalin.android.common.webupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.callalin.android.common.utils.DataUtils;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WebUpdateManagerTest {

    @After
    public void tearDown() {
        // Drops the override of the served module list, so other tests see the default data.
        StandIn.removeData("webmodules.json");
    }

    /**
     * Blocks until updateFinished is called. The test fails if that takes more than 20 seconds.
     */
    private static void update(String module) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        WebUpdateManager.getInstance().checkUpdate(new WebUpdateManager.WebUpdateListener() {
            @Override
            public void updateStarted() {
            }

            @Override
            public void updateFinished() {
                done.countDown();
            }
        }, module);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aNewerModuleIsUnpackedIntoItsNewFolderAndTheSameVersionIsLeftAlone() throws Exception {
        // The local version is 1 and the served one is 3, so the package is downloaded and
        // unpacked.
        WebUpdateManager.initModuleVersion("exam", 1);
        update("exam");
        WebUpdateData exam = WebUpdateManager.getInstance().getModuleData("exam");
        assertEquals(3, exam.version);
        assertTrue(DataUtils.readFile(new File(exam.folderPath, "index.html")).contains("第3版"));

        // Running again with the version already at 3 keeps the same folder.
        update("exam");
        WebUpdateData again = WebUpdateManager.getInstance().getModuleData("exam");
        assertEquals(exam.folderPath, again.folderPath);
        assertEquals(3, again.version);
    }

    @Test
    public void aPackageWhoseMd5IsWrongIsRefused() throws Exception {
        StandIn.setData("webmodules.json", "{\"route\":{\"version\":2,\"md5\":\"00000000000000000000000000000000\"}}");
        WebUpdateManager.initModuleVersion("route", 1);
        update("route");
        WebUpdateData route = WebUpdateManager.getInstance().getModuleData("route");
        // A package failing its md5 check leaves the module at version 1, and no files are
        // unpacked.
        assertEquals(1, route.version);
        assertFalse(new File(route.folderPath, "index.html").exists());
    }
}
