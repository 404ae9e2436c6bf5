/*
 * Contract for tags that supply an NGradient through a single getter.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.component.NGradient;

public interface GradientTagHandler{
  public NGradient getGradient();
}
