/*
 * Lets callers stop any lookup through one type, without knowing which AsyncTask subclass runs it.
 */
package com.miritix.mercymutsvene;

/**
 * A running track-info lookup, kept so that cancelling the progress dialog or leaving the
 * activity can stop it. The lookups are AsyncTasks, whose cancel(boolean) implements this.
 */
interface PendingTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
