package com.fendanex.utils;

/**
 * Implementations see a failed request and an empty reply as the same empty string.
 */
public interface URLListener
{
	/**
	 * Receives the body of the reply on the main thread; an empty string when the request failed.
	 */
	public void onFetch(String data);
}
