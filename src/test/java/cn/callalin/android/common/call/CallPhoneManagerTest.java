package cn.callalin.android.common.call;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallPhoneManagerTest {

    @Test
    public void updateFetchesTheHotlinesAskedFor() throws Exception {
        CallPhoneManager.initDefaultPhone("baoxian", "10086");
        assertEquals("10086", CallPhoneManager.getInstance().getPhone("baoxian"));

        CallPhoneManager.getInstance().update("daijia", "jiuyuan");
        long giveUp = System.currentTimeMillis() + 15000;
        while (CallPhoneManager.getInstance().getPhone("jiuyuan") == null && System.currentTimeMillis() < giveUp) {
            Thread.sleep(50);
        }
        assertEquals("4006-123-456", CallPhoneManager.getInstance().getPhone("daijia"));
        assertEquals("4008-110-120", CallPhoneManager.getInstance().getPhone("jiuyuan"));
        assertEquals("10086", CallPhoneManager.getInstance().getPhone("baoxian"));
    }
}
