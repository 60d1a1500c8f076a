package com.norlelor.pponetncnn;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int main = 2131492939;

        private layout() {
        }
    }

    public static final class id {
        public static final int TextView = 2131296270;
        public static final int buttonDetect = 2131296406;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755046;

        private string() {
        }
    }
}
