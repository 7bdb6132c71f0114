package com.melvario.btcom.phone.action;

import com.melvario.btcom.phone.PhoneController;

import java.util.Arrays;
import java.util.Collection;

/**
 * This class is sent to the queue and is either a single state or a set of states.  When
 * run, each of the specified states is made the state of the service in turn.
 */
public class ActionRunner implements Runnable {
    private final PhoneController service;
    private final Collection actions;

    /**
     * Constructor
     * @param service The controller whose state is changed
     * @param actions The list of states to execute
     */
    public ActionRunner(PhoneController service, Action... actions) {
        this.service = service;
        // The states are applied in the order they were passed.
        this.actions = Arrays.asList(actions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void run() {
        // Make sure no one else is changing the state of the service now
        synchronized (service.getStateLock()) {
            // Holding the lock for the whole loop means the group of state changes cannot be
            // interleaved with other state changes.
            for (Action t : (Collection<Action>)actions) {
                service.setState(t);
            }
        }
    }
}
