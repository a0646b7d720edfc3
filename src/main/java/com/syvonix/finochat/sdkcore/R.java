package com.syvonix.finochat.sdkcore;

public final class R {

    private R() {
    }

    public static final class string {

        public static int app_name = 2131623963;

        private string() {
        }
    }
}
