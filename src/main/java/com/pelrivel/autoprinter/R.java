package com.pelrivel.autoprinter;

/** Resource ids for the app's resources. */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05005f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;

        private drawable() {}
    }

    public static final class id {
        public static int startButton = 0x7f0801ac;
        public static int stopButton = 0x7f0801b4;
        public static int statusText = 0x7f0801b2;
        public static int activityText = 0x7f080045;
        public static int batteryButton = 0x7f08005a;
        public static int folderInput = 0x7f0800c9;
        public static int grantAccessButton = 0x7f0800d1;
        public static int ipInput = 0x7f0800ea;
        public static int portInput = 0x7f080167;

        public static int firmwareButton = 0x7f0800c0;
        public static int testPdfButton = 0x7f0801c8;
        public static int enablePdfButton = 0x7f0800b2;
        public static int scaleFitButton = 0x7f08017c;

        public static int checkButton = 0x7f080071;
        public static int testButton = 0x7f0801c7;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_AutoPrinter = 0x7f100221;

        private style() {}
    }
}
