/*
 * Exercises ConnectorEvent's wait and notify handshake. A thread blocks in waitEvent for one event
 * kind until notifyEvent for that kind wakes it, and waitEvent then returns the given option or
 * throws the given exception. A wait with no notify returns TIMEOUT, an unknown event number
 * returns INVALID_EVENT, and ASYNC_EVENT wakes waiters of several kinds at once.
 */
package com.motorola.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class ConnectorEventTest {

	/**
	 * JUnit 4 builds a new test instance for each test method, so every test starts with its own
	 * ConnectorEvent.
	 */
	private final ConnectorEvent events = new ConnectorEvent(1);

	/** Starts a thread that waits on event and returns once it waits. */
	private FutureTask<Integer> waiting(final int event) throws InterruptedException {
		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			public Integer call() throws IOException {
				// A 10-second limit keeps a lost notification from hanging the test forever.
				return events.waitEvent(event, 10000);
			}
		});
		Thread thread = new Thread(task);
		thread.start();
		// Spinning until the thread is in TIMED_WAITING makes sure notifyEvent is called only
		// after waitEvent has started waiting.
		while (thread.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		return task;
	}

	@Test
	public void notifyWakesTheWaiterWithItsOptionOrException() throws Exception {
		FutureTask<Integer> recv = waiting(ConnectorEvent.RECV_EVENT);
		events.notifyEvent(ConnectorEvent.RECV_EVENT, 42, null);
		assertEquals(42, recv.get().intValue());

		FutureTask<Integer> send = waiting(ConnectorEvent.SEND_EVENT);
		IOException broken = new IOException("broken");
		events.notifyEvent(ConnectorEvent.SEND_EVENT, 0, broken);
		try {
			send.get();
			fail("exception expected");
		} catch (java.util.concurrent.ExecutionException e) {
			// waitEvent rethrows the notified exception, and FutureTask wraps it in
			// ExecutionException, so the cause must be that very object.
			assertSame(broken, e.getCause());
		}
	}

	@Test
	public void unnotifiedWaitTimesOutAndUnknownEventIsInvalid() throws IOException {
		// No notify comes within 10 ms, so the wait gives TIMEOUT; 7 is no event kind, so
		// INVALID_EVENT.
		assertEquals(ConnectorEvent.TIMEOUT, events.waitEvent(ConnectorEvent.OPEN_EVENT, 10));
		assertEquals(ConnectorEvent.INVALID_EVENT, events.waitEvent(7, 10));
	}

	@Test
	public void asyncEventWakesEveryWaitingSlot() throws Exception {
		FutureTask<Integer> open = waiting(ConnectorEvent.OPEN_EVENT);
		FutureTask<Integer> recv = waiting(ConnectorEvent.RECV_EVENT);
		events.notifyEvent(ConnectorEvent.ASYNC_EVENT, 5, null);
		assertEquals(5, open.get().intValue());
		assertEquals(5, recv.get().intValue());
	}
}
