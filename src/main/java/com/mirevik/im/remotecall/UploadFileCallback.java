/*
 * Base for upload listeners, with a caller-chosen flag, an optional progress hook, and an abstract
 * finish that receives per-file status codes and server paths.
 */
package com.mirevik.im.remotecall;

import java.io.File;

public abstract class UploadFileCallback {

	private String flag;

	public static final int STATUS_NOTUPLOAD = 1;
    public static final int STATUS_UPLOADING = 2;
    public static final int STATUS_UPLOADSUCCESS = 3;
    public static final int MAX_UPLOADFILE_SIZE = 20971520;
    
	public UploadFileCallback(String flag) {
		this.flag = flag;
	}
	
	public String getFlag() {
		return flag;
	}

	public void progress(int size, int maxsize){
	}
	
	public abstract void finish(int code, File[] localList, int[] status, String[] serverList);
}
