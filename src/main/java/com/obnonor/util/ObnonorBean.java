package com.obnonor.util;

import java.io.Serializable;

/**
 * Marker interface for Obnonor beans; every <code>ObnonorBean</code>
 * is <code>Serializable</code>.
 *
 * @see java.io.Serializable
 */
public interface ObnonorBean extends Serializable
{
}
