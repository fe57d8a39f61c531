package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the stand-in servers before the first test of a run (surefire's listener). */
public class StartStandIn extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        StandIn.start();
    }
}
