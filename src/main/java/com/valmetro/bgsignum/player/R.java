package com.valmetro.bgsignum.player;

/**
 * Auto-generated resource IDs.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int color_accent = 0x7f020004;
        public static int color_accent_hover = 0x7f020005;
        public static int color_bg = 0x7f020006;
        public static int color_border = 0x7f020007;
        public static int color_danger = 0x7f020008;
        public static int color_info = 0x7f020009;
        public static int color_on_accent = 0x7f02000a;
        public static int color_qr_dark = 0x7f02000b;
        public static int color_qr_light = 0x7f02000c;
        public static int color_success = 0x7f02000d;
        public static int color_surface = 0x7f02000e;
        public static int color_surface_2 = 0x7f02000f;
        public static int color_text = 0x7f020010;
        public static int color_text_2 = 0x7f020011;
        public static int color_warning = 0x7f020012;
    }

    public static final class dimen {
        private dimen() {}

        public static int qr_size = 0x7f030016;
        public static int radius_md = 0x7f030017;
        public static int space_12 = 0x7f030018;
        public static int space_16 = 0x7f030019;
        public static int space_24 = 0x7f03001a;
        public static int space_32 = 0x7f03001b;
        public static int space_48 = 0x7f03001c;
        public static int space_8 = 0x7f03001d;
        public static int text_body = 0x7f03001e;
        public static int text_display = 0x7f03001f;
        public static int text_heading = 0x7f030020;
        public static int text_title = 0x7f030021;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
    }

    public static final class style {
        private style() {}

        public static int Theme_BgSignumPlayer = 0x7f0b0005;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
        public static int paired_device_name = 0x7f0a0009;
        public static int paired_offline = 0x7f0a000a;
        public static int paired_online = 0x7f0a000b;
        public static int paired_title = 0x7f0a000c;
        public static int pairing_connecting = 0x7f0a000d;
        public static int pairing_expired = 0x7f0a000e;
        public static int pairing_instruction = 0x7f0a000f;
        public static int pairing_network_error = 0x7f0a0010;
        public static int pairing_qr_label = 0x7f0a0011;
        public static int pairing_rejected = 0x7f0a0012;
        public static int pairing_title = 0x7f0a0013;
        public static int pairing_token_lost = 0x7f0a0014;
        public static int pairing_waiting = 0x7f0a0015;
    }

    public static final class font {
        private font() {}

        public static int noto_sans = 0x7f050000;
        public static int noto_sans_bold = 0x7f050001;
        public static int noto_sans_medium = 0x7f050002;
        public static int noto_sans_mono = 0x7f050003;
        public static int noto_sans_mono_regular = 0x7f050004;
        public static int noto_sans_regular = 0x7f050005;
    }

    public static final class id {
        private id() {}

        public static int paired_device = 0x7f060037;
        public static int paired_status = 0x7f060038;
        public static int paired_view = 0x7f060039;
        public static int pairing_code = 0x7f06003a;
        public static int pairing_instruction = 0x7f06003b;
        public static int pairing_qr = 0x7f06003c;
        public static int pairing_status = 0x7f06003d;
        public static int pairing_title = 0x7f06003e;
        public static int pairing_view = 0x7f06003f;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f080000;
    }
}
