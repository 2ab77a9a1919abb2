package com.cytemex.core;

public final class R {
    private R() {
    }
}
