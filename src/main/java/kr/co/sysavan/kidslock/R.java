package kr.co.sysavan.kidslock;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 0x7f060023;
        public static final int cyan = 0x7f060065;
        public static final int eastern_blue = 0x7f060092;
        public static final int grey = 0x7f0600a1;
        public static final int white = 0x7f060421;
    }

    public static final class dimen {
        private dimen() {}

        public static final int kidslock_bg_radius = 0x7f07011c;
        public static final int kidslock_bottom_number_area_margin_top = 0x7f07011d;
        public static final int kidslock_desc_height = 0x7f07011e;
        public static final int kidslock_desc_margin_top = 0x7f07011f;
        public static final int kidslock_desc_text_size = 0x7f070120;
        public static final int kidslock_header_close_margin = 0x7f070121;
        public static final int kidslock_header_close_size = 0x7f070122;
        public static final int kidslock_header_height = 0x7f070123;
        public static final int kidslock_header_text_size = 0x7f070124;
        public static final int kidslock_height = 0x7f070125;
        public static final int kidslock_number_btn_bg_radius = 0x7f070126;
        public static final int kidslock_number_btn_height = 0x7f070127;
        public static final int kidslock_number_btn_margin = 0x7f070128;
        public static final int kidslock_number_btn_text_size = 0x7f070129;
        public static final int kidslock_number_btn_width = 0x7f07012a;
        public static final int kidslock_op_area_height = 0x7f07012b;
        public static final int kidslock_op_area_margin_top = 0x7f07012c;
        public static final int kidslock_op_margin = 0x7f07012d;
        public static final int kidslock_op_text_size = 0x7f07012e;
        public static final int kidslock_result_bg_radius = 0x7f07012f;
        public static final int kidslock_result_bg_size = 0x7f070130;
        public static final int kidslock_result_text_size = 0x7f070131;
        public static final int kidslock_top_number_area_margin_top = 0x7f070132;
        public static final int kidslock_width = 0x7f070133;
    }

    public static final class drawable {
        private drawable() {}

        public static final int kidslock_close_btn = 0x7f0800c3;
        public static final int kidslock_dialog_bg = 0x7f0800c4;
        public static final int kidslock_dialog_header_bg = 0x7f0800c5;
        public static final int kidslock_number_bg_selector = 0x7f0800c6;
        public static final int kidslock_number_non_press_bg = 0x7f0800c7;
        public static final int kidslock_number_press_bg = 0x7f0800c8;
        public static final int kidslock_number_text_color_selector = 0x7f0800c9;
        public static final int kidslock_result_bg = 0x7f0800ca;
    }

    public static final class id {
        private id() {}

        public static final int close = 0x7f090093;
        public static final int num0 = 0x7f0901b3;
        public static final int num1 = 0x7f0901b4;
        public static final int num2 = 0x7f0901b5;
        public static final int num3 = 0x7f0901b6;
        public static final int num4 = 0x7f0901b7;
        public static final int num5 = 0x7f0901b8;
        public static final int num6 = 0x7f0901b9;
        public static final int num7 = 0x7f0901ba;
        public static final int num8 = 0x7f0901bb;
        public static final int num9 = 0x7f0901bc;
        public static final int operand_left = 0x7f0901d3;
        public static final int operand_right = 0x7f0901d4;
        public static final int result = 0x7f090222;
        public static final int root = 0x7f09022c;
    }

    public static final class layout {
        private layout() {}

        public static final int dialog_kidslock = 0x7f0c003d;
    }

    public static final class raw {
        private raw() {}

        public static final int button = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static final int description = 0x7f11005f;
        public static final int title = 0x7f110185;
    }
}
