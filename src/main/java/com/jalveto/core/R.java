package com.jalveto.core;

public final class R {
    private R(){}

    public static final class raw {
        public static final int app_icon = 0x7f0a0000;
        public static final int pause_button  = 0x7f0a0001;
        public static final int play_button = 0x7f0a0002;
        public static final int test_bar = 0x7f0a0003;

        private raw(){}
    }

    public static final class drawable {
        public static final int ic_pause_button = 0x7f050016;
        public static final int ic_play_button = 0x7f050017;

        private drawable() {}
    }

    public static final class xml {
        public static final int provider_paths = 0x7f0e0001;

        private xml() {}
    }
}
