/*
 * Stand-in for the controller service (the GCS), the other app that reads game controllers on a
 * device: not in the plug-in's jar. Clients register their replyTo Messenger, and send() passes
 * each of them the controller events that a run hands it.
 */
package com.alnofen.gcs.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.alnofen.gcs.api.ControllerEvent;

import java.util.ArrayList;
import java.util.List;

public class GcsService extends Service {

	private final List<Messenger> clients = new ArrayList<Messenger>();

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ControllerEvent.MSG_REGISTER) {
				clients.add(msg.replyTo);
			} else if (msg.what == ControllerEvent.MSG_UNREGISTER) {
				clients.remove(msg.replyTo);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	public void send(ControllerEvent event) throws RemoteException {
		for (Messenger client : clients) {
			Message msg = Message.obtain(null, ControllerEvent.MSG_EVENT);
			msg.setData(event.toBundle());
			client.send(msg);
		}
	}
}
