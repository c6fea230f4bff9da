/*
 * Declares a pair of calls to store and restore by path and name.
 */
package com.dramedex.device;

public interface StoreInterface {
	public void store(String path, String name);
	public boolean restore(String path, String name);
}
