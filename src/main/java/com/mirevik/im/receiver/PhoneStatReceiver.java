/*
 * Handles phone-state broadcasts. Every call first broadcasts ACTION_SAYHELL_MYNO, then either
 * handles an outgoing call by setting MyApplication.isPhoneCalling and returning, or, for other
 * actions, reads TelephonyManager's current call state. Apart from the broadcast and that flag,
 * each branch only writes log lines.
 */
package com.mirevik.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mirevik.chat.MyApplication;

/**
 * 电话状态监听
 *
 */
public class PhoneStatReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The broadcast goes out before the action is examined, so it fires on every broadcast
		// this receiver receives.
		context.sendBroadcast(new Intent(ActionMessage.ACTION_SAYHELL_MYNO));
		
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		//去电处理后直接退出
	    String action = intent.getAction();
		// For an outgoing call, isPhoneCalling is set to true and handling ends after logging.
		// Nothing in this receiver sets the flag back to false.
		if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{
			MyApplication.isPhoneCalling = true;
		    
		    switch (tm.getCallState())
		    {
		    case TelephonyManager.CALL_STATE_IDLE:
		    	Log.i("txq", "dadianhua CALL_STATE_IDLE");
		    	break;
		    case TelephonyManager.CALL_STATE_RINGING:
		    	// This reads the "incoming_number" extra even on the outgoing-call path, where it
		    	// may be absent and log as null.
		    	String mIncomingNumber=intent.getStringExtra("incoming_number");
		        Log.i("txq", "dadianhua CALL_STATE_RINGING mIncomingNumber="+mIncomingNumber);
		    	break;
		    case TelephonyManager.CALL_STATE_OFFHOOK:
		        Log.i("txq", "dadianhua CALL_STATE_OFFHOO");
		    	break;
		    default:
		      break;
		    }
			
			return;
		}
		
		//获取电话监听服务state
	    int callState = tm.getCallState();
		// This path is reached by any action other than a new outgoing call. It only logs whether
		// the line is offhook, ringing or idle.
		switch (callState)
	    {
	      case TelephonyManager.CALL_STATE_OFFHOOK:
	    	  // 在通话中 
	    	  Log.i("txq", "laidian CALL_STATE_OFFHOO");
	        break;
	      case TelephonyManager.CALL_STATE_RINGING:
	    	  // 如果电话收到来电状态
		    	final String mIncomingNumber=intent.getStringExtra("incoming_number");
		        Log.i("txq", "laidian CALL_STATE_RINGING mIncomingNumber="+mIncomingNumber);
		    	break;
	      case TelephonyManager.CALL_STATE_IDLE:
	    	  // 通话结束 ，可以查询通话历史
	    	  Log.i("txq", "laidian CALL_STATE_IDLE");
	          break;
	    }
	}
}
