package com.tealium.tealiumlibrary;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131820601;

        private string() {
        }
    }
}
