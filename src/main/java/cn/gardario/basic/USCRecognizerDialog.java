/*
 * Connects a speech-recognition base class to an on-screen dialog. The dialog gets
 * recognizerCallback, which sends its end, result and volume events into this class's overridden
 * methods. Each result goes to the listener and is appended to resultBuffer. At the end the dialog
 * shows an error text, shows a no-sound message if nothing was collected, or closes. The started
 * flag makes d() begin a session only once until g() clears it.
 */
package cn.gardario.basic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.gardario.a.p;
import cn.gardario.a.r;
import cn.gardario.asr.q;
import cn.gardario.common.USCError;

public final class USCRecognizerDialog extends q {
	p dialog;
	USCRecognizerDialogListener listener;
	/**
	 * Cleared at each start in d(). It is only checked for emptiness when recognition ends.
	 */
	StringBuilder resultBuffer = new StringBuilder();

	public USCRecognizerDialog(Context context, String params){
		super(context, params);
	    dialog = new p(context, recognizerCallback);
	    dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Returns false when there is no active network or it reports itself unavailable.
	 */
	final boolean isNetworkAvailable(){
	    ConnectivityManager cm = (ConnectivityManager)m.getSystemService(Context.CONNECTIVITY_SERVICE);  
	    NetworkInfo info = cm.getActiveNetworkInfo();	    
	    if (info == null || !info.isAvailable()) {
	        return false;
	    }
	    return true;
	}
	
    
    @Override
    protected void b(int volume) {
    	dialog.a(volume);
    }
    
    @Override
    protected void a(int errorCode) {
    	USCError error = j_2.f(errorCode);
    	
    	// The listener hears about the end before the dialog changes, whether or not there was an
    	// error.
    	if(listener != null)
    		listener.onEnd(error);
    	
		if(error != null){
			dialog.a(error.msg, false);
		}else if("".equals(resultBuffer.toString()))
			dialog.a("没有听到声音", false);
    	else
    		dialog.dismiss();
    }

    

	@Override
    protected void a(String result, boolean isLast) {	    
	    if(listener != null)
	    	listener.onResult(result, isLast);
	    
	    // Empty result strings leave the buffer empty, so the end still shows the no-sound
	    // message.
	    resultBuffer.append(result);
    }
    
	
    public void setListener(USCRecognizerDialogListener listener) {
    	this.listener = listener;
    }

    @Override
    public void cancel() {
    	super.cancel();
    	dialog.cancel();
    }
    
	private r recognizerCallback = new r() {
		
		@Override
		public void onEnd(int errorCode) {
			a(errorCode);
		}
		
		@Override
		public void onResult(String result, boolean isLast) {
			a(result, isLast);
		}
		
		@Override
		public void onVolume(int volume) {
			b(volume);
		}
	};
	
	
	boolean started = false;
	@Override
	protected void d() {
		if(!started){
	    	// Reset before starting so text from an earlier session cannot hide the no-sound
	    	// message.
	    	resultBuffer.setLength(0);
	    	super.c();
	    	started = true;
	    	dialog.b();
		}
	}
	
	@Override
	protected void g() {
		started = false;
		dialog.d();
	}
	
    public void show() {
    	dialog.show();
    }
}
