package com.assaabloy.seos.access.apdu;

/** Placeholder written by h7 only so that the public API compiles before its owner's class lands; the owner's file replaces it. */
public class StatusWord {
}
