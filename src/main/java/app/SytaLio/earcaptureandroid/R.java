package app.SytaLio.earcaptureandroid;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int cam_start=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int normal=0x7f020003;
    }
    public static final class id {
        public static final int button=0x7f070006;
        public static final int focus=0x7f070009;
        public static final int menu_settings=0x7f07000b;
        public static final int progress=0x7f070004;
        public static final int progress_bar=0x7f070005;
        public static final int record=0x7f070007;
        public static final int surface=0x7f070002;
        public static final int surfaceview=0x7f070003;
        public static final int textView1=0x7f070001;
        public static final int torch=0x7f070008;
        public static final int unity=0x7f07000a;
        public static final int webView=0x7f070000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int own_camera=0x7f030001;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int menu_settings=0x7f040002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
