/*
 * Contract for layouts that must be told which container they serve.
 */
package com.obnonor.client.component;

import java.awt.Container;

public interface NLayout {
	public void setContainer(Container c);
}
