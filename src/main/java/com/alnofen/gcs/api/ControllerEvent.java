/*
 * Defines what the controller service and its clients share: the bind target, the Message.what
 * codes, the controller codes, and an immutable event that round-trips through a Bundle. The code
 * travels by its enum name, so both sides need the same CommonCodes constants.
 */
package com.alnofen.gcs.api;

import android.os.Bundle;

/**
 * One event as the controller service sends it: the player number, a code, and a button's
 * pressed state, an analog's x and y, or a controller's connected state. It travels in a
 * Message's Bundle.
 */
public class ControllerEvent {

	/** The controller service is bound by this package and action. */
	public static final String SERVICE_PACKAGE = "com.alnofen.gcs";
	public static final String SERVICE_ACTION = "com.alnofen.gcs.BIND";

	/** Message.what: a client registers or unregisters its replyTo Messenger, or is sent an event. */
	public static final int MSG_REGISTER = 1;
	public static final int MSG_UNREGISTER = 2;
	public static final int MSG_EVENT = 3;

	/**
	 * Reordering these constants changes nothing on the wire, but renaming or removing one makes
	 * fromBundle throw for events that still carry the old name.
	 */
	public enum CommonCodes {
		CONTROLLER,
		A_BUTTON, B_BUTTON, X_BUTTON, Y_BUTTON, START_BUTTON, BACK_BUTTON, HOME_BUTTON,
		R1_BUTTON, R2_BUTTON, R3_BUTTON, L1_BUTTON, L2_BUTTON, L3_BUTTON,
		DPAD_UP, DPAD_RIGHT, DPAD_DOWN, DPAD_LEFT,
		LEFT_ANALOG_AS_DPAD_UP, LEFT_ANALOG_AS_DPAD_RIGHT, LEFT_ANALOG_AS_DPAD_DOWN, LEFT_ANALOG_AS_DPAD_LEFT,
		RIGHT_ANALOG_AS_DPAD_UP, RIGHT_ANALOG_AS_DPAD_RIGHT, RIGHT_ANALOG_AS_DPAD_DOWN, RIGHT_ANALOG_AS_DPAD_LEFT,
		LEFT_ANALOG, RIGHT_ANALOG, L2_ANALOG, R2_ANALOG;

		/**
		 * Only these four carry x and y; AlnoFenService sends them to AnalogEvent and every other
		 * code but CONTROLLER to ButtonAction.
		 */
		public boolean isAnalog() {
			return this == LEFT_ANALOG || this == RIGHT_ANALOG || this == L2_ANALOG || this == R2_ANALOG;
		}
	}

	public final int player;
	public final CommonCodes code;
	/** A button is pressed, or, for CONTROLLER, the controller is connected. */
	public final boolean on;
	public final float x;
	public final float y;

	public ControllerEvent(int player, CommonCodes code, boolean on, float x, float y) {
		this.player = player;
		this.code = code;
		this.on = on;
		this.x = x;
		this.y = y;
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putInt("player", player);
		b.putString("code", code.name());
		b.putBoolean("on", on);
		b.putFloat("x", x);
		b.putFloat("y", y);
		return b;
	}

	/**
	 * A missing "code" key gives valueOf null, which throws NullPointerException; missing numbers
	 * read as 0 and a missing flag as false.
	 */
	public static ControllerEvent fromBundle(Bundle b) {
		return new ControllerEvent(b.getInt("player"), CommonCodes.valueOf(b.getString("code")),
				b.getBoolean("on"), b.getFloat("x"), b.getFloat("y"));
	}
}
