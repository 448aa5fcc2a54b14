/*
 * Robolectric tests of BatchReporter against a local StandInServer. setUp points the "report_url"
 * setting at the server's port and builds a ReportClient, a BatchState and a BatchReporter that
 * share the application context. Each test writes report files into priority directories, calls
 * tryReport or trimOldFiles, and then checks which files remain, what the server stored and how
 * the last batch time moved. Batches run in the background, so awaitIdle polls the reporter's
 * private batchRunning flag before any file is counted.
 */
package com.cmcm.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BatchReporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private StandInServer server;
    private File serverRoot;
    private SupportContext supportContext;
    private ReportClient client;
    private BatchState state;
    private BatchReporter reporter;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        serverRoot = tmp.newFolder("standin");
        // Port 0 lets the system choose a free port, which getPort reads back for the URL.
        server = new StandInServer(0, serverRoot).start();
        int port = server.getPort();
        // commit writes synchronously, so the URL is stored before the client and reporter are
        // initialized below.
        context.getSharedPreferences("server_settings", Context.MODE_PRIVATE).edit()
                .putString("report_url", "http://127.0.0.1:" + port + "/c/").commit();
        // The public data matches the string passed to reporter.initialize; the null data provider
        // means no extra fields are supplied.
        supportContext = new SupportContext() {
            public String getPublicData() { return "aid=1&prodid=110"; }
            public Context getContext() { return context; }
            public Boolean isDebugMode() { return false; }
            public ReportSupport.DataProvider createDataProvider() { return null; }
        };
        client = new ReportClient();
        client.initialize(supportContext);
        state = new BatchState(context);
        reporter = new BatchReporter();
        reporter.initialize(client, context, new ReportControl(context), "aid=1&prodid=110", state);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void priorityOneIsSentOnlyOnWifi() throws Exception {
        // With no Wi-Fi connection, a batch sends the priority 0 file and leaves the priority 1
        // file in place.
        addFiles(0, 1, 1);
        addFiles(1, 1, 1);
        reporter.tryReport();
        awaitIdle();
        assertEquals(0, dir(0).list().length);
        assertEquals(1, dir(1).list().length);

        // Gives the shadow WifiManager a connection with an address, so the reporter sees Wi-Fi.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.2"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // A last batch time of 0 is far more than one interval ago, so the next tryReport starts a
        // batch at once.
        state.setLastBatchTime(0);
        reporter.tryReport();
        awaitIdle();
        assertEquals(0, dir(1).list().length);
        // Two uploads in all: the priority 0 file from the first batch and the priority 1 file
        // from the second.
        assertEquals(2, new File(serverRoot, "uploads/c").list().length);
    }

    @Test
    public void trimmingDeletesTheOldestFilesAtBatchSize() throws Exception {
        // Files 1000001_1 to 1000100_100 are written. Trimming keeps 80, so the 20 oldest, n = 1
        // to 20, go and n = 21 is the oldest left.
        addFiles(0, 1, 100);
        reporter.trimOldFiles(0);
        String[] left = dir(0).list();
        Arrays.sort(left);
        assertEquals(80, left.length);
        assertFalse(Arrays.asList(left).contains("1000020_20"));
        assertTrue(Arrays.asList(left).contains("1000021_21"));
    }

    @Test
    public void batchIsDueAfterTheIntervalOrAtThirtyFiles() throws Exception {
        // Clearing the settings removes report_url, so batches in this test run but send nothing.
        context.getSharedPreferences("server_settings", Context.MODE_PRIVATE).edit().clear().commit();
        long interval = client.getConfig().getWifiIntervalMs();
        addFiles(0, 1, 1);
        // One minute short of a full interval, so the batch is not yet due and the stored time
        // stays as set.
        long last = System.currentTimeMillis() - interval + 60000;
        state.setLastBatchTime(last);
        reporter.tryReport();
        assertEquals(last, state.getLastBatchTime());

        // One second past the interval, so a batch starts and stores a new time.
        last = System.currentTimeMillis() - interval - 1000;
        state.setLastBatchTime(last);
        reporter.tryReport();
        assertNotEquals(last, state.getLastBatchTime());
        awaitIdle();

        // Without a URL nothing was sent, so the file is still there.
        assertArrayEquals(new String[] {"1000001_1"}, dir(0).list());
        last = System.currentTimeMillis();
        state.setLastBatchTime(last);
        // 29 files in priority 1, plus the one left in priority 0, do not make a batch due while
        // the interval has not passed.
        addFiles(1, 1, 29);
        reporter.tryReport();
        assertEquals(last, state.getLastBatchTime());
        // The 30th priority 1 file makes a batch due even though the last batch time is now.
        addFiles(1, 30, 30);
        reporter.tryReport();
        assertNotEquals(last, state.getLastBatchTime());
        awaitIdle();
    }

    private File dir(int priority) {
        return ReportFiles.getDir(context, priority, client.getConfig().getDirName());
    }

    /** Files named like ReportClient's, <time>_<n>, with times in the order of n. */
    private void addFiles(int priority, int from, int to) throws IOException {
        // For example, n = 5 gives a file named 1000005_5 holding "table=t&n=5"; larger n means a
        // later time in the name.
        for (int n = from; n <= to; n++) {
            Files.write(new File(dir(priority), (1000000 + n) + "_" + n).toPath(),
                    ("table=t&n=" + n).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void awaitIdle() throws Exception {
        // batchRunning is private, so it is read by reflection on the same reporter instance.
        Field running = BatchReporter.class.getDeclaredField("batchRunning");
        running.setAccessible(true);
        waitFor(() -> {
            try {
                return !running.getBoolean(reporter);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, and the final assertTrue fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
