package cn.callalin.android.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;
import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class DefaultExceptionSubmiterTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.removeData("error-answer.json");
    }

    @Test
    public void aCrashIsStoredThenSubmittedWhenTheNetworkComesUp() throws Exception {
        // nanoTime keeps the message unique, so the report read later can be matched to this
        // crash.
        crash("科目三 crashed " + System.nanoTime());
        String message = readRow()[0];

        // Submission is triggered by the connectivity broadcast, and idling the main looper
        // delivers it before polling starts.
        networkChanged();
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return rows() == 0;
            }
        });
        assertEquals(0, rows());
        String[] reports = StandIn.received("error").split("\n");
        JSONObject report = new JSONObject(reports[reports.length - 1]);
        assertEquals(message, report.getString("message"));
        assertTrue(report.getString("stacktrace").contains("IllegalStateException"));
        assertEquals(app.getPackageName(), report.getString("package"));
        // A report accepted on its first attempt carries retrycount 0.
        assertEquals(0, report.getJSONObject("extra").getInt("retrycount"));
    }

    @Test
    public void aRefusedReportIsKeptWithItsErrorCountRaised() throws Exception {
        StandIn.setData("error-answer.json", "{\"result\":false}");
        crash("refused");

        networkChanged();
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A result of false keeps the row and raises its errorcount to 1 instead of
                // deleting it.
                return "1".equals(readRow()[1]);
            }
        });
        assertEquals("refused", readRow()[0]);
        assertEquals("1", readRow()[1]);
    }

    /** A worker thread dies of an exception nothing catches. */
    private void crash(final String message) throws InterruptedException {
        Thread worker = new Thread() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        };
        worker.start();
        worker.join();
    }

    private void networkChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows() {
        // The second column is a filler so query() can always read two columns.
        String[] row = query("select count(*), 0 from t_exception");
        return Integer.parseInt(row[0]);
    }

    private String[] readRow() {
        return query("select message, errorcount from t_exception order by _id desc limit 1");
    }

    private String[] query(String sql) {
        ExceptionDbHelper helper = new ExceptionDbHelper(app);
        Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
        try {
            // With no row, two nulls are returned instead of throwing.
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : new String[2];
        } finally {
            c.close();
            // Each query opens its own helper, so it is closed here along with the cursor.
            helper.close();
        }
    }
}
