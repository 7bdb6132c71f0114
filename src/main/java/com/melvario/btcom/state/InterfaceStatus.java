/*
 * Reports whether a given network interface is switched on and whether it is connected.
 */
package com.melvario.btcom.state;

public interface InterfaceStatus {

    public abstract boolean isEnabled(InterfaceType type);

    public abstract boolean isConnected(InterfaceType type);

}
