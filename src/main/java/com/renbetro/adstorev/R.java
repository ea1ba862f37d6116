package com.renbetro.adstorev;

public final class R {
    public static final class drawable {
        public static final int icon = 0x7f070015;
    }

    public static final class id {
        public static final int content = 0x7f02000a;

        public static final int settings = 0x7f02000b;
    }

    public static final class layout {
        public static final int layout = 0x7f080000;
    }

    public static final class menu {
        public static final int menu = 0x7f090000;
    }
}
