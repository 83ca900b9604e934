/*
 * Tests the OpenNative network calls against a local server started once for the class, and
 * ParametersRequest against a MockWebServer. Calls go through device.call and device.await, and
 * answer parses the settled value as JSON. Some results arrive on other threads, so several tests
 * poll, up to 500 times with 10 ms sleeps, for a file, an event or a field to change.
 * ParamUrl.serverUrl and amapUrl are static, so tests that point them elsewhere restore them in
 * finally.
 */
package com.seldato.chaoyang.request;

import com.seldato.chaoyang.Device;
import com.seldato.chaoyang.MainApplication;
import com.seldato.chaoyang.baidu.FaceScreensTest;
import com.seldato.chaoyang.module.ParamUrl;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private static final String RECORD = "{\"pclPeoId\":\"11010519491231002X\",\"pclPeoName\":\"张三\"}";

    @BeforeClass
    public static void startStubServer() throws Exception {
        Device.startStubServer();
    }

    private static JSONObject answer(Device device, String method, Object... args) throws Exception {
        // The settled value is turned into a string and parsed, so a value that is not JSON
        // throws.
        return new JSONObject(device.await(device.call("OpenNative", method, args)).toString());
    }

    private static MainApplication app(Device device) {
        return (MainApplication) device.app;
    }

    @Test
    public void startFetchesThresholdFromSystemParameters() throws Exception {
        Device device = new Device();
        // 0 means the startup fetch hasn't answered yet, so the loop runs the looper and sleeps
        // until the threshold changes or about five seconds pass.
        for (int i = 0; i < 500 && app(device).getTHRESHOLD_VALUE() == 0; i++) {
            device.run(10);
            Thread.sleep(10);
        }
        // A delta of 0 requires exactly 80.5.
        assertEquals(80.5f, app(device).getTHRESHOLD_VALUE(), 0);
    }

    @Test
    public void parametersRetryAfterMinuteAndTakeFirstMatch() throws Exception {
        Device device = new Device();
        MockWebServer server = new MockWebServer();
        // Three answers in order: a dropped connection, re 0 and a good list; the first two each
        // lead to a retry.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("{\"re\":0,\"cs\":\"busy\"}"));
        server.enqueue(new MockResponse().setBody("{\"re\":1,\"rows\":[{\"pItem\":\"A\",\"pVal\":\"1\"},"
                + "{\"pItem\":\"CERTIFY_THRESHOLD_VALUE\",\"pVal\":\"66\"},{\"pItem\":\"CERTIFY_THRESHOLD_VALUE\",\"pVal\":\"77\"}]}"));
        String serverUrl = ParamUrl.serverUrl;
        // server.url("") ends in "/"; the slash is removed, giving a base URL with no trailing
        // slash.
        ParamUrl.serverUrl = server.url("").toString().replaceAll("/$", "");
        try {
            new ParametersRequest(device.app).getSystemParameters();
            for (int answered = 1; answered <= 2; answered++) {
                server.takeRequest(5, TimeUnit.SECONDS);
                // the answer schedules the retry
                for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
                    Thread.sleep(10);
                }
                // At 59000 ms the retry is not yet due, so the count still equals answered; the
                // extra 1000 ms reach the minute and send the next request.
                device.run(59000);
                assertEquals(answered, server.getRequestCount());
                device.run(1000);
            }
            server.takeRequest(5, TimeUnit.SECONDS);
            // Of the two CERTIFY_THRESHOLD_VALUE rows, the first, 66, must win, and the row named
            // A is ignored.
            for (int i = 0; i < 500 && app(device).getTHRESHOLD_VALUE() != 66f; i++) {
                Thread.sleep(10);
            }
            assertEquals(66f, app(device).getTHRESHOLD_VALUE(), 0);
        } finally {
            ParamUrl.serverUrl = serverUrl;
            server.shutdown();
        }
    }

    @Test
    public void certificationLogsAreNumberedAndUpdated() throws Exception {
        Device device = new Device();
        FaceScreensTest.idCard(device.app);
        FaceScreensTest.detect(device);
        int first = answer(device, "insertPeoCerLog", RECORD, "T1").getJSONObject("obj").getInt("pclNo");
        JSONObject cloud = answer(device, "insertPeoCerLogCloud", RECORD, "T1").getJSONObject("obj");
        // The cloud record gets first + 1, so records are numbered one after another across both
        // insert calls.
        assertEquals(first + 1, cloud.getInt("pclNo"));
        assertTrue(cloud.getBoolean("success"));
        // The update changes pclResult and keeps the other fields, such as the name.
        JSONObject updated = answer(device, "updatePeoCerLog", "{\"pclNo\":" + first + ",\"pclResult\":\"失败\"}").getJSONObject("obj");
        assertEquals("失败", updated.getString("pclResult"));
        assertEquals("张三", updated.getString("pclPeoName"));
        // An unknown pclNo such as 99999 answers re 0.
        assertEquals(0, answer(device, "updatePeoCerLog", "{\"pclNo\":99999}").getInt("re"));
        assertTrue(answer(device, "insertPeeCerLog", "{\"pplPeoId\":\"11010519491231002X\"}").getJSONObject("obj").getInt("pplNo") > 0);

        // the uploaded face picture is served back and saved as nowFace/nowFace.jpg
        device.call("OpenNative", "savePic", ParamUrl.serverUrl + updated.getJSONArray("files").getString(1));
        File saved = new File(device.app.getExternalFilesDir("nowFace"), "nowFace.jpg");
        // savePic writes on another thread, so the file is polled until it has content.
        for (int i = 0; i < 500 && saved.length() == 0; i++) {
            Thread.sleep(10);
        }
        byte[] face = Files.readAllBytes(new File(device.app.getExternalFilesDir("certify"), "face.jpg").toPath());
        assertArrayEquals(face, Files.readAllBytes(saved.toPath()));
        // a missing picture or server leaves the saved one and tells the caller
        device.call("OpenNative", "savePic", ParamUrl.serverUrl + "/files/99999/face.jpg");
        device.call("OpenNative", "savePic", "http://127.0.0.1:1/face.jpg");
        for (int i = 0; i < 500 && device.events.size() < 2; i++) {
            Thread.sleep(10);
        }
        // Each failure sends an update event with result false, and the picture saved before stays
        // as it was.
        assertEquals("[update {\"result\":false}, update {\"result\":false}]", device.events.toString());
        assertArrayEquals(face, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void reverseGeocodeNamesConvertedPoint() throws Exception {
        Device device = new Device();
        String gps = "116.397428,39.90923";
        // GCJ-02 lies about 600 m east and 150 m north of WGS-84 here
        assertEquals("116.403672,39.910634", answer(device, "convertGps", gps + "&coordsys=gps").getString("locations"));
        // The address equals the converted coordinates, which shows reGeoGps looked up the
        // converted point rather than 116.397428,39.90923.
        String address = answer(device, "reGeoGps", gps).getJSONObject("regeocode").getString("formatted_address");
        assertEquals("116.403672,39.910634", address);
        // a conversion answer without locations, or no answer, fails the call
        Device.JsPromise promise = device.call("OpenNative", "reGeoGps", "bad");
        device.await(promise);
        // A failed call puts "NETWORK_ERROR" in the promise's error, not in its value.
        assertEquals("NETWORK_ERROR", promise.error);
        String amapUrl = ParamUrl.amapUrl;
        ParamUrl.amapUrl = "http://127.0.0.1:1";
        try {
            promise = device.call("OpenNative", "reGeoGps", gps);
            device.await(promise);
            assertEquals("NETWORK_ERROR", promise.error);
        } finally {
            ParamUrl.amapUrl = amapUrl;
        }
    }

    @Test
    public void uploadsOfJsonAndFilesAreKept() throws Exception {
        Device device = new Device();
        int conNo = answer(device, "uploadJson", "{\"conTitle\":\"t\"}").getJSONObject("obj").getInt("conNo");
        File file = new File(device.app.getCacheDir(), "policy.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds UTF-8 text, so the upload carries multi-byte characters.
            out.write("政策".getBytes("UTF-8"));
        }
        // The file upload gets the number after the JSON upload's conNo, so both go into the same
        // numbered list.
        assertEquals(conNo + 1, answer(device, "uploadFile", "INSERTCONTENT", file.getPath()).getJSONObject("obj").getInt("conNo"));
    }
}
