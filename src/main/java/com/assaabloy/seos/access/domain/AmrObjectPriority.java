package com.assaabloy.seos.access.domain;

/**
 * The priority that a writable object is stored with.
 */
public enum AmrObjectPriority {
    RESERVED_TAGS_PRIORITY
}
