/*
 * Declares a single callback, nag, taking no arguments and returning nothing.
 */
package com.obnonor.client.netservice.impl;

public interface Nagger {

	public void nag();
}
