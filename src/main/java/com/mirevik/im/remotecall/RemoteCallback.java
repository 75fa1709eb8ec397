/*
 * Two outcomes of a remote call: a CallMessageResponse on success, an int code on failure.
 */
package com.mirevik.im.remotecall;

import com.mirevik.im.model.CallMessageResponse;

public  interface RemoteCallback{
     void success(CallMessageResponse response);
     void failed(int failedCode);
}
