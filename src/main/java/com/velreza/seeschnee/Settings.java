/*
 * Holds app-wide state: the current mode, saved to and loaded from private SharedPreferences, and
 * a flag telling whether the app went to the background. startActivityTransitionTimer arms a
 * two-second timer that sets wasInBackground unless stopActivityTransitionTimer cancels it first,
 * which also clears the flag.
 */
package com.velreza.seeschnee;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class Settings extends Application{
	
    private static final String PREFS = "SEEUNDSCHNEE";
    
    public String mode;
    
    public boolean wasInBackground;
    
    /**
     * When true, the next start call does nothing but reset it, so that one transition is not
     * counted as going to the background.
     */
    public Boolean ignoreBackground = false;
    
    // timer for getting the need of background-display
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    
    @Override
    public void onCreate() {
    	
        super.onCreate();
        
    }

    public void save() { 
    	
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE); 
        
        SharedPreferences.Editor editor = settings.edit(); 
        // mode must be set before save is called, since it is dereferenced here.
        editor.putString("mode", mode.toString());
        
        
        editor.commit();
        
    } 

    public void load() { 
    	
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        // With nothing saved yet, mode reads "notset" rather than null.
        mode = settings.getString("mode", "notset");
        
    }
    
    public void startActivityTransitionTimer() {
    
    	if(ignoreBackground) {
    		
    		ignoreBackground = false;
    	
    	} else {
    	
		    this.mActivityTransitionTimer = new Timer();
		    this.mActivityTransitionTimerTask = new TimerTask() { 
		        @Override
		        public void run() {
		        	// Runs on the Timer's own thread, not the UI thread.
		        	Settings.this.wasInBackground = true;                
		        } 
		    }; 
		
		    this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS); 
    	}
    	
	} 

	public void stopActivityTransitionTimer() {
	
		if (this.mActivityTransitionTimerTask != null) { 
	        this.mActivityTransitionTimerTask.cancel();
	    } 
	
	    if (this.mActivityTransitionTimer != null) {
	        this.mActivityTransitionTimer.cancel();
	    } 
	
	    this.wasInBackground = false;
	    
	}
    
    
}
