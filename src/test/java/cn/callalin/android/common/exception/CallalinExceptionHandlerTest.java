package cn.callalin.android.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallalinExceptionHandlerTest {

    @Test
    public void anUncaughtExceptionGoesToTheSubmitterThenToThePreviousHandler() {
        final List<String> calls = new ArrayList<String>();
        final Throwable crash = new IllegalStateException("boom");
        ExceptionSubmiter submiter = new ExceptionSubmiter() {
            @Override
            public void submitException(Thread t, Throwable ex) {
                assertSame(crash, ex);
                calls.add("submitter");
            }
        };
        Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                assertSame(crash, ex);
                calls.add("previous");
            }
        };

        new CallalinExceptionHandler(RuntimeEnvironment.getApplication(), submiter, previous)
                .uncaughtException(Thread.currentThread(), crash);

        // Order matters: the submitter sees the crash first, and the crash is then still passed on
        // to the previous handler.
        assertEquals("[submitter, previous]", calls.toString());
    }
}
