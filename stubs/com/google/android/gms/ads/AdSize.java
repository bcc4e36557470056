// Stand-in for the ads SDK (not the real one): only the sizes that the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	/** -1 width: the full width of the screen. */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * SMART_BANNER here has a fixed height of 50, whereas the SDK's SMART_BANNER has the
	 * auto-height value -2 and its height follows the screen.
	 */
	public int getHeight() {
		return height;
	}
}
