package com.assaabloy.seos.access.domain;

/**
 * What a session's selection on the Seos gave.
 */
public final class SelectionResult {
}
