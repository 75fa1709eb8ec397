package com.mirevik.apprtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * AppRTCClient is the interface representing an AppRTC client.
 */
public interface AppRTCClient {

	/**
	 * Struct holding the video connection parameters of an AppRTC room.
	 */
	class VideoConnectionParameters {
		/**
		 * Immutable holder; both fields are fixed at construction.
		 */
		public final String sessionID;
		public final RTCConfig.ConnectionType connectionType;

		public VideoConnectionParameters(String sessionID,
				RTCConfig.ConnectionType connectionType) {
			this.sessionID = sessionID;
			this.connectionType = connectionType;
		}
	}

	/**
	 * Struct holding the signaling parameters of an AppRTC room.
	 */
	class SignalingParameters {
		/**
		 * The lists are kept by reference as passed, so later changes the caller makes to them
		 * show through these fields.
		 */
		public final List<PeerConnection.IceServer> iceServers;
		public final boolean initiator;
		public final long userId;
		public final SessionDescription offerSdp;
		public final List<IceCandidate> iceCandidates;

		public SignalingParameters(List<PeerConnection.IceServer> iceServers,
				boolean initiator, long userId, SessionDescription offerSdp,
				List<IceCandidate> iceCandidates) {
			this.iceServers = iceServers;
			this.initiator = initiator;
			this.userId = userId;
			this.offerSdp = offerSdp;
			this.iceCandidates = iceCandidates;
		}
	}

	/**
	 * Callback interface for messages delivered on signaling channel.
	 */
	interface SignalingEvents {
		/**
		 * Callback fired once the room's signaling parameters
		 * SignalingParameters are extracted.
		 */
		void onConnectedToRoom(final SignalingParameters params);

		/**
		 * Callback fired once remote SDP is received.
		 */
		void onRemoteDescription(final SessionDescription sdp);

		/**
		 * Callback fired once remote Ice candidate is received.
		 */
		void onRemoteIceCandidate(final IceCandidate candidate);

		/**
		 * Callback fired once remote Ice candidate removals are received.
		 */
		void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates);

		/**
		 * Callback fired once channel is closed.
		 */
		void onChannelClose();

		/**
		 * Callback fired once channel error happened.
		 */
		void onChannelError(final String description);
	}

	/**
	 * Connect to the room described by the given connection parameters.
	 */
	void connectToRoom(VideoConnectionParameters connectionParameters);

	/**
	 * Send offer SDP to the other participant.
	 */
	void sendOfferSdp(final SessionDescription sdp);

	/**
	 * Send answer SDP to the other participant.
	 */
	void sendAnswerSdp(final SessionDescription sdp);

	/**
	 * Send Ice candidate to the other participant.
	 */
	void sendLocalIceCandidate(final IceCandidate candidate);

	/**
	 * Send removed ICE candidates to the other participant.
	 */
	void sendLocalIceCandidateRemovals(final IceCandidate[] candidates);

	/**
	 * Disconnect from room.
	 */
	void disconnectFromRoom();

	/**
	 * Handles the response to the current session.
	 */
	public void onResponseSession();
}
