/*
 * Delivers the given state to the view's state listener, reading the listener field when run
 * executes.
 */
package com.syrevan.epub;

class StateChangedRunnable2 implements Runnable {
    final EpubPageView view;
    final State state;

    StateChangedRunnable2(EpubPageView view, State state) {
        this.view = view;
        this.state = state;
    }

    @Override
    public void run() {
        this.view.stateListener.onStateChanged(this.state);
    }
}
