/*
 * Downloads files by URL in chunks over an InteractiveData request/response connection, with
 * worker threads taking jobs from one static deque. asyncDownloadFile groups callbacks per URL
 * under a lock, so a request for a URL already pending joins that URL's callback list instead of
 * queuing a second job. Each run loop takes a job, asks the server for the size when none is
 * known, then writes chunks into a temp file named by the worker's index and renames it to the
 * local path. Outcomes are posted as Handler messages, so callbacks run on the Handler's looper
 * thread, where finish and fail remove the URL's list and notify each callback in it.
 */
package com.mirevik.im.remotecall;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.common.LYUUID;
import com.mirevik.common.NetWork;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class DownloadFileTask extends Handler implements Runnable {
	
	/**
	 * Message codes posted from the worker thread and dispatched in handleMessage.
	 */
	private static final int WHAT_START = 1;
	private static final int WHAT_PROGRESS = 2;
	private static final int WHAT_FINISH = 3;
	private static final int WHAT_FAIL = 4;

	private InteractiveData interactiveDataConnection;
	/**
	 * Picks the temp file name, so workers built with different indices write to different temp
	 * files.
	 */
	private int index;
	/**
	 * Guards waitDownFileMap, which callers and the Handler thread both change.
	 */
	private static final Object downloadFileLock = new Object();
	//key is url
	private static final HashMap<String, ArrayList<DownloadFileCallback>> waitDownFileMap = new HashMap<String, ArrayList<DownloadFileCallback>>();
	/**
	 * Jobs are added with putFirst and removed with take from the head, so the newest request is
	 * served first.
	 */
	private static final LinkedBlockingDeque<DownloasFileMessage> downloadFileDeque = new LinkedBlockingDeque<DownloasFileMessage>();
	
	/**
	 * Current job, set by run and filled in by requestFileInfo and downloadFile; the same object
	 * goes to the Handler as msg.obj.
	 */
	private DownloasFileMessage message;
	
	public DownloadFileTask(int index, InteractiveData interactiveDataConnection) {
		this.interactiveDataConnection = null;
		this.index = index;
		this.interactiveDataConnection = interactiveDataConnection;
	}

	/**
	 * A file already on disk is reported through finish at once on the caller's thread, but only
	 * when no download of that URL is pending; a fileSize below 1 makes the worker look the size
	 * up first.
	 */
	public static void asyncDownloadFile(String url, File localFile, int fileSize, DownloadFileCallback callback){
		try {
			ArrayList<DownloadFileCallback> list;
			synchronized(downloadFileLock) {
				list = waitDownFileMap.get(url);
				if(list == null) {
					if(localFile.exists()) {
						if(callback != null) 
							callback.finish(url, localFile);
						return;
					}
					list = new ArrayList<DownloadFileCallback>(4);
					if(callback != null)
						list.add(callback);
					waitDownFileMap.put(url, list);
					// The job keeps only this first callback; later callers are reached only
					// through the map's list.
					DownloasFileMessage message = new DownloasFileMessage(url, fileSize, callback);
					try {
						downloadFileDeque.putFirst(message);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				} else {
					if(callback != null)
						list.add(callback);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		ArrayList<DownloadFileCallback> list;
		// Every message this class posts carries a DownloasFileMessage as obj.
		DownloasFileMessage downloasFile = (DownloasFileMessage)msg.obj;
		switch(msg.what) {
			case WHAT_START:
				// Start and progress go only to the job's own callback, not to callbacks that
				// joined later.
				if(downloasFile.callback != null)
					downloasFile.callback.start();
				break;
			case WHAT_PROGRESS:
				if(downloasFile.callback != null)
					downloasFile.callback.progress(downloasFile.url, downloasFile.fileSize, downloasFile.downloadLength);
				break;
			case WHAT_FINISH:
				synchronized(downloadFileLock) {
					// Removing the list under the lock means a later asyncDownloadFile for this
					// URL starts a new job.
					list = waitDownFileMap.remove(downloasFile.url);
				}
				
				if(list != null) {
					for(DownloadFileCallback callback : list) {
						callback.finish(downloasFile.url, downloasFile.localFile);
					}
				} else {
					if(downloasFile.callback != null)
						downloasFile.callback.finish(downloasFile.url, downloasFile.localFile);
				}
				break;
			case WHAT_FAIL:
			// Any unknown code is handled as a failure.
			default:
				synchronized(downloadFileLock) {
					list = waitDownFileMap.remove(downloasFile.url);
				}
				if(list != null) {
					for(DownloadFileCallback callback : list) {
						callback.failed(downloasFile.url, downloasFile.ackcode);
					}
				} else {
					if(downloasFile.callback != null)
						downloasFile.callback.failed(downloasFile.url, downloasFile.ackcode);
				}
		}
	}

	/**
	 * Sets ackcode to -1 when there is no response, -2 for a missing body, missing content or an
	 * exception, or else the server's code, and on success stores the size from "fs".
	 */
	private boolean requestFileInfo() {
		try {
			JSONObject jsonRequest = new JSONObject();
			String oi = LYUUID.randomUUID();
			jsonRequest.put("oi", oi);
			jsonRequest.put("cd", MessageTradeCode.REQUESTFILEINFOWITHURL);
			JSONObject jsonContent = new JSONObject();
			jsonRequest.put("ct", jsonContent);
			
			jsonContent.put("fu", message.url);
			
			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(oi);
			request.setMessageType(MessageType.FILEOPERREQ.getType());
			request.setJSONObject(jsonRequest);
			request.setAttachment(null);
			
			CallMessageResponse response = interactiveDataConnection.request(request);
			if(response == null) {
				message.ackcode = -1;
				return false;
			}
			if(response.getAckCode() != 0) {
				message.ackcode = response.getAckCode();
				return false;
			}
			JSONObject jsonResponse = response.getJSONObject();
			if(jsonResponse == null) {
				message.ackcode = -2;
				return false;
			}
			// A transport-level ack of 0 can still carry a failure code in the body's "ak".
			message.ackcode = jsonResponse.getIntValue("ak");
			if(message.ackcode != 0)
				return false;
			JSONObject jsonContentValue = jsonResponse.getJSONObject("ct");
			if(jsonContentValue == null) {
				message.ackcode = -2;
				return false;
			}
			message.fileSize = jsonContentValue.getIntValue("fs");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		message.ackcode = -2;
		return false;
	}
	
	private boolean downloadFile() {
		long messageSentTime, now;
		FileOutputStream outputStream = null;
		messageSentTime = System.nanoTime();
		obtainMessage(WHAT_START, message).sendToTarget();
		File tmpLocalFile = MyApplication.getInstance().getFileStreamPath("DOWNLOADTMP." + index);
		try {
			if(tmpLocalFile.exists()) {
				tmpLocalFile.delete();
			}
			tmpLocalFile.createNewFile();
			outputStream = new FileOutputStream(tmpLocalFile);
			// Counts consecutive failed chunk requests; the third ends the download, e.g. null,
			// null, null sets ackcode -1.
			int requestFailed = 0;
			while(message.downloadLength < message.fileSize) {
				JSONObject jsonRequest = new JSONObject();
				String oi = LYUUID.randomUUID();
				jsonRequest.put("oi", oi);
				jsonRequest.put("cd", MessageTradeCode.DOWNLOADFILEWITHURL);
				JSONObject jsonContent = new JSONObject();
				jsonRequest.put("ct", jsonContent);
				jsonContent.put("fu", message.url);
				// The offset is the byte count written so far, so each chunk continues right after
				// the last one.
				jsonContent.put("fo", message.downloadLength);
				// Chunk size comes from NetWork, given the bytes still missing.
				int defalutPackageSize = NetWork.downloadPackageSizeCurrentNet(MyApplication.getInstance(), message.fileSize - message.downloadLength);
				jsonContent.put("ss", defalutPackageSize);
				
				CallMessageRequest request = new CallMessageRequest();
				request.setMessageID(oi);
				request.setMessageType(MessageType.FILEOPERREQ.getType());
				request.setJSONObject(jsonRequest);
				request.setAttachment(null);
				CallMessageResponse response = this.interactiveDataConnection.request(request);
				if(response == null) {
					requestFailed ++;
					if(requestFailed > 2) {
						message.ackcode = -1;
						return false;
					}
					continue;
				}
				if(response.getAckCode() != 0) {
					message.ackcode = response.getAckCode();
					// Codes 6100 and 6102 end the download at once, with no retry.
					if(message.ackcode == 6100 || message.ackcode == 6102) {
						return false;
					} else {
						requestFailed ++;
						if(requestFailed > 2) {
							// 3 times try failed
							return false;
						}
						// Cleared so a retried request that succeeds does not leave the old error
						// code behind.
						message.ackcode = 0;
						continue;
					}
				}
				JSONObject jsonResponse = response.getJSONObject();
				if(jsonResponse == null) {
					message.ackcode = -2;
					return false;
				}
				message.ackcode = jsonResponse.getIntValue("ak");
				if(message.ackcode != 0)
					return false;
				JSONObject jsonContentValue = jsonResponse.getJSONObject("ct");
				if(jsonContentValue == null) {
					message.ackcode = -2;
					return false;
				}
				int ss = jsonContentValue.getIntValue("ss");
				if(response.getAttachment() == null) {
					message.ackcode = -2;
					return false;
				}
				// The declared chunk size must match the bytes attached before they are written.
				if(ss != response.getAttachment().length) {
					message.ackcode = -2;
					return false;
				}
				outputStream.write(response.getAttachment());
				message.downloadLength += response.getAttachment().length;
				// A good chunk resets the count, so only consecutive failures reach the limit.
				requestFailed = 0;
				System.out.println(">>>>>>>>>>>>>>>down load current packet length = " + response.getAttachment().length);
				now = System.nanoTime();
				if(message.downloadLength < message.fileSize) {
					// progress is reported only once 0.3 s have passed since the start
					if((now - messageSentTime) > 300000000)
					{
						// messageSentTime is not reset, so once 0.3 s have passed every chunk
						// except the last posts progress.
						obtainMessage(WHAT_PROGRESS, message).sendToTarget();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.ackcode = -2;
			return false;
		} finally {
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		// E.g. fileSize 1000 with chunks of 600 and 400 gives downloadLength 1000 and a 1000-byte
		// temp file, so it passes; a fileSize of 0 never enters the loop and fails here.
		boolean downloaded = message.downloadLength == message.fileSize && message.fileSize != 0
				&& tmpLocalFile.length() == message.fileSize;
		if(downloaded) {
			message.localFile = ServerFileUrl.toLocalFile(message.url);
			// The download counts as failed if the rename does not succeed.
			if(!tmpLocalFile.renameTo(message.localFile)) {
				System.out.println("down load file rename failed!!!!!!");
				message.ackcode = -2;
				downloaded = false;
			} else {
				System.out.println("down load file rename success!!!!!!");
			}
		}
		return downloaded;
	}

	@Override
	public void run() {
		Thread thread = Thread.currentThread();
		// Runs until the thread is interrupted; take throwing InterruptedException also ends the
		// loop.
		while(!thread.isInterrupted()) {
			try {
				message = downloadFileDeque.take();
				if (message == null) {
					continue;
				}
				// A size below 1 counts as unknown, e.g. 0 from asyncDownloadFile triggers
				// requestFileInfo.
				if(message.fileSize < 1) {
					if(!requestFileInfo()) {
						obtainMessage(WHAT_FAIL, message).sendToTarget();
						continue;
					}
				}
				if(downloadFile()){
					obtainMessage(WHAT_FINISH, message).sendToTarget();
				} else {
					obtainMessage(WHAT_FAIL, message).sendToTarget();
				}
			} catch(InterruptedException ie) {
				ie.printStackTrace();
				break;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * One job, carried from asyncDownloadFile through the worker to the Handler.
	 */
	public static class DownloasFileMessage {
		private String url;
		private int fileSize;
		private DownloadFileCallback callback;
		private int downloadLength;
		private String errmsg;
		/**
		 * 0 for success, -1 when no response came, -2 for bad data or local errors, otherwise the
		 * server's code.
		 */
		private int ackcode;
		private File localFile;
		
		private DownloasFileMessage(String url, int fileSize, DownloadFileCallback callback) {
			this.url = url;
			this.fileSize = fileSize;
			this.callback = callback;
			downloadLength = 0;
			ackcode = 0;
		}
	}
}
