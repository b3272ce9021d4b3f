package com.galnetra.google.doctorwho.resources;

public final class R {
    public static final class drawable {
        public static final int notify_icon = 0x7f010000;
        public static final int notify_icon_small = 0x7f010001;
    }
    public static final class xml {
        public static final int network_security_config = 0x7f060000;
    }
}
