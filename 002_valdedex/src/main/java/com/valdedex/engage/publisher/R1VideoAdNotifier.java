/*
 * Callback reporting whether a preloaded video ad is available.
 */
package com.valdedex.engage.publisher;

public interface R1VideoAdNotifier {
	public void onR1VideoPreloaded(boolean available);
}
