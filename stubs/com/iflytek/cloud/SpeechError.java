// Stand-in for the iFlytek speech SDK: called members only.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
