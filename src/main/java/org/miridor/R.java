package org.miridor;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0000;
        public static final int AppTheme=0x7f0b0048;
    }
    public static final class string {
        public static final int action_settings=0x7f07006c;
        public static final int app_name=0x7f070080;
        public static final int hello_world=0x7f0700d7;
    }
    public static final class menu {
        public static final int main=0x7f100000;
    }
    public static final class layout {
        public static final int activity_main=0x7f03002f;
    }
    public static final class id {
        public static final int action_settings=0x7f0e0297;
        public static final int frameLayout=0x7f0e008c;
        public static final int transitionButton=0x7f0e008d;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02026e;
        public static final int orange=0x7f0202ba;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080008;
        public static final int activity_vertical_margin=0x7f080015;
    }
}
