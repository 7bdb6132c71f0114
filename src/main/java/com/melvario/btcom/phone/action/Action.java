package com.melvario.btcom.phone.action;

/**
 * This is the interface for a state.  Each state is responsible for each stage of a request.
 */
public interface Action {

    /**
     * This method is called when the state is made the active state
     */
    void execute();

    /**
     * This method is called if the state is going to be discarded.
     */
    void cancel();
}
