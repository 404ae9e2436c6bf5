/*
 * Declares one callback that takes a Message and returns a boolean result.
 */
package com.obnonor.server.messaging;

public interface MultipleResponseHandler {
  public boolean onMessage(Message message);
}
