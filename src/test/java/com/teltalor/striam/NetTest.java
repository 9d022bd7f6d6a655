package com.teltalor.striam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.teltalor.striam.activities.EmptyActivity;
import com.teltalor.striam.asyncs.DownloadAsyncTask;
import com.teltalor.striam.asyncs.GetArrayAsyncTask;
import com.teltalor.striam.models.HostModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import converter.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class NetTest extends AppTestCase {

    static Activity screen() {
        return Robolectric.buildActivity(EmptyActivity.class).setup().get();
    }

    File download(int requestCode, String url) throws Exception {
        // The two-level array tells "not called yet" apart from "called with null": got[0] is set
        // on the callback even when the file is null.
        File[][] got = new File[1][];
        DownloadAsyncTask task = new DownloadAsyncTask(screen(), requestCode);
        task.onDownResultsData(file -> got[0] = new File[]{file});
        task.execute(url);
        waitFor(() -> got[0] != null);
        return got[0][0];
    }

    @Test
    public void downloadsIntoDcimWithProgressBelowCode1000() throws Exception {
        server.release = File.createTempFile("clip", ".bin");
        Files.write(server.release.toPath(), new byte[]{1, 2, 3});
        // Request code 5 is below 1000, so a progress dialog must be shown and dismissed again
        // when the download finishes.
        File file = download(5, "http://files.example/release/" + server.release.getName());
        // The file lands in the public DCIM folder under the last segment of the URL.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), server.release.getName()), file);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Cleared so the null check below sees only dialogs created by the second download.
        ShadowDialog.reset();
        download(1000, "http://files.example/release/" + server.release.getName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void droppedDownloadGivesNoFile() throws Exception {
        // A length of 0 means a chunked body; three bytes are sent, and then the handler throws so
        // the body is cut off before it ends.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        http.start();
        assertNull(download(5, "http://127.0.0.1:" + http.getAddress().getPort() + "/cut.bin"));
        http.stop(0);
        // The partly written file must be deleted, not left in DCIM.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "cut.bin").exists());
    }

    Map getArray(String body) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // An empty body turns into a 404 with no body at all (length -1); any other body is
            // sent with its exact length.
            exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, body.isEmpty() ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        Map[] got = new Map[1];
        GetArrayAsyncTask task = new GetArrayAsyncTask(screen());
        task.onGetResultsData(response -> got[0] = response);
        task.execute("http://127.0.0.1:" + http.getAddress().getPort() + "/list");
        waitFor(() -> got[0] != null);
        http.stop(0);
        return got[0];
    }

    @Test
    public void arrayAnswersReachTheListener() throws Exception {
        // A top-level JSON array comes back wrapped under the "data" key.
        assertEquals(Arrays.asList(Collections.singletonMap("a", 1), Arrays.asList(2, 3)),
                getArray("[{\"a\":1},[2,3]]").get("data"));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("[\"x\"]".getBytes("UTF-8"));
        }
        // A gzip-compressed, Base64-encoded array is unpacked before parsing.
        assertEquals(Arrays.asList("x"), getArray(Base64.encodeToString(zipped.toByteArray(), Base64.NO_WRAP)).get("data"));
        // A top-level object is returned as the map itself.
        assertEquals(1, getArray("{\"a\":1}").get("a"));
        // A 404 answer gives a map with an "error" entry.
        assertEquals("error", getArray("").get("error"));
    }

    @Test
    public void jsonUtilsWritesAndReads() {
        // The second constructor argument is written under the "version_url" key.
        String json = JsonUtils.jsonString(new HostModel("l", "v", "a"));
        assertEquals("v", JsonUtils.stringObject(json, Map.class).get("version_url"));
        // Text that is not JSON parses to null rather than throwing.
        assertNull(JsonUtils.stringObject("not json", Map.class));
    }
}
