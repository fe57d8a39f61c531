package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** What the tests do in the phone's place: let time pass, and make a page's script calls. */
public final class Phone {

    private Phone() {
    }

    /** Lets the main looper's time run until done (at most 20 s), as background work finishes. */
    public static void await(Callable<Boolean> done) throws Exception {
        long giveUp = System.currentTimeMillis() + 20000;
        // Runs 50 ms of looper time and sleeps 50 ms of real time per round, so posted tasks and
        // background threads both advance.
        while (!done.call() && System.currentTimeMillis() < giveUp) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Checked once more after the deadline, so a success in the last round still passes.
        assertTrue(done.call());
    }

    /** A page's prompt(message, uri), as its script calls it; the answer the page gets. */
    public static String prompt(WebView page, String message, String uri) {
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult done) {
            }
        });
        shadowOf(page).getWebChromeClient().onJsPrompt(page, page.getUrl(), message, uri, result);
        // Runs the work the prompt posted, so the answer is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result.getStringResult();
    }
}
