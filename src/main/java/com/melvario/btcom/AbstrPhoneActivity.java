/*
 * Base activity that starts, detects and binds to PhoneService, tracking its own binding with the
 * bound flag so that unbinding happens at most once per bind. Running state comes from scanning
 * the system's running-service list for PhoneService's class name. Binding is issued only when the
 * service runs and phoneService is still null. Each onPause undoes it through the unbindService
 * override, which clears phoneService so a later bindPhoneService can bind again.
 */
package com.melvario.btcom;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.melvario.btcom.service.PhoneService;

import java.util.List;

public abstract class AbstrPhoneActivity extends Activity {
	
	public PhoneService phoneService = null;
	private final ServiceConnection serviceConnection = new PhoneServiceConnection(this);
	private boolean bound = false;
	
	public static final boolean isServiceRunning(Context context) {
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final List <RunningServiceInfo>services = activityManager.getRunningServices(Integer.MAX_VALUE);
        
        // Matches on the full class name; an empty service list returns false.
        for(RunningServiceInfo runningServiceInfo : services) {
            if(PhoneService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	
	protected final void startPhoneService() {
	    startService(new Intent(this, PhoneService.class));
	    	    
	}
	
	protected final boolean bindPhoneService() {
		if (isServiceRunning(this) && phoneService == null) {
			bindService(new Intent(AbstrPhoneActivity.this, PhoneService.class), serviceConnection, BIND_AUTO_CREATE);
			bound = true;
			return true;
		}
		return false;
	}
	
	protected final boolean isPhoneServiceActive() {
		return isServiceRunning(this);
	}
	
	public abstract void onServiceBound();
	
	/**
	 * Safe to call without an active binding, because the override below skips unbinding when
	 * no binding was issued.
	 */
	protected void onPause() {
		unbindService(serviceConnection);
		super.onPause();
	}
	
	public void unbindService(ServiceConnection connection) {
		// Only this activity's own connection is gated by bound; other connections go straight to
		// the platform. The service's handler is detached before phoneService is dropped.
		if (connection == serviceConnection) {		
			if (bound) {
				bound = false;
				super.unbindService(connection);
				if (phoneService != null)
					phoneService.setHandler(null);
				phoneService = null;
			}			
		} else {
			super.unbindService(connection);
		}
		
	}
	
}
