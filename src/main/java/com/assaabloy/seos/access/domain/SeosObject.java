package com.assaabloy.seos.access.domain;

/**
 * An object stored on a Seos: its tag and its value.
 */
public interface SeosObject {

    SeosTag seosTag();

    byte[] seosData();
}
