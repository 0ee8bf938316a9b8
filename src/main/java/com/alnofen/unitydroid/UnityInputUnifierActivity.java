/*
 * Bridges a game-controller service into the Unity player: a nested service subclass receives
 * button, analog, controller-connection and service-status callbacks and hands them to the
 * activity. The activity maps each controller code to a short string and sends it to one Unity
 * game object with UnityPlayer.UnitySendMessage. The service is created and bound in onCreate and
 * unbound in onDestroy. Static methods act on whichever instance is stored in currentActivity,
 * which is set on create and resume and cleared on pause, so they do nothing while no instance is
 * resumed. Two instance flags shape the flow: cutscene mode filters controller input, and an
 * accelerometer flag makes the activity remove Unity's sensor listener on each resume.
 */
package com.alnofen.unitydroid;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.alnofen.gcs.api.ControllerEvent.CommonCodes;
import com.alnofen.unifier.ControllerPlayer;
import com.alnofen.unifier.AlnoFenService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

public class UnityInputUnifierActivity extends UnityPlayerActivity {

	/**
	 * Name of the Unity game object that receives every message sent from this class.
	 */
	private static String GAME_OBJECT_NAME = "AlnoFenSingleton";
	

	/**
	 * Instance targeted by the static methods; null between onPause and the next onCreate or
	 * onResume, which makes those methods do nothing.
	 */
	private static UnityInputUnifierActivity currentActivity = null;

	/**
	 * When true, onResume unregisters Unity's sensor listener; changed only through the static
	 * accelerometer methods.
	 */
	private boolean shouldKillAccelerometer = false;
	/**
	 * When true, analog input is dropped and most buttons are swallowed, as handled in
	 * controllerButtonEvent.
	 */
	private boolean inCutscene = false;
	private UnityService service = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    currentActivity = this;
	    
        // The service must exist before the remap and system UI calls below, which go through it.
        service = new UnityService();
		service.BindService(this);
		
		service.addLeftRemap();
		
		service.hideSystemUI(this);
		
	    if (shouldKillAccelerometer){
	    	killAccelerometer();
	    }
	    
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		service.UnbindService(this);
	}
	
	@Override
	protected void onResume() {
		currentActivity = this;
		super.onResume();
    	// System UI is hidden again on each resume, and the accelerometer removal runs after
    	// super.onResume() so it follows the base class's resume work.
    	service.hideSystemUI(this);
	    if (shouldKillAccelerometer){
	    	killAccelerometer();
	    }
	}
	
	@Override
	protected void onPause() {
		// Cleared before super.onPause() so static calls arriving during the pause no longer reach
		// this instance.
		currentActivity = null;
		super.onPause();
	}
	
    /**
     * Each static remap and UI method checks both the instance and its service, since service is
     * null until onCreate assigns it.
     */
    public static void addLeftButtonRemap(){
        if (currentActivity != null && currentActivity.service != null){
        	currentActivity.service.addLeftRemap();
        }
    }
    
    public static void removeLeftButtonRemap(){
        if (currentActivity != null && currentActivity.service != null){
        	currentActivity.service.removeLeftRemap();
        }
    }
    
    
    public static void addRightButtonRemap(){
        if (currentActivity != null && currentActivity.service != null){
        	currentActivity.service.addRightRemap();
        }
    }
    
    public static void removeRightButtonRemap(){
        if (currentActivity != null && currentActivity.service != null){
        	currentActivity.service.removeRightRemap();
        }
    }
    
    public static void hideAndroidSystemUI(){
        if (currentActivity != null && currentActivity.service != null){
        	
        	currentActivity.service.hideSystemUI(currentActivity);
        }
    }
    
    /**
     * Sets the flag so later resumes repeat the removal, and also removes the listener right away.
     */
    public static void disableAccelerometer(){
    	if (currentActivity != null){
    		currentActivity.shouldKillAccelerometer = true;
    		currentActivity.killAccelerometer();
    	}
    }
    
    /**
     * Only clears the flag; a listener already unregistered is not registered again here.
     */
    public static void enableAccelerometer(){
    	if (currentActivity != null){
    		currentActivity.shouldKillAccelerometer = false;
    	}
    }
    
    public static void enableCutsceneMode(){
    	if (currentActivity != null){
    		currentActivity.inCutscene = true;
    	}
    }
    
    public static void disableCutsceneMode(){
    	if (currentActivity != null){
    		currentActivity.inCutscene = false;
    	}
    }
    
	private void controllerAnalogEvent(ControllerPlayer player, CommonCodes code, float x, float y) {
		
		if (inCutscene)
			return;
		
		// Codes not matched below keep the empty string and are still sent to Unity.
		String codeString = "";
		boolean hasY = false;
		switch (code){
		case LEFT_ANALOG:
			codeString = LEFT_ANALOG;
			// Sticks carry two axes while the L2 and R2 triggers carry one, so the triggers' y
			// value is left out of the message.
			hasY = true;
			break;
		case RIGHT_ANALOG:
			codeString = RIGHT_ANALOG;
			hasY = true;
			break;
		case L2_ANALOG:
			codeString = L2_ANALOG;
			hasY = false;
			break;
		case R2_ANALOG:
			codeString = R2_ANALOG;
			hasY = false;
			break;
		default:
			break;
		}
		
		AnalogEvent(player, codeString, x, y, hasY);
	}
	
	private void controllerButtonEvent(ControllerPlayer player, CommonCodes code, boolean isDown) {			
		
		// In cutscene mode, releasing Start, Back, B or Home is turned into a synthetic tap at
		// screen position (0,0), so the game receives a touch instead of the button.
		if (inCutscene){
			if (!isDown) {
                if (code.equals(CommonCodes.START_BUTTON) || code.equals(CommonCodes.BACK_BUTTON) || code.equals(CommonCodes.B_BUTTON) || code.equals(CommonCodes.HOME_BUTTON)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The down event is stamped 2 ms before now and the up 1 ms before now
                            // so the pair is ordered; both are dispatched on the UI thread through
                            // runOnUiThread.
                            UnityInputUnifierActivity.this.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis()-2, SystemClock.uptimeMillis()-2, MotionEvent.ACTION_DOWN, 0, 0, 0));
                            UnityInputUnifierActivity.this.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis()-1, SystemClock.uptimeMillis()-1, MotionEvent.ACTION_UP, 0, 0, 0));
                        }
                    });
                }
			}
				

			
			// During a cutscene only Home continues to the mapping below; every other button ends
			// here, after any tap above.
			if (!code.equals(CommonCodes.HOME_BUTTON))
				return;
		}	
		
		String buttonCode = null;
		
		switch (code){
		case A_BUTTON:
			buttonCode = BUTTON_A;
			break;
		case B_BUTTON:
			buttonCode = BUTTON_B;
			break;
		case X_BUTTON:
			buttonCode = BUTTON_X;
			break;
		case Y_BUTTON:
			buttonCode = BUTTON_Y;
			break;
		case START_BUTTON:
			buttonCode = BUTTON_START;
			break;
		case BACK_BUTTON:
			buttonCode = BUTTON_BACK;
			break;
		case HOME_BUTTON:
			buttonCode = BUTTON_ALNOFEN;
			break;
		case R1_BUTTON:
			buttonCode = BUTTON_R1;
			break;
		case R2_BUTTON:
			buttonCode = BUTTON_R2;
			break;
		case R3_BUTTON:
			buttonCode = BUTTON_R3;
			break;
		case L1_BUTTON:
			buttonCode = BUTTON_L1;
			break;
		case L2_BUTTON:
			buttonCode = BUTTON_L2;
			break;
		case L3_BUTTON:
			buttonCode = BUTTON_L3;
			break;
		case DPAD_UP:
			buttonCode = DIRECTION_UP;
			break;
		case DPAD_RIGHT:
			buttonCode = DIRECTION_RIGHT;
			break;
		case DPAD_DOWN:
			buttonCode = DIRECTION_DOWN;
			break;
		case DPAD_LEFT:
			buttonCode = DIRECTION_LEFT;
			break;
		case LEFT_ANALOG_AS_DPAD_UP:
			buttonCode = DIRECTION_LEFT_ANALOG_UP;
			break;
		case LEFT_ANALOG_AS_DPAD_RIGHT:
			buttonCode = DIRECTION_LEFT_ANALOG_RIGHT;
			break;
		case LEFT_ANALOG_AS_DPAD_DOWN:
			buttonCode = DIRECTION_LEFT_ANALOG_DOWN;
			break;
		case LEFT_ANALOG_AS_DPAD_LEFT:
			buttonCode = DIRECTION_LEFT_ANALOG_LEFT;
			break;
		case RIGHT_ANALOG_AS_DPAD_UP:
			buttonCode = DIRECTION_RIGHT_ANALOG_UP;
			break;
		case RIGHT_ANALOG_AS_DPAD_RIGHT:
			buttonCode = DIRECTION_RIGHT_ANALOG_RIGHT;
			break;
		case RIGHT_ANALOG_AS_DPAD_DOWN:
			buttonCode = DIRECTION_RIGHT_ANALOG_DOWN;
			break;
		case RIGHT_ANALOG_AS_DPAD_LEFT:
			buttonCode = DIRECTION_RIGHT_ANALOG_LEFT;
			break;
		default:
			break;
		}
		
						
		// Codes without a mapping leave buttonCode null and send nothing.
		if (buttonCode != null){
			ButtonAction(player, buttonCode, isDown);
		}
	}

	/**
	 * Builds the message argument by prefixing the player number; for player 1 pressing A,
	 * set_Button receives "1A", and the release sends clear_Button with "1A".
	 */
	private void ButtonAction(ControllerPlayer player, String code, boolean isDown) {
		
		UnityPlayer.UnitySendMessage(
				GAME_OBJECT_NAME,
				isDown ? ButtonPress : ButtonRelease , 
				Integer.toString(player.getPlayerNumber()) + code
				);
		
	}
	
	/**
	 * Joins four fields with commas; player 2 moving the left stick to (0.5, -0.25) sends
	 * "2,LA,0.5,-0.25", while an R2 trigger at 0.8 sends "2,R2A,0.8," with an empty last field.
	 */
	private void AnalogEvent(ControllerPlayer player, String code, float x, float y, boolean readY) {
		
		String[] param = new String[]{
				Integer.toString(player.getPlayerNumber()),
				code,
				Float.toString(x),
				readY ? Float.toString(y) : ""};
	
		
		UnityPlayer.UnitySendMessage(
				GAME_OBJECT_NAME,
				analogEvent , 
				TextUtils.join(",", param)
				);
	}
	

	/**
	 * Sends the player number followed by the connection code, so player 3 connecting gives "3XC".
	 */
	private void ControllerAction(ControllerPlayer player, String code){
		UnityPlayer.UnitySendMessage(
				GAME_OBJECT_NAME,
				controllerEvent , 
				Integer.toString(player.getPlayerNumber()) + code
				);
	}
	

	/**
	 * The argument is the text "true" or "false".
	 */
	private void ServiceStatus(boolean isConnected){
		UnityPlayer.UnitySendMessage(
				GAME_OBJECT_NAME,
				serviceEvent , 
				Boolean.toString(isConnected)
				);
	}
	
	
	
	/**
	 * Method names invoked on the Unity game object.
	 */
	private static final String ButtonPress= "set_Button";
	private static final String ButtonRelease= "clear_Button";
	private static final String analogEvent= "analog_Event";
	private static final String controllerEvent= "controller_Event";
	private static final String serviceEvent= "service_Event";
	
	
	/**
	 * Suffixes appended after the player number in button messages.
	 */
	private static final String DIRECTION_UP= "U";
	private static final String DIRECTION_RIGHT= "R";
	private static final String DIRECTION_DOWN= "D";
	private static final String DIRECTION_LEFT= "L";
		
	private static final String DIRECTION_LEFT_ANALOG_UP= "LAU";
	private static final String DIRECTION_LEFT_ANALOG_RIGHT= "LAR";
	private static final String DIRECTION_LEFT_ANALOG_DOWN= "LAD";
	private static final String DIRECTION_LEFT_ANALOG_LEFT= "LAL";
		
	private static final String DIRECTION_RIGHT_ANALOG_UP= "RAU";
	private static final String DIRECTION_RIGHT_ANALOG_RIGHT= "RAR";
	private static final String DIRECTION_RIGHT_ANALOG_DOWN= "RAD";
	private static final String DIRECTION_RIGHT_ANALOG_LEFT= "RAL";
	
	private static final String BUTTON_A= "A";
	private static final String BUTTON_B= "B";
	private static final String BUTTON_X= "X";
	private static final String BUTTON_Y= "Y";
	private static final String BUTTON_BACK= "SEL";
	private static final String BUTTON_START= "ST";
	private static final String BUTTON_ALNOFEN= "GT";

	private static final String BUTTON_L1= "L1";
	private static final String BUTTON_L2= "L2";
	private static final String BUTTON_L3= "L3";

	private static final String BUTTON_R1= "R1";
	private static final String BUTTON_R2= "R2";
	private static final String BUTTON_R3= "R3";
	
	/**
	 * Analog axis codes, sent as the second field of an analog message.
	 */
	private static final String LEFT_ANALOG = "LA";
	private static final String RIGHT_ANALOG = "RA";
	private static final String L2_ANALOG = "L2A";
	private static final String R2_ANALOG = "R2A";
	
	/**
	 * Connection codes appended after the player number.
	 */
	private static final String CONTROLLER_CONNECTED = "XC";
	private static final String CONTROLLER_DISCONNECTED = "XD";
	
	
	/**
	 * Non-static inner class so each overridden callback can forward to the enclosing activity's
	 * handlers; the qualified this calls reach the outer methods, which the same-named overrides
	 * here would otherwise hide.
	 */
	class UnityService extends AlnoFenService{

		@Override
		protected void ButtonAction(ControllerPlayer player, CommonCodes code,
				boolean isDown) {
			controllerButtonEvent(player, code, isDown);
		}

		@Override
		protected void AnalogEvent(ControllerPlayer player, CommonCodes code,
				float x, float y) {
			controllerAnalogEvent(player, code, x, y);
		}

		@Override
		protected void ControllerAction(ControllerPlayer player, boolean isConnected) {
			UnityInputUnifierActivity.this.ControllerAction(player, isConnected ? CONTROLLER_CONNECTED : CONTROLLER_DISCONNECTED);
		}
		
		@Override
		protected void ServiceStatus(boolean isConnected) {
			// Reports the status to Unity before showing a short toast.
			UnityInputUnifierActivity.this.ServiceStatus(isConnected);
            if (isConnected){
    			Toast.makeText(UnityInputUnifierActivity.this, "GCS connected", Toast.LENGTH_SHORT).show();
            } else {
    			Toast.makeText(UnityInputUnifierActivity.this, "GCS DIS-connected", Toast.LENGTH_SHORT).show();
            }
			
		}
		
	}

	


	// finds Unity's sensor listener through reflection and unregisters it
	private void killAccelerometer() {
		
		// Nothing happens when no sensor manager is available.
		SensorManager sm = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		if (sm != null){
			try {
				 
		        // Locates the UnityPlayer held by the base activity by scanning its declared
		        // fields for the first one of that type and reading it from this instance.
		        Field[] fields = UnityPlayerActivity.class.getDeclaredFields();
		        int i;
		        UnityPlayer unityPlayer = null;
		        for (i = 0; i < fields.length; i++)
		        {
		            if (fields[i].getType() == UnityPlayer.class)
		            {
		                fields[i].setAccessible(true);
		                unityPlayer = (UnityPlayer)fields[i].get(this);
		                break;
		            }
		        }
		        if (unityPlayer != null)
		        {

		    		SensorEventListener sel = null;

		            // Scans the player's declared fields for the first whose type has the given
		            // class name and treats that field's value as the sensor listener.
		            fields = UnityPlayer.class.getDeclaredFields();
		            for (i = 0; i < fields.length; i++)
		            {
		                if (fields[i].getType().getName().equals("com.unity3d.player.p"))
		                {
		                    fields[i].setAccessible(true);
		                    sel = (SensorEventListener)fields[i].get(unityPlayer);
		                    break;
		                }
		            }

	    			// unregisterListener with only the listener removes it from every sensor it
	    			// was registered for.
	    			if (sel != null)
	    				sm.unregisterListener(sel);
		        }
				
			}
			catch (Exception e)
			{
				// Any reflection or cast failure is logged as a warning and otherwise ignored,
				// leaving the sensors as they were.
				Log.w("UnityInputUnifierActivity", "Exception during attempt to find sensor listener "+e.toString());
			}
		}
	}
}
