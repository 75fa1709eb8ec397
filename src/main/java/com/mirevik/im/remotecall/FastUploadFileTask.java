/*
 * Uploads local files to the server over an InteractiveData connection and reports progress and
 * completion to an UploadFileCallback on the application handler. asyncUploadFile checks the files
 * and queues an UploadFileMessage on a static deque, and the run loop of a FastUploadFileTask
 * takes one message at a time into its msg field. For files without a url it first sends one
 * file-info request listing name, extension, size, play duration and MD5 of every file, and stores
 * the returned urls. It then cuts each file into chunks and puts them on a queue bounded at 20,
 * which three UploadFileDataTask threads send concurrently. An UploadFileInfo per file counts the
 * bytes the workers get acknowledged and lets the dispatcher wait up to 50 seconds for the whole
 * file, after which the per-file status, urls and ackcode go to the callback.
 */
package com.mirevik.im.remotecall;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.common.LYUUID;
import com.mirevik.common.MD5;
import com.mirevik.common.NetWork;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 上传文件,有通知
 */
public class FastUploadFileTask implements Runnable {

    /**
     * Filled by the dispatcher in uploadFile and drained by the three workers; the constructor
     * bounds it at 20 entries.
     */
    private LinkedBlockingQueue<UploadDataMessage> requests = null;
    private final static int WHAT_PROGRESS = 2; //上传进度
    private final static int WHAT_FINISH = 3; //上传完成

    /**
     * Used synchronously both by the dispatcher for the file-info request and by every worker for
     * chunk requests.
     */
    private InteractiveData interactiveDataConnection = null;

    /**
     * Returns once the message is queued; the upload runs on whichever FastUploadFileTask thread
     * takes it from the static deque. A null or empty array only prints a stack trace. The
     * UploadFileMessage constructor signals bad input with InternalError, an Error that neither
     * catch clause handles, so it reaches the caller.
     */
    public static void asyncUploadFile(boolean isAvatarFile, File[] files, String[] urls, int playDuration, UploadFileCallback callback) {
        if (files == null || files.length < 1) {
            new Exception("local files is null").printStackTrace();
            return;
        }
        String logStr = files[0].getPath();
        System.out.println("upload file <<<<<<<<<<<<<<=>>>>>>>>>>>>>>>>> " + logStr);
        try {
            uploadFileDeque.put(new UploadFileMessage(isAvatarFile,files,urls,playDuration, callback));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The posted runnable reads uploadLength when it runs on the handler thread rather than using
     * the uploadedLength argument, so the callback sees the count at that later moment.
     */
    private void progressNotify(final UploadFileMessage msgObj, final int uploadedLength, final int totalSize) {
        MyApplication.handler().post(new Runnable() {
            @Override
            public void run() {
                msgObj.callback.progress(msgObj.uploadLength.get(), msgObj.fileTotalSize);
            }
        });
    }

    /**
     * Passes the message's own arrays: status 3 marks a file uploaded, and a url cleared to null
     * marks a file whose chunk reply carried ak 6100 or 6101.
     */
    private void finishedNotify(final UploadFileMessage msgObj) {
        MyApplication.handler().post(new Runnable() {
            @Override
            public void run() {
                msgObj.callback.finish(msgObj.ackcode, msgObj.localFiles, msgObj.status, msgObj.urls);
            }
        });
    }

    /**
     * One request covering one or more files; the dispatcher updates ackcode, status and urls
     * while workers add to uploadLength concurrently, which is why that counter is atomic.
     */
    public static class UploadFileMessage {
        /**
         * A null urls array becomes one null per file. Example: two files with urls {"u", ""} give
         * status {2, 1}, and because any status 1 triggers a file-info request, both files then
         * receive fresh urls.
         */
        private UploadFileMessage(boolean isAvatarFile,File[] localFiles, String[] urls,int playDuration,UploadFileCallback callback) {
            this.isAvatarFile = isAvatarFile;
            if (localFiles == null || localFiles.length < 1) {
                throw new InternalError("localFiles is null");
            }

            this.localFiles = localFiles;
            if(urls == null) {
                urls = new String[localFiles.length];
            }
            if(urls.length != localFiles.length) {
                throw new InternalError("localFiles and urls length is not equal");
            }
            this.urls = urls;

            this.callback = callback;

            uploadLength.set(0);
            fileTotalSize = 0;
            this.playDuration = playDuration;// 多媒体文件播放时间
            status = new int[localFiles.length];
            for(int i = 0; i < localFiles.length; i++) {
                if (localFiles[i].exists() == false || localFiles[i].isFile() == false) {
                    throw new InternalError("file " + localFiles + " not exists!");
                }
                // 20971520 is 20 × 1024 × 1024 bytes; one oversized file rejects the whole
                // message.
                if (localFiles[i].length() > 20971520L) { // 单个文件最大20MB
                    throw new InternalError("file " + localFiles + " size over max upload size!");
                }
                // The compound += narrows each long length into the int total, which the progress
                // callbacks use as the denominator.
                fileTotalSize += localFiles[i].length();
                if(urls[i] != null && !urls[i].isEmpty()) {
                    status[i] = 2;// 上传文件索引
                } else {
                    status[i] = 1;// 上传文件信息
                }
            }
            index = 0;
        }

        /**
         * Each uploadFile or uploadFileInfo call overwrites it, so at finish it holds the result
         * of the last step attempted.
         */
        private int ackcode; // 0:成功 -1/-2或服务器返回码:出错

        private boolean isAvatarFile;
        private File[] localFiles;
        private String[] urls;

        /**
         * run() checks for status 1 before uploading, and a successful uploadFileInfo moves every
         * file to 2.
         */
        private int[] status; // 1:资源待上传 2:资源待上传文件 3:已上传成功

        private UploadFileCallback callback;

        /**
         * Workers add acknowledged chunk sizes; run() resets it to 0 before asking for new urls.
         */
        private AtomicInteger uploadLength = new AtomicInteger(0);// 已经完成上传文件的大小
        private int fileTotalSize; // 上传文件的总大小

        private int playDuration; // 多媒体文件 播放时间 int

        private int index;//消息序号
    }

    /**
     * Tracks one file's chunks across the worker threads: the dispatcher blocks in waitFinish
     * while workers call uploadUpdate or uploadError, and whichever call first sets
     * isUploadFinished makes all later calls do nothing.
     */
    class UploadFileInfo {
        private UploadFileInfo(UploadFileMessage uploadFileMessage, int fileTotalSize) {
            this.uploadFileMessage = uploadFileMessage;
            this.fileTotalSize = fileTotalSize;
            this.lastTimestamp = System.nanoTime();
        }

        private AtomicBoolean isUploadFinished = new AtomicBoolean(false);
        private AtomicInteger uploadTotalSize = new AtomicInteger(0);
        private UploadFileMessage uploadFileMessage;
        private final int fileTotalSize;
        private Object lock = new Object();
        private long lastTimestamp;
        private AtomicBoolean isUrlValid = new AtomicBoolean(true);

        /**
         * Wakes on notify or every 300 ms and rechecks the flag, so a notify sent before the wait
         * costs at most one slice. The timeout of 50000 ms becomes 50,000,000,000 ns. Only an
         * exact byte total counts as success, so an error stop or a timeout returns false.
         */
        private boolean waitFinish(long milliTimeout) {
            long timeout = milliTimeout * 1000000L;
            long started = System.nanoTime();

            do {
                synchronized (lock) {
                    try {
                        lock.wait(300);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            } while (isUploadFinished.get() == false && (System.nanoTime() - started) < timeout);
            return (uploadTotalSize.get() == fileTotalSize);
        }

        /**
         * Example: a 1,000-byte file acknowledged as 400, 400 and 200 finishes on the third call
         * when the total reaches 1,000. Earlier calls post progress only when more than
         * 600,000,000 ns (0.6 s) have passed since the last report or since the tracker was
         * created.
         */
        private void uploadUpdate(int length) {
            try {
                if (isUploadFinished.get() == true) {
                    return;
                }
                long total = uploadTotalSize.addAndGet(length);
                uploadFileMessage.uploadLength.addAndGet(length);
                if (total >= fileTotalSize) {
                    isUploadFinished.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                } else if ((System.nanoTime() - lastTimestamp) > 600000000L) {
                    lastTimestamp = System.nanoTime();
                    System.out.println("upload file progress ("
                            + topThread.getId()
                            + " , "
                            + Thread.currentThread().getId()
                            + ") = "
                            + String.valueOf((uploadFileMessage.uploadLength.get() * 100)
                            / uploadFileMessage.fileTotalSize));
                    progressNotify(uploadFileMessage, uploadFileMessage.uploadLength.get(), uploadFileMessage.fileTotalSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Ends the wait without reaching the byte total, so waitFinish returns false; passing
         * false also makes uploadFile clear the file's url.
         */
        private void uploadError(boolean isUrlValid) {
            try {
                if (isUploadFinished.get() == true) {
                    return;
                }
                if (isUrlValid == false) {
                    this.isUrlValid.set(false);
                }
                isUploadFinished.set(true);
                synchronized (lock) {
                    lock.notify();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * One chunk request paired with the tracker of the file it belongs to.
     */
    class UploadDataMessage {

        private UploadDataMessage(UploadFileInfo uploadFileInfo, CallMessageRequest request) {
            this.uploadFileInfo = uploadFileInfo;
            this.request = request;
        }

        private UploadFileInfo uploadFileInfo;
        private CallMessageRequest request;
    }

    /**
     * Worker that sends queued chunks one at a time over the shared connection.
     */
    class UploadFileDataTask extends Thread {

        @Override
        public void run() {
            // The loop tests the dispatcher's interrupt flag; a worker blocked in take() ends
            // through the interrupt run() sends it, which lands in the break below.
            while (topThread.isInterrupted() == false) {
                UploadDataMessage msg = null;
                try {
                    msg = requests.take();
                    if (msg == null) {
                        continue;
                    }
                    // Chunks still queued for a file that already failed or completed are dropped
                    // unsent.
                    if (msg.uploadFileInfo.isUploadFinished.get() == true) {
                        continue;
                    }
                    upload(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                } catch (Throwable e) {
                    // Any other throwable fails only the current file, and the worker keeps
                    // running.
                    if (msg != null) {
                        msg.uploadFileInfo.uploadError(true);
                    }
                    e.printStackTrace();
                }
            }
        }

        /**
         * Retries only a missing response or a non-zero transport ack code, three attempts in all:
         * tryCount goes 1, 2, 3 and the third failure meets 3 > 2 and fails the file. A missing
         * JSON body or a non-zero ak fails at once, with ak 6100 or 6101 also marking the url
         * invalid. Only ak 0 adds the attachment length to the file's total.
         */
        private void upload(UploadDataMessage msg) throws Exception {
            int tryCount = 0;
            CallMessageResponse resp = null;
            int maxTryCount = 3;
            while (tryCount < maxTryCount) {
                resp = interactiveDataConnection.request(msg.request);
                if (resp == null) {
                    tryCount++;
                    if (tryCount > maxTryCount - 1) {
                        msg.uploadFileInfo.uploadError(true);
                        break;
                    }
                    continue;
                }
                if (resp.getAckCode() != 0) {
                    tryCount++;
                    if (tryCount > maxTryCount - 1) {
                        msg.uploadFileInfo.uploadError(true);
                        break;
                    }
                    continue;
                }
                JSONObject json = resp.getJSONObject();
                if (json == null) {
                    msg.uploadFileInfo.uploadError(true);
                    break;
                }
                int ack = json.getIntValue("ak");
                if (ack == 6100 || ack == 6101) {
                    msg.uploadFileInfo.uploadError(false);
                } else if (ack != 0) {
                    msg.uploadFileInfo.uploadError(true);
                } else {
                    msg.uploadFileInfo.uploadUpdate(msg.request.getAttachment().length);
                }
                break;
            }
        }

    }

    private Thread topThread = null;
    private final static LinkedBlockingDeque<UploadFileMessage> uploadFileDeque = new LinkedBlockingDeque<UploadFileMessage>();

    /**
     * With capacity 20, uploadFile blocks in put() once 20 chunks wait, so at most 20 read-ahead
     * buffers plus the ones being sent are held.
     */
    public FastUploadFileTask(InteractiveData interactiveDataConnection) {
        this.requests = new LinkedBlockingQueue<FastUploadFileTask.UploadDataMessage>(20);
        this.interactiveDataConnection = interactiveDataConnection;
    }

    @Override
    public void run() {
        // Set before the workers start because their loop reads it.
        topThread = Thread.currentThread();
        // Three workers drain the shared chunk queue, so up to three chunks of a file are in
        // flight at once. They stop when the dispatcher loop ends.
        UploadFileDataTask[] tasks = new UploadFileDataTask[3]; // 执行具体文件上传的任务，每次最多并发3个
        for (int i = 0; i < tasks.length; ++i) {
            tasks[i] = new UploadFileDataTask();
            tasks[i].start();
        }

        while (topThread.isInterrupted() == false) {
            try {
                // The deque is static, so all FastUploadFileTask instances compete for the same
                // messages; the taken one becomes the field uploadFile and uploadFileInfo work on.
                msg = uploadFileDeque.take();
                if (msg == null) {
                    continue;
                }

                // 如果全部上传成功，则不需要再去上传资源信息
                boolean needReGetUrl = false;
                // Counts bytes of files already at status 3 so progress starts from them; one file
                // at status 1 stops the scan and forces a new file-info request for all files.
                for (int i = 0; i < msg.localFiles.length; i++) {
                    if (msg.status[i] == 3) {
                        msg.uploadLength.addAndGet((int) msg.localFiles[i].length());
                    } else if (msg.status[i] == 1){
                        needReGetUrl = true;
                        break;
                    }
                }

                if (needReGetUrl) { // 重新上传资源信息
                    // Reset because a successful uploadFileInfo puts every file back at status 2,
                    // so files counted above are sent again.
                    msg.uploadLength.set(0);
                    // A failed url request reports the failure, and this thread goes on to the
                    // next message.
                    if (uploadFileInfo() == false) {// 上传索引
                        finishedNotify(msg);// 上传失败
                        continue;
                    }
                } else {
                    progressNotify(msg, msg.uploadLength.get(), msg.fileTotalSize); // 通知已上传进度
                }

                // Files go in order; the first failure leaves later files at their current status,
                // and the finish callback below runs either way.
                for (int i = 0; i < msg.localFiles.length; i++) {
                    if(msg.status[i] == 2) {
                        if (uploadFile(i) == false) {// 上传文件数据
                            break;
                        }
                    }
                }
                finishedNotify(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (UploadFileDataTask task : tasks) {
            task.interrupt();
        }
    }

    /**
     * Reads the file in chunks whose size NetWork picks from the bytes remaining, queues each as
     * an UploadDataMessage, then waits for the workers to acknowledge them all.
     */
    private boolean uploadFile(int index) { // return false stops uploading the remaining files
        File file = msg.localFiles[index];
        FileInputStream fs = null;
        try {
            if (file.exists() == false) {
                return false;
            }
            fs = new FileInputStream(file);
            UploadFileInfo fileInfo = new UploadFileInfo(msg, (int) file.length());
            int fileSize = (int) file.length();

            // i is the byte offset sent as fo; it grows by each chunk's size, so chunks are read
            // sequentially and the loop ends once the offsets cover fileSize.
            for (int i = 0; i < fileSize; ) {
                JSONObject headerObj = new JSONObject();
                String messageID = LYUUID.randomUUID();
                headerObj.put("oi", messageID);
                headerObj.put("cd", MessageTradeCode.UPLOADFILEIDATA);

                // header
                JSONObject contentObj = new JSONObject();
                headerObj.put("ct", contentObj);
                contentObj.put("fu", msg.urls[index]);
                contentObj.put("fo", i);
                int packageSize = NetWork.uploadPackageSizeCurrentNet(MyApplication.getInstance(), fileSize - i);
                contentObj.put("ss", packageSize);

                // body
                byte[] body = new byte[packageSize];
                int read = fs.read(body);
                // A read returning fewer bytes than the chunk size fails the file with ackcode -2
                // without waiting for chunks already queued.
                if (read != body.length) {
                    msg.ackcode = -2;
                    return false;
                }

                CallMessageRequest request = new CallMessageRequest();
                request.setMessageID(messageID);
                request.setMessageType(MessageType.FILEOPERREQ.getType());
                request.setJSONObject(headerObj);
                request.setAttachment(body);
                // Stops queueing once a worker has ended the file; chunks already queued are
                // skipped by the workers.
                if (fileInfo.isUploadFinished.get() == true) {
                    break;
                }

                UploadDataMessage dataMsg = new UploadDataMessage(fileInfo, request);
                // Blocks while the queue holds 20 chunks.
                requests.put(dataMsg);

                i += packageSize;
            }
            // An empty file sends no chunks and counts as uploaded without waiting.
            if (fileSize == 0 || fileInfo.waitFinish(50000L) == true) {
                this.msg.ackcode = 0;
                this.msg.status[index] = 3;
                return true;
            }
            // A timeout or transport failure keeps the url, sets ackcode -1 and returns the file
            // to status 1.
            if (fileInfo.isUrlValid.get() == true) {
                this.msg.ackcode = -1;
                this.msg.status[index] = 1;
                return false;
            }
            // Reached when a chunk reply carried ak 6100 or 6101: the url is cleared so the
            // callback sees null for this file.
            this.msg.ackcode = -2;
            this.msg.urls[index] = null;
            this.msg.status[index] = 1;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception; the finally block has already closed the stream.
        this.msg.ackcode = -2;
        return false;
    }

    /**
     * Message the run loop is handling; set there before uploadFileInfo and uploadFile are called,
     * which read and update it.
     */
    private UploadFileMessage msg;

    /**
     * Sends one synchronous request describing every file and on success stores one url per file,
     * in order, setting each to status 2. ackcode becomes -1 for no response, the transport or ak
     * code when non-zero, and -2 for a malformed reply or an exception.
     */
    private boolean uploadFileInfo() {
        try {
            JSONArray jsonArray = new JSONArray(msg.localFiles.length);
            for(int i = 0; i < msg.localFiles.length; i++) {

                File localFile = msg.localFiles[i];
                String logStr = localFile.getPath();
                String fileName = "";
                // Example: /sdcard/pic/a.b.jpg gives fn a.b.jpg and, from the last dot, ft jpg; a
                // path ending in / or containing no / gives an empty name and type.
                int index = logStr.lastIndexOf("/");
                if (index != -1) {
                    if ((index + 1) < logStr.length()) {
                        fileName = logStr.substring(index + 1);
                    }
                }
                String fileTransmitName = fileName;
                String fileType = "";
                index = fileTransmitName.lastIndexOf(".");
                if (index != -1) {
                    if ((index + 1) < fileTransmitName.length()) {
                        fileType = fileTransmitName.substring(index + 1);
                    }
                }
                String md5 = MD5.getFileMD5(localFile);
                JSONObject headerObj = new JSONObject();

                headerObj.put("fn",fileName);
                headerObj.put("av",msg.isAvatarFile ? 1 : 0);
                headerObj.put("ft",fileType);
                headerObj.put("fs",localFile.length());
                System.out.println("file length=" + localFile.length());
                headerObj.put("fd", msg.playDuration);// 多媒体文件播放时间
                headerObj.put("m5",md5);
                jsonArray.add(headerObj);
            }

            JSONObject headerObj = new JSONObject();
            String messageID = LYUUID.randomUUID();
            headerObj.put("oi", messageID);
            headerObj.put("cd", MessageTradeCode.UPLOADFILEINFO);
            headerObj.put("ct", jsonArray);
            CallMessageRequest request = new CallMessageRequest();
            request.setMessageID(messageID);
            request.setMessageType(MessageType.FILEOPERREQ.getType());
            request.setJSONObject(headerObj);
            request.setAttachment(null);
            CallMessageResponse resp = interactiveDataConnection.request(request);
            if (resp == null) {
                this.msg.ackcode = -1;
                return false;
            }
            if (resp.getAckCode() != 0) {
                this.msg.ackcode = resp.getAckCode();
                return false;
            }
            JSONObject json = resp.getJSONObject();
            if (json == null) {
                this.msg.ackcode = -2;
                return false;
            }
            int ack = json.getIntValue("ak");
            if (ack != 0) {
                this.msg.ackcode = ack;
                return false;
            }
            JSONArray array = json.getJSONArray("ct");
            if (array == null) {
                this.msg.ackcode = -2;
                return false;
            }
            // Reply entries are matched to files by position, so their count must equal the number
            // of files.
            if(array.size() != msg.localFiles.length) {
                this.msg.ackcode = -2;
                return false;
            }

            for(int i = 0; i < msg.localFiles.length; i++) {
                JSONObject contentJson = array.getJSONObject(i);
                String url = contentJson.getString("fu");

                // A missing fu fails the call, but urls already stored for earlier entries stay in
                // place.
                if (url == null || url.isEmpty()) {
                    this.msg.ackcode = -2;
                    return false;
                }
                msg.urls[i] = url;
                msg.status[i] = 2;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.msg.ackcode = -2;
        return false;
    }
}
