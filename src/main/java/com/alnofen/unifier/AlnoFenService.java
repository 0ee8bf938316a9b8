/*
 * Binds the controller service by action and package, registers a Messenger for replies once
 * connected, and turns each event into one of the abstract callbacks, always on the main thread. A
 * ControllerPlayer is made per player number on that player's first event and kept until unbind or
 * disconnect. With remapping on for a stick, its analog events also yield direction presses and
 * releases, tracked per player so each edge fires once. BindService must come before
 * UnbindService, with the same context.
 */
package com.alnofen.unifier;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.alnofen.gcs.api.ControllerEvent;
import com.alnofen.gcs.api.ControllerEvent.CommonCodes;

/**
 * Binds the controller service and turns the events it sends into the callbacks below, on the
 * main thread.
 */
public abstract class AlnoFenService {

	/** A stick remapped as a D-pad presses a direction once it is past this on that axis. */
	private static final float REMAP_THRESHOLD = 0.5f;

	/**
	 * Cleared on unbind and on disconnect, so after a reconnect every player starts with no held
	 * directions.
	 */
	private final SparseArray<ControllerPlayer> players = new SparseArray<ControllerPlayer>();
	/**
	 * Shared by all players and read on each stick event; turning one off sends no release for
	 * directions already held.
	 */
	private boolean leftRemap = false;
	private boolean rightRemap = false;
	private Messenger gcs = null;

	/**
	 * Its handler runs on the main looper, so every callback runs on the main thread; anything but
	 * MSG_EVENT is ignored.
	 */
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ControllerEvent.MSG_EVENT) {
				onEvent(ControllerEvent.fromBundle(msg.getData()));
			}
		}
	});

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			gcs = new Messenger(binder);
			// Events reach replyTo only after MSG_REGISTER has handed it to the service.
			sendToService(ControllerEvent.MSG_REGISTER);
			ServiceStatus(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			gcs = null;
			players.clear();
			ServiceStatus(false);
		}
	};

	protected abstract void ButtonAction(ControllerPlayer player, CommonCodes code, boolean isDown);

	protected abstract void AnalogEvent(ControllerPlayer player, CommonCodes code, float x, float y);

	protected abstract void ControllerAction(ControllerPlayer player, boolean isConnected);

	/**
	 * Receives true on connect and false on disconnect or a failed bind; UnbindService reports
	 * nothing.
	 */
	protected abstract void ServiceStatus(boolean isConnected);

	public void BindService(Context context) {
		Intent intent = new Intent(ControllerEvent.SERVICE_ACTION).setPackage(ControllerEvent.SERVICE_PACKAGE);
		// bindService is false when no controller service is installed.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			ServiceStatus(false);
		}
	}

	public void UnbindService(Context context) {
		if (gcs != null) {
			sendToService(ControllerEvent.MSG_UNREGISTER);
			gcs = null;
		}
		players.clear();
		// Unbinding brings no onServiceDisconnected, so the players are cleared above instead.
		context.unbindService(connection);
	}

	public void addLeftRemap() {
		leftRemap = true;
	}

	public void removeLeftRemap() {
		leftRemap = false;
	}

	public void addRightRemap() {
		rightRemap = true;
	}

	public void removeRightRemap() {
		rightRemap = false;
	}

	/**
	 * Immersive full screen: the status and navigation bars are hidden. Set on the activity's UI
	 * thread, as Unity calls this from its own.
	 */
	public void hideSystemUI(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		});
	}

	private void sendToService(int what) {
		Message msg = Message.obtain(null, what);
		msg.replyTo = replyTo;
		try {
			gcs.send(msg);
		} catch (RemoteException e) {
			// The failure is only logged; gcs stays set until a disconnect or unbind.
			Log.w("AlnoFenService", "The controller service is gone " + e.toString());
		}
	}

	private void onEvent(ControllerEvent event) {
		// Any event creates the player if it is new, even a disconnect.
		ControllerPlayer player = players.get(event.player);
		if (player == null) {
			player = new ControllerPlayer(event.player);
			players.put(event.player, player);
		}
		if (event.code == CommonCodes.CONTROLLER) {
			ControllerAction(player, event.on);
		} else if (event.code.isAnalog()) {
			AnalogEvent(player, event.code, event.x, event.y);
			// AnalogEvent always comes first, so a remapped stick reports both the raw values and
			// the direction edges; triggers never remap.
			if (event.code == CommonCodes.LEFT_ANALOG && leftRemap) {
				remap(player, event.x, event.y, CommonCodes.LEFT_ANALOG_AS_DPAD_UP, CommonCodes.LEFT_ANALOG_AS_DPAD_RIGHT,
						CommonCodes.LEFT_ANALOG_AS_DPAD_DOWN, CommonCodes.LEFT_ANALOG_AS_DPAD_LEFT);
			} else if (event.code == CommonCodes.RIGHT_ANALOG && rightRemap) {
				remap(player, event.x, event.y, CommonCodes.RIGHT_ANALOG_AS_DPAD_UP, CommonCodes.RIGHT_ANALOG_AS_DPAD_RIGHT,
						CommonCodes.RIGHT_ANALOG_AS_DPAD_DOWN, CommonCodes.RIGHT_ANALOG_AS_DPAD_LEFT);
			}
		} else {
			ButtonAction(player, event.code, event.on);
		}
	}

	/** Android's y axis runs downward, so y below minus the threshold is up. */
	private void remap(ControllerPlayer player, float x, float y,
			CommonCodes up, CommonCodes right, CommonCodes down, CommonCodes left) {
		// Example: x 0.5, y -0.9 holds up only. Because the threshold test is strict, x 0.5 does
		// not count as right, so a right that was held is released.
		direction(player, up, y < -REMAP_THRESHOLD);
		direction(player, right, x > REMAP_THRESHOLD);
		direction(player, down, y > REMAP_THRESHOLD);
		direction(player, left, x < -REMAP_THRESHOLD);
	}

	/** Presses or releases a direction when its held state changes. */
	private void direction(ControllerPlayer player, CommonCodes code, boolean held) {
		// EnumSet.add is true only if the code was absent and remove only if it was present, so a
		// second event at y -0.9 sends nothing.
		if (held ? player.heldDirections.add(code) : player.heldDirections.remove(code)) {
			ButtonAction(player, code, held);
		}
	}
}
