package com.lorlafen.wilddesire.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int backup_rule = 2131886081;
        public static final int network_security_config = 2131886083;

        private xml() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558402;
        public static final int ic_launcher_background = 2131558403;
        public static final int ic_launcher_foreground = 2131558404;
        public static final int ic_launcher_round = 2131558405;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165470;
        public static final int ic_launcher_foreground = 2131165471;
        public static final int ic_notification = 2131165478;
        public static final int ic_stat_name = 2131165479;

        private drawable() {
        }
    }
}
