package com.torritix.runtime;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int elite_icon = 0x7f040000;

        private drawable() {
        }
    }

    public static final class raw {
        public static int elite_alarm = 0x7f080000;
        public static int elite_bell = 0x7f080001;
        public static int elite_done = 0x7f080002;
        public static int elite_rise = 0x7f080003;
        public static int elite_soft = 0x7f080004;

        private raw() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
