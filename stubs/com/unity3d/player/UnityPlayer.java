/*
 * Stand-in for Unity's player, which the Unity project brings: not in the plug-in's jar. It is
 * the view that UnityPlayerActivity shows. Each message for a GameObject and each touch that
 * reaches it is logged under the tag "Unity". While resumed it listens to the accelerometer
 * through a field of type p, as Unity's player does.
 */
package com.unity3d.player;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class UnityPlayer extends View {

	private final p accelerometerListener = new p();

	public UnityPlayer(Context context) {
		super(context);
	}

	/**
	 * Unity calls the named method on the named GameObject; this stub only logs the three strings,
	 * space-joined, under the tag "Unity".
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + " " + method + " " + message);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("Unity", "touch " + MotionEvent.actionToString(event.getActionMasked()));
		return true;
	}

	public void resume() {
		SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(accelerometerListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause() {
		((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(accelerometerListener);
	}
}
