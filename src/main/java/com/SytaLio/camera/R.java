package com.SytaLio.camera;

public final class R {
    public static final class drawable {
        public static final int cam_start=0x7f020001;
        public static final int normal=0x7f020003;
    }
    public static final class layout {
        public static final int own_camera=0x7f030001;
    }
    public static final class id {
        public static final int button=0x7f070006;
        public static final int focus=0x7f070009;
        public static final int progress=0x7f070004;
        public static final int progress_bar=0x7f070005;
        public static final int record=0x7f070007;
        public static final int surface=0x7f070002;
        public static final int surfaceview=0x7f070003;
        public static final int torch=0x7f070008;
        public static final int unity=0x7f07000a;
    }
}
