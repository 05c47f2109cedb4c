package app.melberia;

public final class R {

    private R() {} // non istanziabile

    public static final class drawable {
        public static int ic_launcher = 0x7f07005d;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_MelbeRia = 0x7f0d010a;

        private style() {}
    }
}
