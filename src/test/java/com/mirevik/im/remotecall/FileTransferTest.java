/*
 * Robolectric tests of ServiceCall's file upload and download, run against a test-set Server
 * instead of the chat connection. The shadowed InteractiveData.request parses each request's JSON,
 * passes it and its attachment to the static server field, and wraps the answer as a FILEOPERRESP
 * response. Each test first starts the transfer task on a worker thread with start(), then sets
 * server, then calls upload or download, which wait through Screens.waitFor until the callback has
 * given a result. A test may replace server between transfers to change how later requests are
 * answered, and every worker is interrupted after each test.
 */
package com.mirevik.im.remotecall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.Screens;
import com.mirevik.common.NetWork;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The bookkeeping of the file calls: an upload is whole only when every chunk is acknowledged, in
 * whatever order the acknowledgements come; a download is kept only when its bytes match the size.
 * The chat connection is replaced by answers the test gives, so that it can answer out of order or
 * wrongly: InteractiveData.request is shadowed (instrumentedPackages names that one class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileTransferTest.ShadowInteractiveData.class, instrumentedPackages = "com.mirevik.im.remotecall.InteractiveData")
public class FileTransferTest {

    /** The other end of the chat connection: answers a request's JSON and attachment. */
    interface Server {
        /**
         * request is the parsed JSON of the call and attachment the bytes sent with it; the server
         * may put bytes in attachmentOut[0] to send back with its answer, and if it leaves the
         * slot null, no attachment goes back.
         */
        JSONObject answer(JSONObject request, byte[] attachment, byte[][] attachmentOut) throws Exception;
    }

    /**
     * Volatile because the test thread assigns it while the shadow reads it on worker threads; a
     * request always uses whichever server is set when that request arrives.
     */
    static volatile Server server;

    @Implements(InteractiveData.class)
    public static class ShadowInteractiveData {
        @Implementation
        protected CallMessageResponse request(CallMessageRequest request) {
            try {
                // A one-slot array lets the Server lambda hand back an attachment alongside its
                // JSON answer.
                byte[][] attachment = new byte[1][];
                JSONObject json = JSON.parseObject(new String(request.getJsonBytes(), StandardCharsets.UTF_8));
                JSONObject answer = server.answer(json, request.getAttachment(), attachment);
                // The request's "oi" is copied into the answer, so every answer carries it
                // whatever the server wrote.
                answer.put("oi", json.getString("oi"));
                CallMessageResponse response = new CallMessageResponse(0);
                response.setMessageType(MessageType.FILEOPERRESP.getType());
                response.setJsonBytes(answer.toJSONString().getBytes(StandardCharsets.UTF_8));
                response.setAttachment(attachment[0]);
                return response;
            } catch (Exception e) {
                // request declares no checked exceptions, so a checked exception from the server
                // is rethrown as an AssertionError on the worker thread.
                throw new AssertionError(e);
            }
        }
    }

    private final List<Thread> workers = new ArrayList<Thread>();
    /** Chunk size on the network Robolectric reports. */
    private final int chunk = NetWork.uploadPackageSizeCurrentNet(RuntimeEnvironment.getApplication(), Integer.MAX_VALUE);

    @After
    public void stop() {
        // Interrupting asks each task thread to stop, so that it does not keep serving requests
        // into the next test.
        for (Thread t : workers)
            t.interrupt();
    }

    private void start(Runnable task) {
        Thread t = new Thread(task);
        t.start();
        workers.add(t);
    }

    /**
     * Builds an answer with result code ak; the tests use 0 as success and any other value as a
     * refusal.
     */
    private static JSONObject ak(int ak) {
        JSONObject o = new JSONObject();
        o.put("ak", ak);
        return o;
    }

    /**
     * A fixed seed gives the same bytes on every run, so a failure can be reproduced.
     */
    private static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** An upload's result, as the callback gives it. */
    static class Finished {
        int code;
        int[] status;
        String[] urls;
    }

    private Finished upload(File file) throws Exception {
        Finished[] done = new Finished[1];
        ServiceCall.asyncUploadFile(false, new File[] { file }, new UploadFileCallback("t") {
            @Override
            public void finish(int code, File[] localList, int[] status, String[] serverList) {
                Finished f = new Finished();
                f.code = code;
                // The arrays are copied before being kept, so later changes by the caller don't
                // alter what the test checks.
                f.status = status.clone();
                f.urls = serverList.clone();
                done[0] = f;
            }
        });
        Screens.waitFor("the upload's end", () -> done[0] != null);
        return done[0];
    }

    /** 1901: one url for the file. */
    private static JSONObject url(JSONObject request, String url) {
        JSONArray ls = new JSONArray();
        // The 1901 request must name exactly one file in "ct", since upload sends a single file.
        assertEquals(1, request.getJSONArray("ct").size());
        JSONObject fu = new JSONObject();
        fu.put("fu", url);
        ls.add(fu);
        JSONObject answer = ak(0);
        answer.put("ct", ls);
        return answer;
    }

    @Test
    public void chunksAcknowledgedOutOfOrderMakeTheWholeFile() throws Exception {
        start(new FastUploadFileTask(InteractiveData.interactiveData));
        // Four full chunks plus chunk / 3 bytes makes five chunks; for example, a chunk of 1000
        // gives 4333 bytes, with 333 in the last one.
        byte[] data = bytes(4 * chunk + chunk / 3, 1);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.bin");
        Files.write(file.toPath(), data);
        int chunks = 5;
        byte[] stored = new byte[data.length];
        List<Integer> pending = new ArrayList<Integer>(), acked = new ArrayList<Integer>();
        // Counts the chunk requests received so far; once all five have arrived, fewer than three
        // may be pending and still be released.
        int[] arrived = new int[1];
        // the three senders' chunks are held, and the one furthest in the file is answered first
        server = (request, attachment, out) -> {
            // cd 1901 asks for the file's url; every other request here sends one chunk.
            if (request.getIntValue("cd") == 1901)
                return url(request, "/f/1.bin");
            JSONObject ct = request.getJSONObject("ct");
            int fo = ct.getIntValue("fo");
            assertEquals("/f/1.bin", ct.getString("fu"));
            assertEquals(attachment.length, ct.getIntValue("ss"));
            // Each chunk is written at its offset fo, so the final comparison checks that every
            // byte landed in place.
            System.arraycopy(attachment, 0, stored, fo, attachment.length);
            synchronized (pending) {
                pending.add(fo);
                arrived[0]++;
                pending.notifyAll();
                long end = System.currentTimeMillis() + 10000;
                // A request is released only when its offset is the largest pending. If offsets 0,
                // chunk and 2 * chunk arrive first, 2 * chunk is acked first, then 3 * chunk and 4
                // * chunk as each arrives, then chunk and 0 once arrived reaches 5. Fewer than
                // three senders in flight make the 10-second limit fail.
                while (!((pending.size() == 3 || arrived[0] == chunks) && fo == Collections.max(pending))) {
                    if (System.currentTimeMillis() > end)
                        throw new AssertionError("chunks held: " + pending);
                    // notifyAll on every add and remove wakes the held requests to check again;
                    // the 100 ms wait also lets the time limit be checked.
                    pending.wait(100);
                }
                // The Integer cast makes this remove the offset value rather than the element at
                // index fo.
                pending.remove((Integer) fo);
                acked.add(fo);
                pending.notifyAll();
            }
            return ak(0);
        };
        Finished done = upload(file);
        assertEquals(0, done.code);
        // The test expects status 3 for a fully acknowledged file, against 1 for a refused one
        // below.
        assertEquals(3, done.status[0]);
        assertEquals("/f/1.bin", done.urls[0]);
        assertEquals(chunks, acked.size());
        // The acks must not be in file order, proving they arrived out of order and the file was
        // still completed.
        assertNotEquals(Arrays.asList(0, chunk, 2 * chunk, 3 * chunk, 4 * chunk), acked);
        assertArrayEquals(data, stored);
    }

    @Test
    public void aRefusedChunkFailsTheFileAndARefusedUrlIsDropped() throws Exception {
        start(new FastUploadFileTask(InteractiveData.interactiveData));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.bin");
        Files.write(file.toPath(), bytes(3 * chunk, 2));
        // An array, so the lambda sees the value the test changes later.
        int[] refusal = { 1 };
        server = (request, attachment, out) -> {
            if (request.getIntValue("cd") == 1901)
                return url(request, "/f/2.bin");
            // Only the second chunk, at offset chunk, gets refusal[0]; every other chunk is
            // acknowledged.
            return ak(request.getJSONObject("ct").getIntValue("fo") == chunk ? refusal[0] : 0);
        };
        Finished done = upload(file);
        // A chunk refused with ak 1 gives code -1, and the url is kept for sending again.
        assertEquals(-1, done.code);
        assertEquals(1, done.status[0]);
        assertEquals("/f/2.bin", done.urls[0]);

        // the url is no longer good: it is dropped, so that sending again asks for a new one
        refusal[0] = 6100;
        done = upload(file);
        // A chunk refused with 6100 gives code -2, and the url is cleared to null.
        assertEquals(-2, done.code);
        assertEquals(1, done.status[0]);
        assertNull(done.urls[0]);

        // a refused url request fails that file, and the sender goes on with the next
        server = (request, attachment, out) -> ak(7);
        assertEquals(7, upload(file).code);
        server = (request, attachment, out) -> request.getIntValue("cd") == 1901 ? url(request, "/f/9.bin") : ak(0);
        // A following upload still succeeds, showing the task carries on after a failed file.
        assertEquals(0, upload(file).code);
    }

    /** Downloads a url; gives the file, or null when the download failed. */
    private File download(String url) throws Exception {
        File[] file = new File[1];
        boolean[] failed = new boolean[1];
        ServiceCall.asyncDownloadFile(url, 0, new DownloadFileCallback() {
            @Override
            public void finish(String u, File localfile) {
                file[0] = localfile;
            }

            @Override
            public void failed(String u, int errorcode) {
                failed[0] = true;
            }
        });
        // Waits until either callback has run; failed alone leaves file[0] null.
        Screens.waitFor("the download's end", () -> file[0] != null || failed[0]);
        return file[0];
    }

    /** A server that keeps this file, and says its size is the size given. */
    private static Server keeping(byte[] data, int size) {
        return (request, attachment, out) -> {
            JSONObject ct = request.getJSONObject("ct");
            JSONObject answer = ak(0), content = new JSONObject();
            answer.put("ct", content);
            if (request.getIntValue("cd") == 1911) {
                content.put("fs", size);
            } else {
                int at = ct.getIntValue("fo");
                out[0] = Arrays.copyOfRange(data, at, Math.min(data.length, at + ct.getIntValue("ss")));
                content.put("ss", out[0].length);
            }
            return answer;
        };
    }

    @Test
    public void aDownloadIsKeptOnlyWhenItsBytesMatchItsSize() throws Exception {
        start(new DownloadFileTask(1, InteractiveData.interactiveData));
        byte[] data = bytes(2 * chunk + 100, 3);
        server = keeping(data, data.length);
        File file = download("/f/3.bin");
        // A finished download sits at the local file that ServerFileUrl derives from the url.
        assertEquals(ServerFileUrl.toLocalFile("/f/3.bin"), file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // the server sends more than the size it gave
        server = (request, attachment, out) -> {
            if (request.getIntValue("cd") == 1912)
                request.getJSONObject("ct").put("ss", chunk);
            return keeping(data, chunk + 10).answer(request, attachment, out);
        };
        assertNull(download("/f/4.bin"));
        // A failed download must leave nothing at the local path.
        assertFalse(ServerFileUrl.toLocalFile("/f/4.bin").exists());

        // an empty file is never done
        server = keeping(data, 0);
        assertNull(download("/f/5.bin"));

        // a chunk that is not as long as the answer says
        server = (request, attachment, out) -> {
            JSONObject answer = keeping(data, data.length).answer(request, attachment, out);
            if (request.getIntValue("cd") == 1912)
                answer.getJSONObject("ct").put("ss", out[0].length + 1);
            return answer;
        };
        assertNull(download("/f/6.bin"));
        assertFalse(ServerFileUrl.toLocalFile("/f/6.bin").exists());
    }
}
