/*
 * Codes count up from 1000 within the process. The atomic increment gives concurrent callers
 * distinct values.
 */
package com.lanrimex.banghajimp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that no two PendingIntents of the app match. */
public final class RequestCodes {
	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
