package cn.callalin.android.common.message;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDBUtilsTest {

    /**
     * One day in milliseconds, 86,400,000, computed in long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;


    /**
     * A time of -1 leaves that bound open. created orders rows, and a higher value is newer.
     */
    private static long store(String id, long start, long end, long expired, int days, int times, long created) {
        ContentValues values = new ContentValues();
        values.put("msg_id", id);
        values.put("start_time", start);
        values.put("end_time", end);
        values.put("expired_time", expired);
        values.put("frequency_days", days);
        values.put("frequency_times", times);
        values.put("native_create_time", created);
        return MessageDBUtils.inserttMessageToDB(values);
    }

    @Test
    public void thePreloadMessageIsTheNewestWithinItsWindowAndFrequency() {
        long now = System.currentTimeMillis();
        long open = store("open", now - DAY, now + DAY, -1, 1, 2, 1);
        store("notYet", now + DAY, -1, -1, 0, 0, 2);
        store("over", -1, now - DAY, -1, 0, 0, 3);
        long limited = store("limited", -1, -1, -1, 0, 1, 4);
        // limited is the newest (created 4) and has no window. notYet has not started and over has
        // ended.
        assertEquals(limited, MessageDBUtils.getPreloadMessageRowId());

        MessageDBUtils.addMessageRecord("limited");
        // One show uses limited's single allowed time, so the next newest, open, is chosen.
        assertEquals(open, MessageDBUtils.getPreloadMessageRowId());
        MessageDBUtils.addMessageRecord("open");
        assertEquals(open, MessageDBUtils.getPreloadMessageRowId());
        MessageDBUtils.addMessageRecord("open");
        // open allows two shows in one day. After the second, nothing qualifies and -1 is
        // returned.
        assertEquals(-1, MessageDBUtils.getPreloadMessageRowId());
    }

    @Test
    public void outOfDateMessagesAreCleared() {
        long now = System.currentTimeMillis();
        // Expired one second ago, so it is removed. A future expiry and -1, never, are kept.
        store("expired", -1, -1, now - 1000, 0, 0, 1);
        long kept = store("kept", -1, -1, now + DAY, 0, 0, 2);
        long forever = store("forever", -1, -1, -1, 0, 0, 3);

        MessageDBUtils.clearMessageOutDated();

        assertEquals(-1, MessageDBUtils.getRowIdByMsgId("expired"));
        assertEquals(kept, MessageDBUtils.getRowIdByMsgId("kept"));
        assertEquals(forever, MessageDBUtils.getRowIdByMsgId("forever"));
    }
}
