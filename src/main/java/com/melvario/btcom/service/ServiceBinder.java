/*
 * Binder returned from onBind that hands a bound client the running BlueFiPhoneService instance.
 */
package com.melvario.btcom.service;

import android.os.Binder;

public class ServiceBinder extends Binder {

	final BlueFiPhoneService service;

	public ServiceBinder(BlueFiPhoneService service) {
		this.service = service;
	}

	public BlueFiPhoneService getService() {
		return service;
	}
}
