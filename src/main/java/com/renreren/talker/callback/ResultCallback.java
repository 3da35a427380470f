package com.renreren.talker.callback;

/**
 * Reports results in two shapes, each tagged with a function name and argument.
 */
public interface ResultCallback {
  /**
   * Use this form when the outcome is only success or failure.
   */
  void onFlagResult(String fun, String arg, boolean success);
  /**
   * Use this form when the outcome is a string value.
   */
  void onStringResult(String fun, String arg, String result);
}
