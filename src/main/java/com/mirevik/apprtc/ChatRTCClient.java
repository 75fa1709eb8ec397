/*
 * Runs WebRTC call signaling over the app's IM request channel. Outgoing session, SDP and ICE
 * messages are sent as blocking request/response calls, and incoming ones arrive as local
 * broadcasts that carry a JSON "data" extra. The creating side sends createVideoSession and
 * becomes connected when an ACTION_CREATEVIDEOSESSION broadcast for its session id arrives; the
 * joining side accepts with responseSession and connects at once. A single-thread executor
 * serializes sends and state changes, while the creator's offer and candidates wait in
 * candidatesTask until the peer accepts, when candidatesThread starts sending them in queue order.
 */
package com.mirevik.apprtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.InteractiveData;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class ChatRTCClient implements AppRTCClient {
    private static final String TAG = "ChatRTCClient";
    private final Context context;
    /**
     * Single worker thread, so the tasks queued by sendAnswerSdp, sendLocalIceCandidate,
     * reportError and disconnectFromRoom run one at a time in submission order; it is shut down at
     * the end of disconnectFromRoomInternal.
     */
    private final ExecutorService executor;
    private final RTCConfig rtcConfig;
    private final SignalingEvents events;
    private final User user;
    /**
     * Set in the constructor to the number of target users, so 1 for a one-to-one call and more
     * for a group call.
     */
    private int isGroupVideo = 0;
    private VideoConnectionParameters connectionParameters;

    private enum ConnectionState {
        NEW,
        CONNECTED,
        CLOSED,
        ERROR
    }

    /**
     * Volatile because it is written from the broadcast receiver's thread and from the executor
     * and candidate threads, and each reads it to decide whether to connect, report or tear down.
     */
    private volatile ConnectionState roomState;
    private RTCMessageReceiver receiver = null;
    /**
     * FIFO hand-off from the executor to candidatesThread; only the creating side puts the offer
     * SDP and local candidates here, so they are held until the peer has accepted the call.
     */
    private LinkedBlockingQueue<Runnable> candidatesTask = new LinkedBlockingQueue<>();
    /**
     * Message id of the latest create request; refuseSession reuses it as the id of its reject
     * message.
     */
    private String createMID;

    /**
     * Single consumer of candidatesTask, started at most once when the peer accepts. Tasks run one
     * after another, so an offer queued before candidates is sent before them.
     */
    private Thread candidatesThread = new Thread() {
        @Override
        public void run() {
            Thread thread = Thread.currentThread();

            while (!thread.isInterrupted()) {
                try {
                    // Waits at most 30 seconds for the next task; a null means nothing was queued
                    // for that long, and the thread then ends for good because a finished thread
                    // cannot be started again.
                    Runnable runnable = candidatesTask.poll(30, TimeUnit.SECONDS);
                    if (runnable != null) {
                        runnable.run();
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupt from disconnectFromRoomInternal while waiting ends the loop, so
                    // queued but unsent tasks are dropped.
                    break;
                }
            }
        }
    };

    /**
     * Registers the broadcast receiver right away, so incoming session events can arrive before
     * connectToRoom is called. The receiver stays registered until disconnectFromRoomInternal
     * runs.
     */
    public ChatRTCClient(Context context, SignalingEvents events, RTCConfig rtcConfig) {
        this.context = context;
        this.events = events;
        this.rtcConfig = rtcConfig;
        this.user = MyApplication.user;
        // One thread is enough because every send blocks on its response; using more threads would
        // break the ordering that the state checks rely on.
        executor = Executors.newSingleThreadExecutor();
        roomState = ConnectionState.NEW;

        if (receiver == null) {
            receiver = new RTCMessageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mirevik.im.ACTION_CREATEVIDEOSESSION");
            filter.addAction("com.mirevik.im.ACTION_RESPONSEJOINVIDEOSESSION");
            filter.addAction("com.mirevik.im.ACTION_SENDVIDEOSESSIONSDP");
            filter.addAction("com.mirevik.im.ACTION_SENDVIDEOSESSIONCANDIDATE");
            filter.addAction("com.mirevik.im.ACTION_SYNCVIDEOSTATUS");
            filter.addAction("com.mirevik.im.ACTION_REMOVEVIDEOSESSIONCANDIDATE");
            filter.addAction("com.mirevik.im.ACTION_EXITVIDEOSESSION");
            // From API 33 a runtime receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Only senders holding this signature permission, this app, reach the receiver.
                context.registerReceiver(receiver, filter, "com.mirevik.chat.permission.INTERNAL_BROADCAST", null);
            }
        }

        isGroupVideo = rtcConfig.getToUserId().length;

    }

    /**
     * Dispatches on the intent action. Each handler reads the "ms" member of the parsed "data"
     * JSON and forwards the result to SignalingEvents. Handlers run on the receiver's thread, not
     * on the executor.
     */
    private class RTCMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            JSONObject json = null;

            // The "data" extra is parsed as JSON; a missing extra or one that is not a JSON object
            // leaves json null, and the method then returns without acting.
            if (intent != null) {
                String content = intent.getStringExtra("data");
                json = JSONObject.parseObject(content);
            }

            if (json == null) return;

            if (action.equals("com.mirevik.im.ACTION_CREATEVIDEOSESSION")) {
                String sessionId = json.getString("si");
                // Broadcasts for other calls are ignored: only a create event whose "si" equals
                // this client's session id is handled.
                if (sessionId == null || !sessionId.equals(rtcConfig.getSessionId())) return;

                JSONObject jsonObject = json.getJSONObject("ms");
                JSONObject srlObj = jsonObject.getJSONObject("srl");
                // The ICE server list sent with the create event ("ms"."srl") replaces the
                // configured one before connecting, so SignalingParameters carries these servers.
                LinkedList<PeerConnection.IceServer> iceServers = RTCConfig.toIceServers(srlObj);
                try {
                    rtcConfig.setIceServers(iceServers);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Only the creator connects here; a joiner has already connected in connectToRoom
                // after its accept was acknowledged.
                if (rtcConfig.getConnectionType() == RTCConfig.ConnectionType.Create) {
                    connectToRoomInternal();
                }
            } else if (action.equals("com.mirevik.im.ACTION_RESPONSEJOINVIDEOSESSION")) {
                JSONObject jsonObject = json.getJSONObject("ms");
                // "sr" is the peer's answer to the call invitation (0 accepts, as in
                // responseSession); any other value, or a missing one, is ignored here.
                Integer sressionResponse = jsonObject.getInteger("sr");
                if (sressionResponse == null) return;
                if (sressionResponse.intValue() == 0) {
                    // Moved onto the executor so that starting the candidate thread or connecting
                    // is ordered after any sends already queued there.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Both the one-to-one and the group branch do the same thing: the
                            // creator starts the candidate sender if it has never been started,
                            // and a joiner calls connectToRoomInternal, which does nothing when
                            // already connected.
                            if (isGroupVideo < 3) {
                                if (rtcConfig.getConnectionType() == RTCConfig.ConnectionType.Create) {
                                    // 开启线程发送 candidates
                                    if (candidatesThread.getState() == Thread.State.NEW) candidatesThread.start();
                                } else {
                                    connectToRoomInternal();
                                }
                            } else {
                                if (rtcConfig.getConnectionType() == RTCConfig.ConnectionType.Create) {
                                    // 开启线程发送 candidates
                                    if (candidatesThread.getState() == Thread.State.NEW) candidatesThread.start();
                                } else{
                                    connectToRoomInternal();
                                }
                            }
                        }
                    });
                }

            } else if (action.equals("com.mirevik.im.ACTION_SENDVIDEOSESSIONSDP")) {
                if (json == null) {
                    Log.e("txq", "ACTION_SEND_VIDEO_SESSION_SDP json is null");
                    return;
                }
                JSONObject jsonObject = json.getJSONObject("ms");
                String descString = jsonObject.getString("sdp");
                SessionDescription description = null;
                // The SDP type follows the role: the creator sent the offer, so what comes back is
                // an answer; a joiner receives the creator's offer. Example: ConnectionType.Create
                // with "sdp" text X gives SessionDescription(ANSWER, X).
                if (rtcConfig.getConnectionType() == RTCConfig.ConnectionType.Create) {
                    description = new SessionDescription(SessionDescription.Type.ANSWER, descString);
                } else {
                    description = new SessionDescription(SessionDescription.Type.OFFER, descString);
                }

                events.onRemoteDescription(description);

            } else if (action.equals("com.mirevik.im.ACTION_SENDVIDEOSESSIONCANDIDATE")) {
                JSONArray jsonArray = json.getJSONArray("ms");
                // An empty "ms" array is ignored, and only its first element is used, matching
                // sendLocalIceCandidate, which sends one candidate per message.
                if (jsonArray.size() < 1) return;

                if (json == null) {
                    Log.e("txq", "ACTION_SEND_VIDEO_SESSION_CANDIDATE json is null");
                    return;
                }
                JSONObject candidateObj = jsonArray.getJSONObject(0);
                events.onRemoteIceCandidate(toJavaCandidate(candidateObj));
            } else if (action.equals("com.mirevik.im.ACTION_SYNCVIDEOSTATUS")) {

            } else if (action.equals("com.mirevik.im.ACTION_REMOVEVIDEOSESSIONCANDIDATE")) {
                if (json == null) {
                    Log.e("txq", "ACTION_REMOVE_VIDEO_SESSION_CANDIDATE json is null");
                    return;
                }
                JSONArray jsonArray = json.getJSONArray("ms");
                if (jsonArray.size() < 1) return;
                // Unlike the add path, every entry of "ms" is converted, since
                // sendLocalIceCandidateRemovals puts all removed candidates into one array.
                IceCandidate[] candidates = new IceCandidate[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); ++i) {
                    JSONObject candidateObj = jsonArray.getJSONObject(i);
                    candidates[i] = toJavaCandidate(candidateObj);
                }
                events.onRemoteIceCandidatesRemoved(candidates);
            } else if (action.equals("com.mirevik.im.ACTION_EXITVIDEOSESSION")) {
                // The peer's exit is reported as a channel close; teardown is left to whoever
                // handles that event.
                events.onChannelClose();
            }
        }
    }

    // 发起Session
    // st: 2 视频, 1 音频
    private int createVideoSession() {
        // Returns 0 when the server acknowledges the create request, -2 when it answers with a
        // nonzero "ak" (its "ad" message, if present, is reported), and -1 when both attempts get
        // no usable reply.
        int retCode = -1;

        // Two attempts; a null response, a nonzero transport ack code, a missing body or any
        // exception moves on to the next attempt. Example: an exception and then a response with
        // "ak" 0 gives 0 on the second pass.
        for (int j = 0; j < 2; ++j) {

            try {
                JSONObject params = new JSONObject();
                // A new message id for every attempt, so a retry is not a duplicate of the first
                // request; createMID keeps the last one.
                createMID = LYUUID.randomUUID();
                params.put("oi", createMID);
                params.put("cd", MessageTradeCode.CREATEVIDEOSESSIONREQ);
                JSONObject ct = new JSONObject();
                params.put("ct", ct);

                ct.put("si", rtcConfig.getSessionId());
                ct.put("st", (rtcConfig.isVideoCallEnabled() ? 2 : 1));
                ct.put("sv", 1);
                ct.put("pn", user.getNick());
                ct.put("au", user.getAvatar());

                // "tl" lists every target as {ui, un, au}, taken at the same index from the three
                // target arrays, so those arrays must be at least as long as getToUserId.
                JSONArray otls = new JSONArray(1);
                for (int i = 0; i < rtcConfig.getToUserId().length; ++i) {
                    JSONObject ot = new JSONObject();
                    ot.put("ui", rtcConfig.getToUserId().clone()[i]);
                    ot.put("un", rtcConfig.getToUserName().clone()[i]);
                    ot.put("au", rtcConfig.getToUserAvatar().clone()[i]);

                    otls.add(ot);
                }
                ct.put("tl", otls);

                CallMessageRequest request = new CallMessageRequest();
                request.setMessageID(createMID);
                request.setMessageType(MessageType.PUBLISH.getType());
                request.setJSONObject(params);
                request.setAttachment(null);

                // Blocks until the IM channel answers; callers are connectToRoom or the executor,
                // not the receiver.
                CallMessageResponse response = InteractiveData.interactiveData.request(request);

                if (response == null) continue;

                int ackCode = response.getAckCode();
                if (ackCode != 0) continue;

                JSONObject jsonObject = response.getJSONObject();
                if (jsonObject == null) continue;

                ackCode = jsonObject.getIntValue("ak");
                if (ackCode != 0) {
                    String errMsg = jsonObject.getString("ad");
                    if (errMsg != null) {
                        reportError(errMsg);
                    }
                    // A rejection from the server is final: no retry follows, unlike a transport
                    // failure.
                    retCode = -2;
                    break;
                } else {
                    JSONObject content = jsonObject.getJSONObject("ct");
                }

                retCode = 0;
                break;

            } catch (Exception ex) {
                continue;
            }

        }

        return retCode;
    }

    /**
     * Sends a single reject ("sr" 1) for this session with no retry; a failed or rejected send is
     * only reported through reportError when the server supplies an "ad" message.
     */
    private void refuseSession() {
        JSONObject params = new JSONObject();
        params.put("oi", createMID);
        params.put("cd", MessageTradeCode.RESPONSEJOINVIDEOSESSIONREQ); // cmd
        JSONObject ct = new JSONObject();
        params.put("ct", ct);

        ct.put("si", rtcConfig.getSessionId());
        ct.put("st", (rtcConfig.isVideoCallEnabled() ? 2 : 1)); //会话类型，1音频 2视频
        ct.put("sr", 1); //会话响应，0接受 1拒绝
        ct.put("pn", user.getNick());
        ct.put("au", user.getAvatar());

        CallMessageRequest request = new CallMessageRequest();
        request.setMessageID(createMID);
        request.setMessageType(MessageType.PUBLISH.getType());
        request.setJSONObject(params);
        request.setAttachment(null);

        CallMessageResponse response = InteractiveData.interactiveData.request(request);

        // Each missing or failed stage of the reply just ends the method, so a lost reject gives
        // no error.
        if (response == null) return;

        int ackCode = response.getAckCode();
        if (ackCode != 0) return;

        JSONObject jsonObject = response.getJSONObject();
        if (jsonObject == null) return;

        ackCode = jsonObject.getIntValue("ak");
        if (ackCode != 0) {
            String errMsg = jsonObject.getString("ad");
            if (errMsg != null) {
                reportError(errMsg);
            }
        } else {
            JSONObject content = jsonObject.getJSONObject("ct");
        }
    }

    // 响应Session
    // st: 2 视频, 1 音频
    private int responseSession() {
        // Sends the accept ("sr" 0) with the same two-attempt scheme and return codes as
        // createVideoSession: 0 acknowledged, -2 rejected, -1 no usable reply.
        int retCode = -1;

        for (int j = 0; j < 2; ++j) {

            try {
                JSONObject params = new JSONObject();
                // Unlike createVideoSession, the message id is kept local, so createMID is left
                // unchanged.
                String messageID = LYUUID.randomUUID();
                params.put("oi", messageID);
                params.put("cd", MessageTradeCode.RESPONSEJOINVIDEOSESSIONREQ);
                JSONObject ct = new JSONObject();
                params.put("ct", ct);

                ct.put("si", rtcConfig.getSessionId());
                ct.put("st", (rtcConfig.isVideoCallEnabled() ? 2 : 1)); //会话类型，1音频 2视频
                ct.put("sr", 0); //会话响应，0接受 1拒绝
                ct.put("pn", user.getNick());
                ct.put("au", user.getAvatar());

                CallMessageRequest request = new CallMessageRequest();
                request.setMessageID(messageID);
                request.setMessageType(MessageType.PUBLISH.getType());
                request.setJSONObject(params);
                request.setAttachment(null);

                CallMessageResponse response = InteractiveData.interactiveData.request(request);

                if (response == null) continue;

                int ackCode = response.getAckCode();
                if (ackCode != 0) continue;

                JSONObject jsonObject = response.getJSONObject();
                if (jsonObject == null) continue;

                ackCode = jsonObject.getIntValue("ak");
                if (ackCode != 0) {
                    String errMsg = jsonObject.getString("ad");
                    if (errMsg != null) {
                        reportError(errMsg);
                    }
                    retCode = -2;
                    break;
                } else {
                    JSONObject content = jsonObject.getJSONObject("ct");
                }

                retCode = 0;
                break;

            } catch (Exception ex) {
                continue;
            }

        }

        return retCode;
    }

    /**
     * Runs the blocking session request on the caller's thread. The joiner connects only once its
     * accept is acknowledged; the creator waits for the create broadcast to connect.
     */
    @Override
    public void connectToRoom(VideoConnectionParameters connectionParameters) {
        this.connectionParameters = connectionParameters;

        if (rtcConfig.getConnectionType() == RTCConfig.ConnectionType.Join) {
            if (responseSession() == 0) {
                connectToRoomInternal();
            } else {
                reportError("建立会话超时...");
            }
        } else {
            // Any nonzero result, including -2 after the server's own message was already
            // reported, also reports a timeout; reportError forwards only the first of these to
            // SignalingEvents.
            if (createVideoSession() != 0) {
                reportError("建立会话超时...");
            }
        }
    }

    /**
     * Declines the incoming call through refuseSession, which blocks on the caller's thread.
     */
    @Override
    public void onResponseSession() {
        refuseSession();
    }

    @Override
    public void disconnectFromRoom() {
        // Teardown runs once: after CLOSED, or once the executor has been shut down, further calls
        // return.
        if (roomState == ConnectionState.CLOSED) return;

        if (executor.isShutdown() || executor.isTerminated()) return;

        try {
            // Queued rather than run directly so teardown happens after any sends already waiting
            // on the executor.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    disconnectFromRoomInternal();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets CONNECTED before notifying so a second trigger, from the create broadcast or from the
     * accept handler, does not call onConnectedToRoom twice.
     */
    private void connectToRoomInternal() {
        if (roomState == ConnectionState.CONNECTED) return;

        roomState = ConnectionState.CONNECTED;

        // The initiator flag is true only for the creating side, and the local user id serves as
        // the client id.
        AppRTCClient.SignalingParameters parameters  = new AppRTCClient.SignalingParameters(
                rtcConfig.getIceServers(), rtcConfig.getConnectionType() == RTCConfig.ConnectionType.Create,
                user.getUserID(),
                null, null);
        events.onConnectedToRoom(parameters);
    }

    /**
     * Tries the targets in turn with up to two attempts each, but returns after the first reply
     * that carries a body: 0 if "ak" is 0, otherwise -2. With one target and two transport
     * failures the result is -1; with no targets nothing is sent and it returns -1.
     */
    private int exitSessionCommand() {
        int retCode = -1;

        for (int i = 0; i < rtcConfig.getToUserId().length; ++i) {

            for (int j = 0; j < 2; ++j) {

                try {
                    JSONObject params = new JSONObject();
                    String messageID = LYUUID.randomUUID();
                    params.put("oi", messageID);
                    params.put("cd", MessageTradeCode.EXITVIDEOSESSIONREQ);

                    JSONObject content = new JSONObject();
                    params.put("ct", content);

                    content.put("si", rtcConfig.getSessionId());

                    CallMessageRequest request = new CallMessageRequest();
                    request.setMessageID(messageID);
                    request.setMessageType(MessageType.PUBLISH.getType());
                    request.setJSONObject(params);
                    request.setAttachment(null);

                    CallMessageResponse response = InteractiveData.interactiveData.request(request);

                    if (response == null) continue;

                    int ackCode = response.getAckCode();
                    if (ackCode != 0) continue;

                    JSONObject jsonObject = response.getJSONObject();
                    if (jsonObject == null) continue;

                    // Unlike the other commands, a rejection here is not passed to reportError.
                    ackCode = jsonObject.getIntValue("ak");
                    if (ackCode != 0) {
                        retCode = -2;
                        return retCode;
                    }

                    retCode = 0;
                    return retCode;
                } catch (Exception ex) {
                    continue;
                }
            }
        }

        return retCode;
    }

    private void disconnectFromRoomInternal() {
        if (receiver != null) {
            // Unregistering first stops incoming broadcasts from acting on a session that is
            // closing; the field is cleared so it is not unregistered twice.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // Set before the exit request so that sends still queued behind this task see a
        // non-connected state.
        roomState = ConnectionState.CLOSED;
        try {
            // Stops the candidate sender whether it is waiting on the queue or between tasks;
            // tasks still in the queue are not sent.
            candidatesThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The exit request blocks this executor task until it finishes, and its result is not
        // used.
        exitSessionCommand();

        // Tasks already queued still run, but later execute calls are rejected; disconnectFromRoom
        // checks isShutdown for that reason.
        executor.shutdown();
    }

    // 发送sdp
    private int sendSdpCommand(String sdp) {
        // Counts targets that acknowledged the SDP. Each target gets up to three attempts and its
        // own "tu"; the method returns 0 only if every target succeeded.
        int sent = 0;
        for (int i = 0; i < rtcConfig.getToUserId().length; ++i) {

            for (int j = 0; j < 3; ++j) {

                try {
                    JSONObject params = new JSONObject();
                    String messageID = LYUUID.randomUUID();
                    params.put("oi", messageID);
                    params.put("cd", MessageTradeCode.SENDVIDEOSESSIONSDPREQ);

                    JSONObject content = new JSONObject();
                    params.put("ct", content);

                    content.put("si", rtcConfig.getSessionId());
                    content.put("tu", rtcConfig.getToUserId().clone()[i]);
                    content.put("sdp", sdp);

                    CallMessageRequest request = new CallMessageRequest();
                    request.setMessageID(messageID);
                    request.setMessageType(MessageType.PUBLISH.getType());
                    request.setJSONObject(params);
                    request.setAttachment(null);

                    CallMessageResponse response = InteractiveData.interactiveData.request(request);

                    if (response == null) continue;

                    int ackCode = response.getAckCode();
                    if (ackCode != 0) continue;

                    JSONObject jsonObject = response.getJSONObject();
                    if (jsonObject == null) continue;

                    ackCode = jsonObject.getIntValue("ak");
                    // A rejection from any target ends the whole send with -2, so later targets
                    // are not tried.
                    if (ackCode != 0) {
                        String errMsg = jsonObject.getString("ad");
                        if (errMsg != null) {
                            reportError(errMsg);
                        }
                        return -2;
                    } else {
                        JSONObject jsonCt = jsonObject.getJSONObject("ct");
                    }

                    sent++;
                    break;
                } catch (Exception ex) {
                    continue;
                }
            }
        }
        // Example: with two targets where the first succeeds and the second fails all three
        // attempts, sent is 1, so a timeout is reported and -1 returned.
        if (sent == rtcConfig.getToUserId().length) return 0;
        reportError("建立会话超时...");

        return -1;
    }

    /**
     * The offer is not sent at once: it is queued for candidatesThread, so it goes out only after
     * the peer accepts, ahead of any candidates queued after it.
     */
    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An offer made before connectToRoomInternal has run is dropped and reported
                // instead of queued.
                if (roomState != ConnectionState.CONNECTED) {
                    reportError("Sending offer SDP in non connected state.");
                    return;
                }

                try {
                    candidatesTask.put(new Runnable() {
                        @Override
                        public void run() {
                            sendSdpCommand(sdp.description);
                        }
                    });
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The answer is sent directly on the executor, with no state check, because only a joiner
     * answers, after it has connected.
     */
    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendSdpCommand(sdp.description);
            }
        });
    }

    // 发送candidate
    private int sendCandidateCommand(JSONArray array) {
        // Same per-target scheme as sendSdpCommand: three attempts per target, -2 at once on
        // rejection, 0 when all targets succeeded, otherwise a reported timeout and -1. Exceptions
        // are swallowed and simply use up an attempt.
        int sent = 0;
        for (int i = 0; i < rtcConfig.getToUserId().length; ++i) {

            for (int j = 0; j < 3; ++j) {

                try {
                    JSONObject params = new JSONObject();
                    String messageID = LYUUID.randomUUID();
                    params.put("oi", messageID);
                    params.put("cd", MessageTradeCode.SENDVIDEOSESSIONCANDIDATEREQ);

                    JSONObject content = new JSONObject();
                    params.put("ct", content);

                    content.put("si", rtcConfig.getSessionId());
                    content.put("tu", rtcConfig.getToUserId().clone()[i]);
                    // "cdds" holds the candidate array, here always a single entry built by
                    // sendLocalIceCandidate.
                    content.put("cdds", array);

                    CallMessageRequest request = new CallMessageRequest();
                    request.setMessageID(messageID);
                    request.setMessageType(MessageType.PUBLISH.getType());
                    request.setJSONObject(params);
                    request.setAttachment(null);

                    CallMessageResponse response = InteractiveData.interactiveData.request(request);

                    if (response == null) continue;

                    int ackCode = response.getAckCode();
                    if (ackCode != 0) continue;

                    JSONObject jsonObject = response.getJSONObject();
                    if (jsonObject == null) continue;

                    ackCode = jsonObject.getIntValue("ak");
                    if (ackCode != 0) {
                        String errMsg = jsonObject.getString("ad");
                        if (errMsg != null) {
                            reportError(errMsg);
                        }
                        return -2;
                    } else {
                        JSONObject jsonCt = jsonObject.getJSONObject("ct");

                    }

                    sent++;
                    break;
                } catch (Exception ex) {

                }
            }
        }
        if (sent == rtcConfig.getToUserId().length) return 0;
        reportError("建立会话超时...");

        return -1;
    }

    /**
     * Builds the wire form {ix, mid, sdp} of the candidate. A joiner sends it right away; the
     * creator queues it behind the offer on candidatesTask.
     */
    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = new JSONObject();
                json.put("ix", candidate.sdpMLineIndex);
                json.put("mid", candidate.sdpMid);
                json.put("sdp", candidate.sdp);
                System.out.println("candidate = " + candidate.sdp);

                // The joiner's peer has already accepted, so nothing needs holding back; the
                // creator must wait until the acceptance starts candidatesThread.
                if (rtcConfig.getConnectionType() == RTCConfig.ConnectionType.Join) {
                    final JSONArray array = new JSONArray(1);
                    array.add(json);
                    sendCandidateCommand(array);

                } else {
                    try {
                        candidatesTask.put(new Runnable() {
                            @Override
                            public void run() {
                                final JSONArray array = new JSONArray(1);
                                array.add(json);
                                sendCandidateCommand(array);
                            }
                        });
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                // The state check runs after the send or queueing, so it only reports the error
                // and does not stop the candidate from going out.
                if (roomState != ConnectionState.CONNECTED) {
                    reportError("Sending ICE candidate in non connected state.");
                    return;
                }
            }
        });
    }


    // 发送要移除的candidate
    private int removeCandidateCommand(JSONArray array) {
        // Sends the removal with message code 105, two attempts per target. Returns 0 when all
        // targets acknowledged and -1 otherwise, reporting only rejections, which return -2.
        int sent = 0;
        for (int i = 0; i < rtcConfig.getToUserId().length; ++i) {

            for (int j = 0; j < 2; ++j) {

                try {
                    JSONObject params = new JSONObject();
                    String messageID = LYUUID.randomUUID();
                    params.put("oi", messageID);
                    params.put("cd", 105);

                    JSONObject content = new JSONObject();
                    params.put("ct", content);

                    content.put("si", rtcConfig.getSessionId());
                    content.put("tu", rtcConfig.getToUserId().clone()[i]);
                    content.put("cdds", array);

                    CallMessageRequest request = new CallMessageRequest();
                    request.setMessageID(messageID);
                    request.setMessageType(MessageType.PUBLISH.getType());
                    request.setJSONObject(params);
                    request.setAttachment(null);

                    CallMessageResponse response = InteractiveData.interactiveData.request(request);

                    if (response == null) continue;

                    int ackCode = response.getAckCode();
                    if (ackCode != 0) continue;

                    JSONObject jsonObject = response.getJSONObject();
                    if (jsonObject == null) continue;

                    ackCode = jsonObject.getIntValue("ak");
                    if (ackCode != 0) {
                        String errMsg = jsonObject.getString("ad");
                        if (errMsg != null) {
                            reportError(errMsg);
                        }
                        return -2;
                    } else {
                        JSONObject jsonCt = jsonObject.getJSONObject("ct");

                    }

                    sent++;
                    break;
                } catch (Exception ex) {

                }
            }
        }

        // Example: three targets with one failing both attempts gives sent 2, so -1 is returned
        // without a timeout report.
        return sent == rtcConfig.getToUserId().length ? 0 : -1;
    }

    /**
     * All removed candidates go out in one message as a single "cdds" array, and the receiving
     * side's removal handler converts every entry.
     */
    @Override
    public void sendLocalIceCandidateRemovals(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray array = new JSONArray(1);
                for (IceCandidate candidate : candidates) {
                    JSONObject json = new JSONObject();
                    json.put("ix", candidate.sdpMLineIndex);
                    json.put("mid", candidate.sdpMid);
                    json.put("sdp", candidate.sdp);
                    array.add(json);
                }
                removeCandidateCommand(array);

                // As with single candidates, the state check follows the send and only reports.
                if (roomState != ConnectionState.CONNECTED) {
                    reportError("Sending ICE candidate removals in non connected state.");
                    return;
                }
            }
        });
    }

    /**
     * Logs at once from the caller's thread, but changes the state and notifies on the executor so
     * the change is ordered with the other queued work.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first error after entering ERROR reaches onChannelError; later messages
                // are logged and nothing more.
                if (roomState != ConnectionState.ERROR) {
                    roomState = ConnectionState.ERROR;
                    events.onChannelError(errorMessage);
                }
            }
        });
    }

    // Converts a Java candidate to a JSON object.
    private static JSONObject toJsonCandidate(final IceCandidate candidate) {
        // Builds the same {ix, mid, sdp} object that sendLocalIceCandidate and
        // sendLocalIceCandidateRemovals build inline.
        JSONObject json = new JSONObject();
        json.put("ix", candidate.sdpMLineIndex);
        json.put("mid", candidate.sdpMid);
        json.put("sdp", candidate.sdp);
        return json;
    }

    // Converts a JSON candidate to a Java object.
    private static IceCandidate toJavaCandidate(JSONObject json) {
        // Reads the wire form back into IceCandidate(sdpMid, sdpMLineIndex, sdp); with fastjson a
        // missing "ix" reads as 0 and a missing "mid" or "sdp" as null.
        return new IceCandidate(json.getString("mid"), json.getIntValue("ix"), json.getString("sdp"));
    }
}
