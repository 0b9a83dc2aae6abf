package com.sourcepoint.cmplibrary.model;

/** Stand-in for the Sourcepoint consent library (not served): see README, "Stand-ins". */
public class ConsentAction {
}
