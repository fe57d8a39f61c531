package cn.callalin.android.common.activity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;


import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {

    @Test
    public void theFormScriptRunsOnlyOnWhitelistedPages() {
        // The script must be loaded first; injection uses it.
        ActivityUtils.loadFormInjectJs();
        ArrayList<String> whiteList = new ArrayList<String>(Arrays.asList(".*appvendor\\.example.*"));

        WebView other = new WebView(RuntimeEnvironment.getApplication());
        // A URL that matches no pattern gets nothing loaded.
        ActivityUtils.injectWebview(other, whiteList, "http://applet.example/product/a.html");
        assertNull(shadowOf(other).getLastLoadedUrl());

        WebView trusted = new WebView(RuntimeEnvironment.getApplication());
        // A matching URL gets the script as a javascript: URL that writes through
        // approot.storage/set.
        ActivityUtils.injectWebview(trusted, whiteList, "https://m.appvendor.example/form.html");
        String script = shadowOf(trusted).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("callalin://approot.storage/set"));

        // With a null list, the one set here applies instead. It is static, so it is cleared
        // afterwards.
        ActivityUtils.setWhiteList(new ArrayList<String>(Arrays.asList(".*applet\\.example.*")));
        WebView byDefault = new WebView(RuntimeEnvironment.getApplication());
        ActivityUtils.injectWebview(byDefault, null, "http://applet.example/product/a.html");
        assertEquals(script, shadowOf(byDefault).getLastLoadedUrl());
        ActivityUtils.setWhiteList(null);
    }
}
