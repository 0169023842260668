package com.github.jjobes.htmldialog;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int html_frag_progress_bar = 2131362379;
        public static int web_view = 2131363039;
    }

    public static final class layout {
        private layout() {
        }

        public static int html_fragment = 2131558506;
    }

    public static final class style {
        private style() {
        }

        public static int AppBaseTheme = 2132017163;
        public static int AppTheme = 2132017171;
    }
}
