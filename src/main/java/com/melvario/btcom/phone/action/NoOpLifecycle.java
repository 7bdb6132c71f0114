package com.melvario.btcom.phone.action;

/**
 * Not a full-fledged lifecycle - silently does nothing.
 *
 *
 */
public class NoOpLifecycle implements Action {

    @Override
    public void execute() {}

    @Override
    public void cancel() {}

}
