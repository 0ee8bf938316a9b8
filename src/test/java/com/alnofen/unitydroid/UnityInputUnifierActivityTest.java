/*
 * Tests UnityInputUnifierActivity under Robolectric against the stub controller service and the
 * stub Unity player. Each test starts the activity, sends events through the stub and idles the
 * main looper. It then compares what the stub player logged under "Unity", or the toast, window
 * flags or sensor listeners, with what is expected. setUp must run first, since it adds the
 * accelerometer and points the bind at the stub; start() then discards the startup's log lines.
 */
package com.alnofen.unitydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.alnofen.gcs.api.ControllerEvent.CommonCodes.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.alnofen.gcs.api.ControllerEvent;
import com.alnofen.gcs.stub.GcsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityInputUnifierActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private GcsService gcs;
	private ActivityController<UnityInputUnifierActivity> activity;
	private ShadowSensorManager sensors;

	@Before
	public void setUp() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(sm);
		// Adds the accelerometer that the stub player asks for as its default sensor on resume.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		gcs = Robolectric.setupService(GcsService.class);
		// As on a device, unbinding gives no onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// In every test, a bind to the service package gets the stub's binder and connects on the
		// next idle.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(ControllerEvent.SERVICE_PACKAGE, GcsService.class.getName()), gcs.onBind(null));
	}

	@Test
	public void startBindsTheServiceHidesTheSystemUIAndUnbindsOnDestroy() throws Exception {
		activity = Robolectric.buildActivity(UnityInputUnifierActivity.class).setup();
		idle();
		assertEquals(Arrays.asList("service_Event true"), unity());
		assertEquals("GCS connected", ShadowToast.getTextOfLatestToast());
		// Masked, since the activity may set layout flags as well.
		assertEquals(IMMERSIVE, activity.get().getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE);

		activity.pause().stop().destroy();
		idle();
		// The unregister went out before unbinding, so the stub has no client left and this event
		// reaches nothing.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		send(1, A_BUTTON, true, 0, 0);
		assertEquals(Arrays.asList(), unity());
	}

	@Test
	public void serviceDroppingOrMissingIsReportedAsDisconnected() {
		start();
		// Called directly, as Android does when the service process dies.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertEquals(Arrays.asList("service_Event false"), unity());
		assertEquals("GCS DIS-connected", ShadowToast.getTextOfLatestToast());

		// Makes bindService return false for the action, the path taken when no controller service
		// is installed.
		shadowOf(app).declareActionUnbindable(ControllerEvent.SERVICE_ACTION);
		Robolectric.buildActivity(UnityInputUnifierActivity.class).setup();
		idle();
		assertEquals(Arrays.asList("service_Event false"), unity());
	}

	@Test
	public void controllerConnectAndDisconnect() throws Exception {
		start();
		send(2, CONTROLLER, true, 0, 0);
		send(2, CONTROLLER, false, 0, 0);
		assertEquals(Arrays.asList("controller_Event 2XC", "controller_Event 2XD"), unity());
	}

	@Test
	public void buttonPressAndRelease() throws Exception {
		start();
		send(1, A_BUTTON, true, 0, 0);
		send(1, A_BUTTON, false, 0, 0);
		assertEquals(Arrays.asList("set_Button 1A", "clear_Button 1A"), unity());
	}

	@Test
	public void sticksHaveXAndYAndTriggersOnlyX() throws Exception {
		start();
		send(1, RIGHT_ANALOG, false, 0.5f, -0.25f);
		send(2, L2_ANALOG, false, 0.75f, 0);
		// A trigger's line stops after the comma: y is left out even though 0 was sent.
		assertEquals(Arrays.asList("analog_Event 1,RA,0.5,-0.25", "analog_Event 2,L2A,0.75,"), unity());
	}

	@Test
	public void remappedSticksAlsoGiveDirectionButtons() throws Exception {
		start();
		// Left remap is on from startup, so y -1 presses up and 0 releases it; right remap is off
		// until addRightButtonRemap, so the first x 1 gives only its analog line.
		send(1, LEFT_ANALOG, false, 0, -1);
		send(1, LEFT_ANALOG, false, 0, 0);
		send(1, RIGHT_ANALOG, false, 1, 0);
		UnityInputUnifierActivity.addRightButtonRemap();
		send(1, RIGHT_ANALOG, false, 1, 0);
		assertEquals(Arrays.asList("analog_Event 1,LA,0.0,-1.0", "set_Button 1LAU",
				"analog_Event 1,LA,0.0,0.0", "clear_Button 1LAU",
				"analog_Event 1,RA,1.0,0.0",
				"analog_Event 1,RA,1.0,0.0", "set_Button 1RAR"), unity());
	}

	@Test
	public void remapPressesOnlyPastTheThresholdOncePerPlayerWhileOn() throws Exception {
		start();
		// Trace: 0.5 is not past the threshold; 0.8 presses down and 0.9 repeats nothing; player 2
		// has its own set; -0.9 presses up before releasing down, in remap's order; after the
		// removal, x -1 presses nothing.
		send(1, LEFT_ANALOG, false, 0.5f, 0);
		send(1, LEFT_ANALOG, false, 0, 0.8f);
		send(1, LEFT_ANALOG, false, 0, 0.9f);
		send(2, LEFT_ANALOG, false, 0, 0.9f);
		send(1, LEFT_ANALOG, false, 0, -0.9f);
		UnityInputUnifierActivity.removeLeftButtonRemap();
		send(1, LEFT_ANALOG, false, -1, 0);
		// Every stick event logs an analog line, so only the direction lines are kept.
		List<String> buttons = new ArrayList<String>();
		for (String message : unity()) {
			if (!message.startsWith("analog_Event")) {
				buttons.add(message);
			}
		}
		assertEquals(Arrays.asList("set_Button 1LAD", "set_Button 2LAD", "set_Button 1LAU", "clear_Button 1LAD"), buttons);
	}

	@Test
	public void cutsceneDropsAnalogAndTurnsSkipButtonReleasesIntoTaps() throws Exception {
		start();
		// In cutscene mode the stick and START's press give nothing, and START's release becomes a
		// tap on the player. BACK's release taps even while paused, and HOME's press still passes
		// as a button.
		UnityInputUnifierActivity.enableCutsceneMode();
		send(1, LEFT_ANALOG, false, 0, -1);
		send(1, START_BUTTON, true, 0, 0);
		assertEquals(Arrays.asList(), unity());
		send(1, START_BUTTON, false, 0, 0);
		assertEquals(Arrays.asList("touch ACTION_DOWN", "touch ACTION_UP"), unity());
		activity.pause();
		send(1, BACK_BUTTON, false, 0, 0);
		assertEquals(Arrays.asList("touch ACTION_DOWN", "touch ACTION_UP"), unity());
		activity.resume();
		send(1, HOME_BUTTON, true, 0, 0);
		assertEquals(Arrays.asList("set_Button 1GT"), unity());

		UnityInputUnifierActivity.disableCutsceneMode();
		send(1, START_BUTTON, false, 0, 0);
		assertEquals(Arrays.asList("clear_Button 1ST"), unity());
	}

	@Test
	public void hideAndroidSystemUISetsImmersiveFullScreen() {
		start();
		View decor = activity.get().getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		// Visibility was zeroed first, so the flags show that this call set them, not the startup.
		UnityInputUnifierActivity.hideAndroidSystemUI();
		idle();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
	}

	@Test
	public void disableAccelerometerUnregistersUnitysListenerAlsoOnLaterResumes() {
		start();
		assertEquals(1, sensors.getListeners().size());
		// Disabling unregisters at once and holds through later resumes; enabling registers
		// nothing until the next resume.
		UnityInputUnifierActivity.disableAccelerometer();
		assertTrue(sensors.getListeners().isEmpty());
		activity.pause().resume();
		assertTrue(sensors.getListeners().isEmpty());

		UnityInputUnifierActivity.enableAccelerometer();
		assertTrue(sensors.getListeners().isEmpty());
		activity.pause().resume();
		assertEquals(1, sensors.getListeners().size());
	}

	@Test
	public void bridgeCallsWhilePausedDoNothing() throws Exception {
		start();
		activity.pause();
		// Both calls come while paused and, per the assertions below, change nothing.
		UnityInputUnifierActivity.enableCutsceneMode();
		UnityInputUnifierActivity.disableAccelerometer();
		activity.resume();
		send(1, A_BUTTON, true, 0, 0);
		assertEquals(Arrays.asList("set_Button 1A"), unity());
		assertEquals(1, sensors.getListeners().size());
	}

	/**
	 * Only the hiding flags; the layout flags are left out of the comparison.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private void start() {
		activity = Robolectric.buildActivity(UnityInputUnifierActivity.class).setup();
		idle();
		// Drops the startup's lines, such as the connected status, so each test sees only its own.
		ShadowLog.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(int player, ControllerEvent.CommonCodes code, boolean on, float x, float y) throws Exception {
		gcs.send(new ControllerEvent(player, code, on, x, y));
		// Delivers the event on the main looper before the caller asserts.
		idle();
	}

	/** What Unity received since the last call. */
	private static List<String> unity() {
		List<String> received = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Strips the GameObject name that the stub player puts before each message; touch
			// lines have none.
			received.add(item.msg.replace("AlnoFenSingleton ", ""));
		}
		// Cleared so that each call returns only the lines logged since the last one.
		ShadowLog.clear();
		return received;
	}
}
