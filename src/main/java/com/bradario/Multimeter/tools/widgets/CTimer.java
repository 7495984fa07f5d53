/*
 * measure subtracts the last start from the last stop, so a start after the last stop gives a
 * negative span until stop is called again.
 */
package com.bradario.Multimeter.tools.widgets;

/**
 * Measures the milliseconds between start() and stop(). Until the first start(), the start time
 * is the construction time.
 */
public class CTimer {

	private long startTime = System.currentTimeMillis();
	private long stopTime = startTime;

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	public long measure() {
		return stopTime - startTime;
	}
}
