package cn.callalin.android.common.call;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class CallPhoneManagerTest {

    @Test
    public void updateFetchesTheHotlinesAskedFor() throws Exception {
        // A default number stays in place until an update fetches that key; here baoxian is never
        // fetched.
        CallPhoneManager.initDefaultPhone("baoxian", "10086");
        assertEquals("10086", CallPhoneManager.getInstance().getPhone("baoxian"));

        CallPhoneManager.getInstance().update("daijia", "jiuyuan");
        // update fetches in the background; the test waits for the last key asked for.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CallPhoneManager.getInstance().getPhone("jiuyuan") != null;
            }
        });
        assertEquals("4006-123-456", CallPhoneManager.getInstance().getPhone("daijia"));
        assertEquals("4008-110-120", CallPhoneManager.getInstance().getPhone("jiuyuan"));
        assertEquals("10086", CallPhoneManager.getInstance().getPhone("baoxian"));
    }
}
