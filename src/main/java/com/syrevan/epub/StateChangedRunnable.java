/*
 * Passes a state captured at construction to the controller's state listener; the listener must be
 * set by the time this runs.
 */
package com.syrevan.epub;

class StateChangedRunnable implements Runnable {
    final SkyBookView controller;
    final State state;

    StateChangedRunnable(SkyBookView controller, State state) {
        this.controller = controller;
        this.state = state;
    }

    @Override
    public void run() {
        controller.stateListener.onStateChanged(state);
    }
}
