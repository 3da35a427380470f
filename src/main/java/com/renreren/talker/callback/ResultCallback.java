package com.renreren.talker.callback;

/**
 * The answer to an ApiClient request, in one of two forms, each tagged with the request's path.
 */
public interface ResultCallback {
  /**
   * Success: the answer's JSON body, and whether it came from the cache.
   */
  void onFlagResult(String path, String json, boolean isCache);
  /**
   * Failure: the message and its error code ("-2" when the network failed).
   */
  void onStringResult(String path, String message, String code);
}
