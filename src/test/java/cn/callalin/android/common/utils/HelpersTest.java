package cn.callalin.android.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import cn.callalin.android.common.data.UrlLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFromTheCameraIsSavedWithItsThumbnail() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photos = new File(activity.getFilesDir(), "photos");
        File thumbs = new File(activity.getFilesDir(), "thumbs");
        CapturePhotoHelper helper = new CapturePhotoHelper(activity, photos, thumbs);
        helper.onResume();
        final String[] saved = new String[1];
        // Request code 7 must match the one passed to onActivityResult below.
        assertTrue(helper.startCapturePhoto(7, new CapturePhotoHelper.OnCaptureListener() {
            @Override
            public void onCaptureSuccessed(String outputFile) {
                saved[0] = outputFile;
            }
        }));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera runs. The test writes a JPEG to the EXTRA_OUTPUT path itself, as a camera app
        // would.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The source is 400 wide and the thumbnail is expected to be 100 wide.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FileOutputStream out = new FileOutputStream(shot);
        out.write(jpeg.toByteArray());
        out.close();

        helper.onActivityResult(7, Activity.RESULT_OK, new Intent());
        Phone.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved[0] != null;
            }
        });
        File photo = new File(saved[0]);
        assertEquals(photos, photo.getParentFile());
        // The photo is moved into the photos folder byte for byte, not re-encoded.
        assertArrayEquals(jpeg.toByteArray(), java.nio.file.Files.readAllBytes(photo.toPath()));
        assertEquals(100, BitmapFactory.decodeFile(new File(thumbs, photo.getName()).getPath()).getWidth());
        helper.onPause();
        helper.onDestroy();
        // After onPause and onDestroy, the temporary capture file has been removed.
        assertFalse(shot.exists());
    }

    @Test
    public void dataIsLoadedInTheBackgroundHandedBackAndCached() throws Exception {
        final AtomicInteger loads = new AtomicInteger();
        final List<String> delivered = new ArrayList<String>();
        // "loading" is what getData returns while a key has no cached value yet.
        AsyncDataCacheLoader<String, String> loader = new AsyncDataCacheLoader<String, String>("loading");
        loader.start();
        AsyncDataCacheLoader.Task<String, String> task = new AsyncDataCacheLoader.Task<String, String>("exam") {
            @Override
            public String loadDataInBackground() {
                loads.incrementAndGet();
                // Records the thread, to show that loading runs off the main thread and delivery
                // runs on it.
                return "loaded " + key + " on " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker");
            }

            @Override
            public void taskDone(String data) {
                delivered.add(data + " to " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker"));
            }
        };
        assertEquals("loading", loader.getData("exam", task));
        Phone.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !delivered.isEmpty();
            }
        });
        assertEquals("[loaded exam on worker to main]", delivered.toString());
        // The second call returns the cached value, and the load count stays at 1.
        assertEquals("loaded exam on worker", loader.getData("exam", task));
        assertEquals(1, loads.get());
        loader.desctroy();
    }

    @Test
    public void anActionUrlIsSentAsItsBroadcastAndAPageIsLoaded() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> sent = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra(ActionHandler.INTENT_URI));
            }
        }, new IntentFilter("kemu3.open.exam"));
        final List<String> loaded = new ArrayList<String>();
        UrlLoader page = new UrlLoader() {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        ActionHandler handler = ActionHandler.getInstance();
        // URLs with host "exam" are mapped to the broadcast action kemu3.open.exam.
        handler.addActionHandler("exam", "kemu3.open.exam");

        // Callalin URLs with a mapped host become broadcasts. An https URL with a fragment goes to
        // the loader. Without a fragment, or with an unmapped host, the result is false. After
        // removal the host no longer matches.
        assertTrue(handler.handleAction("callalin://exam/start?level=3"));
        assertTrue(handler.handleAction("https://m.appvendor.example/a.html#top", page));
        assertFalse(handler.handleAction("https://m.appvendor.example/a.html"));
        assertFalse(handler.handleAction("callalin://route/open", page));
        handler.removeActionHandler("exam");
        assertFalse(handler.handleAction("callalin://exam/start"));
        // Broadcasts are delivered through the main looper, so it is idled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[callalin://exam/start?level=3]", sent.toString());
        assertEquals("[https://m.appvendor.example/a.html#top]", loaded.toString());
    }
}
