/*
 * Checks how stored logs move through upload statuses. Rows are written into a LogDataManager, and
 * an UploadLogService built on a LogContext sends them to the local LogServer. The test then reads
 * back per-status counts from the database and the lines the server received. The three
 * uploadStoredLogs calls must run in this order, because each step relies on the row statuses and
 * the per-URL request timing left by the one before.
 */
package com.rendario.galabasesdk.galalog.log.internal;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.rendario.galabasesdk.galalog.log.db.LogBean;
import com.rendario.galabasesdk.galalog.log.db.LogDataManager;

import host.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadLogServiceTest {

    /**
     * Counts received logs whose logInfo starts with prefix. It scans the whole static
     * LogServer.LOGS list, so lines with the same prefix sent earlier in the same run would also
     * be counted.
     */
    private static int received(String prefix) {
        int count = 0;
        for (JSONObject log : LogServer.LOGS) {
            if (log.optString("logInfo").startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void failedBatchIsDelayedThrottledBatchIsKeptAndTheRestIsSentInBatches() throws Exception {
        LogServer.start();
        Application app = RuntimeEnvironment.getApplication();
        LogDataManager db = new LogDataManager(app);
        // Writes one full batch plus a ten-row remainder. With a BATCH_SIZE of 50, for example,
        // that is 60 rows: the first 50 are picked and fail, and the last 10 stay ready.
        for (int i = 0; i < UploadLogService.BATCH_SIZE + 10; i++) {
            LogBean bean = new LogBean();
            bean.logInfo = "batch " + i;
            db.insertOrUpdate(bean);
        }
        LogContext context = new LogContext(app, new LogConfig(), db, "android-id", "15");
        UploadLogService service = new UploadLogService(context);

        // the server fails: the whole first batch waits as delayed, nothing else is touched
        LogServer.failNext(1);
        service.uploadStoredLogs();
        assertEquals(UploadLogService.BATCH_SIZE, db.queryAllByUploadStatus(LogBean.STATUS_DELAYED, -1).size());
        assertEquals(10, db.queryAllByUploadStatus(LogBean.STATUS_READY, -1).size());

        // a second request to the same URL within 500 ms is refused by the client: the batch stays ready
        service.uploadStoredLogs();
        assertEquals(10, db.queryAllByUploadStatus(LogBean.STATUS_READY, -1).size());
        assertEquals(0, received("batch "));

        // Waits past the 500 ms window so the next request to the same URL is allowed. Only the
        // ten ready rows reach the server and become uploaded; the delayed rows are not sent by
        // this call.
        Thread.sleep(600);
        service.uploadStoredLogs();
        assertEquals(10, received("batch "));
        assertEquals(10, db.queryAllByUploadStatus(LogBean.STATUS_UPLOADED, -1).size());
        assertEquals(0, db.queryAllByUploadStatus(LogBean.STATUS_READY, -1).size());
    }
}
