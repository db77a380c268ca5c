package com.iflytek.mobilex.utils;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0b001e;
    }

    public static final class xml {
        public static final int file_path = 0x7f0e0000;
    }
}
