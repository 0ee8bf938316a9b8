/*
 * Stand-in for the accelerometer listener of Unity's player, under the class name that the
 * plug-in looks for. It does nothing with the readings.
 */
package com.unity3d.player;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class p implements SensorEventListener {

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
