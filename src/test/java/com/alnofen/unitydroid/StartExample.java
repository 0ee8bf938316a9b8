/*
 * Runs one example session under Robolectric. A stub controller service answers the bind and the
 * activity starts. Player 1 then connects, taps A and tilts the left stick, and the lines the stub
 * Unity player logged are printed.
 */
package com.alnofen.unitydroid;

import static com.alnofen.gcs.api.ControllerEvent.CommonCodes.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.alnofen.gcs.api.ControllerEvent;
import com.alnofen.gcs.stub.GcsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of a run: Android starts the activity and the controller service plays player
 * 1's controller. Prints what Unity received. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		GcsService gcs = Robolectric.setupService(GcsService.class);
		Application app = RuntimeEnvironment.getApplication();
		// From here on, bindService for this component returns the stub's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(ControllerEvent.SERVICE_PACKAGE, GcsService.class.getName()), gcs.onBind(null));
		Robolectric.buildActivity(UnityInputUnifierActivity.class).setup();
		// Idling runs onServiceConnected and delivers MSG_REGISTER; events sent before this would
		// reach no client.
		shadowOf(Looper.getMainLooper()).idle();

		gcs.send(new ControllerEvent(1, CONTROLLER, true, 0, 0));
		gcs.send(new ControllerEvent(1, A_BUTTON, true, 0, 0));
		gcs.send(new ControllerEvent(1, A_BUTTON, false, 0, 0));
		gcs.send(new ControllerEvent(1, LEFT_ANALOG, false, 0.5f, -0.25f));
		// Delivers the four queued events before the log is read.
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity received: " + item.msg);
		}
	}
}
