package android.support.compat;

public final class R {

    public static final class color {
        public static final int notification_action_color_filter;
        public static final int notification_icon_bg_color;
        public static final int ripple_material_light;
        public static final int secondary_text_default_material_light;


        static {
            notification_icon_bg_color = 2131624164;
            ripple_material_light = 2131624233;
            secondary_text_default_material_light = 2131624235;
            notification_action_color_filter = 2131623936;
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material;
        public static final int compat_button_inset_vertical_material;
        public static final int compat_button_padding_horizontal_material;
        public static final int compat_button_padding_vertical_material;
        public static final int compat_control_corner_material;
        public static final int notification_action_icon_size;
        public static final int notification_action_text_size;
        public static final int notification_big_circle_margin;
        public static final int notification_content_margin_start;
        public static final int notification_large_icon_height;
        public static final int notification_large_icon_width;
        public static final int notification_main_column_padding_top;
        public static final int notification_media_narrow_margin;
        public static final int notification_right_icon_size;
        public static final int notification_right_side_padding_top;
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_subtext_size;
        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;


        static {
            compat_button_inset_horizontal_material = 2131361899;
            compat_button_inset_vertical_material = 2131361900;
            compat_button_padding_horizontal_material = 2131361901;
            compat_button_padding_vertical_material = 2131361902;
            compat_control_corner_material = 2131361903;
            notification_action_icon_size = 2131361968;
            notification_action_text_size = 2131361969;
            notification_big_circle_margin = 2131361970;
            notification_large_icon_height = 2131361971;
            notification_large_icon_width = 2131361972;
            notification_right_icon_size = 2131361973;
            notification_small_icon_background_padding = 2131361974;
            notification_small_icon_size_as_large = 2131361975;
            notification_subtext_size = 2131361976;
            notification_top_pad = 2131361977;
            notification_top_pad_large_text = 2131361978;
            notification_content_margin_start = 2131361820;
            notification_main_column_padding_top = 2131361821;
            notification_media_narrow_margin = 2131361822;
            notification_right_side_padding_top = 2131361818;
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837655;
        public static final int notification_bg = 2130837656;
        public static final int notification_bg_low = 2130837657;
        public static final int notification_bg_low_normal = 2130837658;
        public static final int notification_bg_low_pressed = 2130837659;
        public static final int notification_bg_normal = 2130837660;
        public static final int notification_bg_normal_pressed = 2130837661;
        public static final int notification_icon_background = 2130837662;
        public static final int notification_tile_bg = 2130837663;
        public static final int notify_panel_notification_icon_bg = 2130837664;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;


        static {
            notification_template_icon_bg = 2130837681;
            notification_template_icon_low_bg = 2130837682;
        }
    }

    public static final class id {
        public static final int action_container;
        public static final int action_divider;
        public static final int action_image;
        public static final int action_text;
        public static final int actions;
        public static final int async = 2131689618;
        public static final int blocking = 2131689619;
        public static final int chronometer;
        public static final int forever = 2131689620;
        public static final int icon;
        public static final int icon_group = 2131689775;
        public static final int info;
        public static final int italic = 2131689621;
        public static final int line1;
        public static final int line3;
        public static final int normal = 2131689590;
        public static final int notification_background;
        public static final int notification_main_column;
        public static final int notification_main_column_container;
        public static final int right_icon;
        public static final int right_side;
        public static final int tag_transition_group;
        public static final int text;
        public static final int text2;
        public static final int time;
        public static final int title;


        static {
            tag_transition_group = 2131689527;
            text = 2131689528;
            text2 = 2131689529;
            title = 2131689535;
            action_container = 2131689758;
            action_image = 2131689759;
            action_text = 2131689760;
            action_divider = 2131689765;
            line1 = 2131689504;
            line3 = 2131689505;
            icon = 2131689652;
            time = 2131689769;
            chronometer = 2131689770;
            info = 2131689771;
            right_icon = 2131689772;
            notification_background = 2131689773;
            actions = 2131689774;
            notification_main_column_container = 2131689766;
            notification_main_column = 2131689767;
            right_side = 2131689768;
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum;


        static {
            status_bar_notification_info_maxnum = 2131558410;
        }
    }

    public static final class layout {
        public static final int notification_action;
        public static final int notification_action_tombstone;
        public static final int notification_template_custom_big;
        public static final int notification_template_icon_group = 2130903132;
        public static final int notification_template_part_chronometer = 2130903136;
        public static final int notification_template_part_time = 2130903137;


        static {
            notification_action = 2130903123;
            notification_action_tombstone = 2130903124;
            notification_template_custom_big = 2130903131;
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow;


        static {
            status_bar_notification_info_overflow = 2131230745;
        }
    }

    public static final class styleable {
        public static final int[] FontFamily;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;


        static {
            FontFamily = new int[]{2130772315, 2130772316, 2130772317, 2130772318, 2130772319, 2130772320};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772321, 2130772322, 2130772323};
        }
    }
}
