package vip.avyra.speedtest;

/**
 * Resource identifiers, mirroring the generated R class structure.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040007;
        public static int speedtest_icon = 0x7f040015;
        public static int avyra_logo = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int Theme_AvyraSpeedtest = 0x7f09000a;
    }
}
