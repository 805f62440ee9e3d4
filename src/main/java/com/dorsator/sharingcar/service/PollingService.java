/*
 * Service that, while it exists, broadcasts ACTION_UPDATE_MESSAGE_ITEM every 60 seconds from its
 * own thread. PollingBroadcastReceiver's filter includes that action. Destroying the service
 * interrupts the thread to stop the broadcasts.
 */
package com.dorsator.sharingcar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dorsator.sharingcar.receiver.PollingBroadcastReceiver;

public class PollingService extends Service{

	private PollingBroadcastReceiver mPollingBroadcastReceiver;

	private Thread mPollingThread;

	private PollingBroadcastReceiver.PollingReceiverListener mPollingReceiverListener = new PollingBroadcastReceiver.PollingReceiverListener() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PollingService.this.doPollingReceive(context, intent);
		}
	};

	private void doPollingReceive(Context context, Intent intent) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs once per service instance, so each instance starts one polling thread.
		mPollingThread = new Thread(new PollingRunable());
		mPollingThread.start();
	}

	private class PollingRunable implements Runnable {

		public PollingRunable() {
		}

		@Override
		public void run() {
			// The loop ends only through an interrupt.
			while(true){
				try {
					// The first broadcast comes after a full 60-second wait, not at start-up.
					Thread.sleep(60 * 1000);

					Intent intent = new Intent(PollingBroadcastReceiver.ACTION_UPDATE_MESSAGE_ITEM);
					intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

					sendBroadcast(intent);

				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt that arrives during sendBroadcast sets the thread's flag, so
					// the next sleep throws at once and the loop still ends here.
					break;
				}
			}


		}
	}


	@Override
	public void onDestroy() {
		// Without this interrupt the thread would keep broadcasting after the service is
		// destroyed.
		mPollingThread.interrupt();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means bindService cannot connect, so the service can only be started.
		return null;
	}
}
