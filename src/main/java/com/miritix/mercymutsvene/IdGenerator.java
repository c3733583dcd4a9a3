/*
 * Hands out increasing int request codes from one counter shared by all callers; incrementAndGet
 * keeps two threads from ever getting the same code.
 */
package com.miritix.mercymutsvene;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a code not given before; the start from the
 * clock keeps codes of an earlier process from coming back.
 */
public class IdGenerator {

	private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	public static int next() {
		return nextId.incrementAndGet();
	}
}
