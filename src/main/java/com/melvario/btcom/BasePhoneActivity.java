/*
 * Base for activities that start, bind to and unbind from BlueFiPhoneService. Binding happens only
 * when the service is already running and no reference is held yet. PhoneServiceConnection then
 * fills phoneService and phone and calls onPhoneServiceReady. Every pause unbinds, which clears
 * both references and the service handler, so a subclass that needs the service after resuming
 * must bind again. The overridden unbindService uses the bound flag so that repeated unbinds of
 * this connection do nothing.
 */
package com.melvario.btcom;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.service.BlueFiPhoneService;

public abstract class BasePhoneActivity extends AppCompatActivity
{
	/**
	 * Static, so every instance shares it, and it holds the simple class name of the most recently
	 * constructed instance.
	 */
	protected static String						logTag;

	protected BlueFiPhoneService				phoneService;
	private final ServiceConnection				connection = new PhoneServiceConnection(this);
	public PhoneController						phone;
	private boolean								bound;
	
	public BasePhoneActivity ()
	{
		logTag = getClass().getSimpleName();
	}
	
	/**
	 * Asks for up to Integer.MAX_VALUE running services, which puts no practical limit on the
	 * list. Returns true on the first entry whose class name is BlueFiPhoneService.
	 */
	public final static boolean isServiceRunning(final Context context)
    {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (final ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE))
        {
            if (BlueFiPhoneService.class.getName().equals(
                    service.service.getClassName()))
            {
                return true;
            }
        }

        return false;
    }
	
	private void unbindPhoneConnection()
	{
		unbindService(this.connection);
	}

	protected void startPhoneService()
	{
		if (PhoneController.DEBUG)
			Log.i(logTag, "startBTPhoneService()");
		startService(new Intent(this, BlueFiPhoneService.class));
	}
	
	protected boolean bindPhoneService()
	{
		if (PhoneController.DEBUG)
			Log.i(logTag, "bindBTPhoneService()");

		// Returns false without binding if the service is not running or a reference is already
		// held. The bound flag is set as soon as binding is requested, before the connection
		// callback arrives.
		if(isPhoneServiceRunning ()  &&  phoneService == null)
		{
			bindService(new Intent(this, BlueFiPhoneService.class),
					this.connection, Context.BIND_AUTO_CREATE);
			bound = true;
			return true;
		}
		
		return false;
	}
	
	protected void disconnectPhoneService()
	{
		// Goes through the overridden unbindService, so calling this when nothing is bound skips
		// the unbind and only stops the service.
		unbindService(this.connection);
		
		if (isPhoneServiceRunning ())
			stopService(new Intent(this, BlueFiPhoneService.class));
	}
	
	public boolean isPhoneServiceRunning ()
	{
		return isServiceRunning(this);
	}
	
	protected void showServiceNotRunningToast ()
	{
		Toast
		.makeText(this,
				"Unable to complete action, service is not running.",
				Toast.LENGTH_LONG)
		.show();
	
	}
	
	public abstract void onPhoneServiceReady ();
	
	@Override
	protected void onPause()
    {
		if (PhoneController.DEBUG)
            Log.e(logTag, "- ON PAUSE -");
		
		unbindPhoneConnection ();
    	
        super.onPause();
    }
	
	@Override
	protected void onResume()
    {
        if (PhoneController.DEBUG)
            Log.e(logTag, "- ON RESUME -");
        
        super.onResume();
    }

	public BlueFiPhoneService getPhoneService()
	{
		return this.phoneService;
	}

	public PhoneController getPhone()
	{
		return phone;
	}

	@Override
	public void unbindService(ServiceConnection conn)
	{
		if(conn == connection)
		{
			// The flag turns a second unbind, for example disconnectPhoneService after onPause,
			// into a no-op.
			if (this.bound)
			{
				this.bound = false;
				super.unbindService(conn);
				if (this.phoneService != null)
					this.phoneService.setHandler(null);
				this.phoneService = null;
				this.phone = null;
			}
		}
		else
		{
			super.unbindService(conn);
		}
	}
}
