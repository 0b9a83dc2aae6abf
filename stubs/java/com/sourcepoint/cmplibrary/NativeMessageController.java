package com.sourcepoint.cmplibrary;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public interface NativeMessageController {
}
