/*
 * Exposes a UidProvider to whoever holds an implementation.
 */
package com.obnonor.xml;

import com.obnonor.util.UidProvider;

public interface UidProviderHome
{
	public abstract UidProvider getUidProvider();
}
