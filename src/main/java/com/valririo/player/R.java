package com.valririo.player;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int banner = 2131034113;
        public static int bg_login = 2131034114;
        public static int logo = 2131034202;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131492865;
    }
}
