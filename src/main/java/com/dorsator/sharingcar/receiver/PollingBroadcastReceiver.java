/*
 * Wraps a dynamically registered broadcast receiver that listens for three actions. Each received
 * Intent is passed through a Handler and then on to a PollingReceiverListener. Registration is
 * confirmed by a handshake broadcast whose action only this class knows. unregisterReceiver does
 * nothing until that handshake has been handled.
 */
package com.dorsator.sharingcar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.Date;

public class PollingBroadcastReceiver {

	private Context mContext;
	private BroadcastReceiver mPollingBroadcastReceiver;

	//标志是不是成功注册过
	private boolean isRegisterSuccess = false;

	public final static String ACTION_UPDATE_MESSAGE_ITEM
			= "com.dorsator.sharingcar.update.message.item";
	public final static String ACTION_PAY_RESULT
			= "com.dorsator.sharingcar.pay.result";

	/**
	 * The suffix is the time in milliseconds when the class is initialized, so the handshake
	 * action differs from one process run to the next.
	 */
	private final static String ACTION_POLLINGSUCCESS = "com.dorsator.sharingcar.polling.success_"
			+ new Date().getTime();

	private IntentFilter mPollingIntentFilter;

	private PollingReceiverListener mPollingReceiverListener;

	public PollingBroadcastReceiver(Context context) {
		mContext = context;
		mPollingIntentFilter = new IntentFilter();
		mPollingIntentFilter.addAction(ACTION_POLLINGSUCCESS);
		mPollingIntentFilter.addAction(ACTION_UPDATE_MESSAGE_ITEM);
		mPollingIntentFilter.addAction(ACTION_PAY_RESULT);
	}

	public void registerReceiver(Context context){
		// The null check makes repeated calls do nothing until a successful unregister clears the
		// field.
		if (mPollingBroadcastReceiver == null) {
			mPollingBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The Intent is handed to mPollingHandler instead of being handled inside
					// onReceive.
					Message msg = new Message();
					msg.obj = intent;
					mPollingHandler.sendMessage(msg);

				}
			};
			mContext.registerReceiver(mPollingBroadcastReceiver, mPollingIntentFilter);
			// Sent only after registration, so receiving it back shows the receiver is live.
			Intent successIntent = new Intent(ACTION_POLLINGSUCCESS);
			successIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			mContext.sendBroadcast(successIntent);


		}
	}

	public void unregisterReceiver(Context context){
		// Before the handshake has set isRegisterSuccess, this leaves the receiver registered and
		// keeps the field. A later registerReceiver call then does nothing.
		if (mPollingBroadcastReceiver != null && isRegisterSuccess) {
			mContext.unregisterReceiver(mPollingBroadcastReceiver);
			mPollingBroadcastReceiver = null;
		}
	}

	public void setPollingReceiverListener(PollingReceiverListener pollingReceiverListener) {
		mPollingReceiverListener = pollingReceiverListener;
	}

	/**
	 * A Handler built without a Looper binds to the Looper of the thread that constructs this
	 * object. That thread must have a Looper, or construction throws.
	 */
	private Handler mPollingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handshake flag is also set inside this check. If no listener is set when the
			// handshake message arrives, isRegisterSuccess stays false.
			if (mPollingReceiverListener != null) {
				Intent intent = (Intent) msg.obj;
				// The handshake Intent is consumed here and never reaches the listener.
				if(intent.getAction().equals(ACTION_POLLINGSUCCESS)){
					isRegisterSuccess = true;
				}else{
					mPollingReceiverListener.onReceive(mContext, intent);
				}

			}
		}
	};

	public interface PollingReceiverListener {

		public void onReceive(Context context, Intent intent);
	}
}
