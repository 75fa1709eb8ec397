/*
 * Receives one URL's download outcome; subclasses must handle failure and completion, while start
 * and progress default to no-ops.
 */
package com.mirevik.im.remotecall;

import java.io.File;

public abstract class DownloadFileCallback {
	
	public abstract void failed(String url, int errorcode);
	
	public abstract void finish(String url, File localfile);
	
	public void start(){};
	
	public void progress(String url, int filesize, int downloadLength) {};

}
