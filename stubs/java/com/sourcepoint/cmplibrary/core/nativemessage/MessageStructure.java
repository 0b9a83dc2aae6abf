package com.sourcepoint.cmplibrary.core.nativemessage;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public class MessageStructure {
}
