package com.quaretix.crt;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f060064;
        public static int ic_launcher_foreground = 0x7f060065;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
    }
    public static final class raw {
        private raw() {}
        public static int analog_quad_vert        = 0x7f0c0000;
        public static int pass1_camera_tube       = 0x7f0c0001;
        public static int pass2_composite_rf      = 0x7f0c0002;
        public static int pass3_vcr_tape          = 0x7f0c0003;
        public static int pass4_yc_decode         = 0x7f0c0004;
        public static int pass5_halation          = 0x7f0c0005;
        public static int pass6_crt_display       = 0x7f0c0006;
    }
}
