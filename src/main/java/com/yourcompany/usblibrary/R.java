package com.yourcompany.usblibrary;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131689616;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558409;
        public static int ic_launcher_round = 2131558410;
        private mipmap() {}
    }

    public static final class xml {
        public static int device_filter = 2131886082;
        private xml() {}
    }
}
