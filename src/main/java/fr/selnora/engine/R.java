package fr.selnora.engine;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_atelier = 0x7f020000;
        private drawable() {}
    }

    public static final class color {
        public static int launcher_background = 0x7f010000;
        public static int launcher_foreground = 0x7f010001;
        private color() {}
    }
}
