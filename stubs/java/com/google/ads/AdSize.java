/*
 * Stand-in for the ad service's AdSize (com.google.ads): an ad service is not rebuilt here.
 */
package com.google.ads;

public final class AdSize {
	public static final int FULL_WIDTH = -1;
	/** The full width of the screen and a banner's height. */
	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
