package net.fenmeno.gallery;

public final class R {
    private R() {}

    public static final class style {
        public static int Gallery = 2131624097;
        private style() {}
    }

    public static final class drawable {
        public static int ic_bg = 2131165292;
        public static int ic_fg = 2131165299;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }
}
