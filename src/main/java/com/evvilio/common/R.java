package com.evvilio.common;

public final class R {
    public static final class attr {
        public static final int vpiCirclePageIndicatorStyle = 0x7f010042;
        public static final int vpiIconPageIndicatorStyle = 0x7f010043;
        public static final int vpiLinePageIndicatorStyle = 0x7f010044;
        public static final int vpiTabPageIndicatorStyle = 0x7f010046;
        public static final int vpiTitlePageIndicatorStyle = 0x7f010045;
        public static final int vpiUnderlinePageIndicatorStyle = 0x7f010047;
        public static final int centered = 0x7f010000;
        public static final int selectedColor = 0x7f010001;
        public static final int strokeWidth = 0x7f010002;
        public static final int unselectedColor = 0x7f010003;
        public static final int lineWidth = 0x7f010024;
        public static final int gapWidth = 0x7f010025;
        public static final int pageColor = 0x7f01000e;
        public static final int radius = 0x7f01000f;
        public static final int snap = 0x7f010010;
        public static final int strokeColor = 0x7f010011;
        public static final int fillColor = 0x7f01000d;
        public static final int titlePadding = 0x7f01003d;
        public static final int clipPadding = 0x7f010034;
        public static final int topPadding = 0x7f01003e;
        public static final int footerColor = 0x7f010035;
        public static final int footerLineHeight = 0x7f010036;
        public static final int footerIndicatorStyle = 0x7f010037;
        public static final int footerIndicatorHeight = 0x7f010038;
        public static final int footerIndicatorUnderlinePadding = 0x7f010039;
        public static final int footerPadding = 0x7f01003a;
        public static final int linePosition = 0x7f01003b;
        public static final int selectedBold = 0x7f01003c;
        public static final int fades = 0x7f01003f;
        public static final int fadeDelay = 0x7f010040;
        public static final int fadeLength = 0x7f010041;
    }

    public static final class bool {
        public static final int default_circle_indicator_centered = 0x7f070000;
        public static final int default_circle_indicator_snap = 0x7f070001;
        public static final int default_line_indicator_centered = 0x7f070002;
        public static final int default_title_indicator_selected_bold = 0x7f070003;
        public static final int default_underline_indicator_fades = 0x7f070004;
    }

    public static final class color {
        public static final int default_circle_indicator_fill_color = 0x7f080009;
        public static final int default_circle_indicator_page_color = 0x7f08000a;
        public static final int default_circle_indicator_stroke_color = 0x7f08000b;
        public static final int default_line_indicator_selected_color = 0x7f08000c;
        public static final int default_line_indicator_unselected_color = 0x7f08000d;
        public static final int default_title_indicator_footer_color = 0x7f08000e;
        public static final int default_title_indicator_selected_color = 0x7f08000f;
        public static final int default_title_indicator_text_color = 0x7f080010;
        public static final int default_underline_indicator_selected_color = 0x7f080011;

        public static final int vpi__background_holo_dark = 0x7f080029;
        public static final int vpi__background_holo_light = 0x7f08002a;
        public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f08002b;
        public static final int vpi__bright_foreground_disabled_holo_light = 0x7f08002c;
        public static final int vpi__bright_foreground_holo_dark = 0x7f08002d;
        public static final int vpi__bright_foreground_holo_light = 0x7f08002e;
        public static final int vpi__bright_foreground_inverse_holo_dark = 0x7f08002f;
        public static final int vpi__bright_foreground_inverse_holo_light = 0x7f080030;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f090000;
        public static final int activity_vertical_margin = 0x7f090001;

        public static final int contcat_sidebar_textsize = 0x7f090012;
        public static final int default_circle_indicator_radius = 0x7f090013;
        public static final int default_circle_indicator_stroke_width = 0x7f090014;

        public static final int default_line_indicator_gap_width = 0x7f090015;
        public static final int default_line_indicator_line_width = 0x7f090016;
        public static final int default_line_indicator_stroke_width = 0x7f090017;
        public static final int default_title_indicator_clip_padding = 0x7f090018;
        public static final int default_title_indicator_footer_indicator_height = 0x7f090019;
        public static final int default_title_indicator_footer_indicator_underline_padding = 0x7f09001a;
        public static final int default_title_indicator_footer_line_height = 0x7f09001b;
        public static final int default_title_indicator_footer_padding = 0x7f09001c;
        public static final int default_title_indicator_text_size = 0x7f09001d;
        public static final int default_title_indicator_title_padding = 0x7f09001e;
        public static final int default_title_indicator_top_padding = 0x7f09001f;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f02005c;
        public static final int round_rect = 0x7f0200e2;
        public static final int vpi__dark_theme = 0x7f02018b;
        public static final int vpi__light_theme = 0x7f02018c;
        public static final int vpi__tab_indicator = 0x7f02018d;
        public static final int vpi__tab_selected_focused_holo = 0x7f02018e;
        public static final int vpi__tab_selected_holo = 0x7f02018f;
        public static final int vpi__tab_selected_pressed_holo = 0x7f020190;
        public static final int vpi__tab_unselected_focused_holo = 0x7f020191;
        public static final int vpi__tab_unselected_holo = 0x7f020192;
        public static final int vpi__tab_unselected_pressed_holo = 0x7f020193;
    }

    public static final class id {
        public static final int bottom = 0x7f0a0026;
        public static final int btn = 0x7f0a0175;
        public static final int catalog = 0x7f0a0232;
        public static final int et_text = 0x7f0a0168;
        public static final int none = 0x7f0a0022;
        public static final int title = 0x7f0a0034;
        public static final int top = 0x7f0a0027;
        public static final int triangle = 0x7f0a0024;

        public static final int tv_content = 0x7f0a0163;
        public static final int tv_left = 0x7f0a0013;

        public static final int tv_right = 0x7f0a0166;
        public static final int tv_tip = 0x7f0a0167;
        public static final int tv_title = 0x7f0a0162;
        public static final int underline = 0x7f0a0025;
        public static final int v_content_bottom = 0x7f0a0165;
    }

    public static final class integer {
        public static final int default_circle_indicator_orientation = 0x7f0b0002;
        public static final int default_title_indicator_footer_indicator_style = 0x7f0b0003;
        public static final int default_title_indicator_line_position = 0x7f0b0004;
        public static final int default_underline_indicator_fade_delay = 0x7f0b0005;
        public static final int default_underline_indicator_fade_length = 0x7f0b0006;
    }

    public static final class layout {
        public static final int activity_main = 0x7f03001d;

        public static final int dialog_confirm = 0x7f030047;
        public static final int dialog_edit = 0x7f030048;
        public static final int dialog_notice = 0x7f03004d;
        public static final int item_sort_index = 0x7f030082;
    }

    public static final class string {
        public static final int cancel = 0x7f0c0032;
        public static final int confirm = 0x7f0c0054;
        public static final int please_insert_one_sdcard = 0x7f0c0114;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0d0000;
        public static final int AppTheme = 0x7f0d0002;
        public static final int TextAppearance_TabPageIndicator = 0x7f0d0005;
        public static final int Theme_PageIndicatorDefaults = 0x7f0d0006;
        public static final int Widget = 0x7f0d0007;
        public static final int Widget_IconPageIndicator = 0x7f0d0008;
        public static final int Widget_TabPageIndicator = 0x7f0d0009;
        public static final int dialog_no_border = 0x7f0d000f;
    }

    public static final class styleable {
        public static final int[] TitlePageIndicator = { android.R.attr.textSize, android.R.attr.textColor,
                android.R.attr.background, R.attr.selectedColor, R.attr.clipPadding, R.attr.footerColor,
                R.attr.footerLineHeight, R.attr.footerIndicatorStyle, R.attr.footerIndicatorHeight,
                R.attr.footerIndicatorUnderlinePadding, R.attr.footerPadding, R.attr.linePosition,
                R.attr.selectedBold, R.attr.titlePadding, R.attr.topPadding };

        public static final int TitlePageIndicator_android_textColor = 1;
        public static final int TitlePageIndicator_android_textSize = 0;
        public static final int TitlePageIndicator_android_background = 2;
        public static final int TitlePageIndicator_clipPadding = 4;
        public static final int TitlePageIndicator_footerColor = 5;
        public static final int TitlePageIndicator_footerIndicatorHeight = 8;
        public static final int TitlePageIndicator_footerIndicatorStyle = 7;
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 9;
        public static final int TitlePageIndicator_footerLineHeight = 6;
        public static final int TitlePageIndicator_footerPadding = 10;
        public static final int TitlePageIndicator_linePosition = 11;
        public static final int TitlePageIndicator_selectedBold = 12;
        public static final int TitlePageIndicator_selectedColor = 3;
        public static final int TitlePageIndicator_titlePadding = 13;
        public static final int TitlePageIndicator_topPadding = 14;

        public static final int[] UnderlinePageIndicator = { android.R.attr.background, R.attr.selectedColor,
                R.attr.fades, R.attr.fadeDelay, R.attr.fadeLength };
        public static final int UnderlinePageIndicator_android_background = 0;
        public static final int UnderlinePageIndicator_fades = 2;
        public static final int UnderlinePageIndicator_fadeDelay = 3;
        public static final int UnderlinePageIndicator_fadeLength = 4;
        public static final int UnderlinePageIndicator_selectedColor = 1;

        public static final int[] CirclePageIndicator = { android.R.attr.orientation,
                android.R.attr.background, R.attr.centered, R.attr.strokeWidth, R.attr.fillColor,
                R.attr.pageColor, R.attr.radius, R.attr.snap, R.attr.strokeColor };
        public static final int CirclePageIndicator_android_orientation = 0;
        public static final int CirclePageIndicator_android_background = 1;
        public static final int CirclePageIndicator_centered = 2;
        public static final int CirclePageIndicator_fillColor = 4;
        public static final int CirclePageIndicator_pageColor = 5;
        public static final int CirclePageIndicator_radius = 6;
        public static final int CirclePageIndicator_snap = 7;
        public static final int CirclePageIndicator_strokeColor = 8;
        public static final int CirclePageIndicator_strokeWidth = 3;

        public static final int[] LinePageIndicator = {
                android.R.attr.background, R.attr.centered, R.attr.selectedColor,
                R.attr.strokeWidth, R.attr.unselectedColor, R.attr.lineWidth,R.attr.gapWidth,
                };
        public static final int LinePageIndicator_android_background = 0;
        public static final int LinePageIndicator_centered = 1;
        public static final int LinePageIndicator_selectedColor = 2;
        public static final int LinePageIndicator_strokeWidth = 3;
        public static final int LinePageIndicator_unselectedColor = 4;
        public static final int LinePageIndicator_lineWidth = 5;
        public static final int LinePageIndicator_gapWidth = 6;
        public static final int[] ViewPagerIndicator = { R.attr.vpiCirclePageIndicatorStyle,
                R.attr.vpiIconPageIndicatorStyle, R.attr.vpiLinePageIndicatorStyle,
                R.attr.vpiTitlePageIndicatorStyle, R.attr.vpiTabPageIndicatorStyle,
                R.attr.vpiUnderlinePageIndicatorStyle, };
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
    }
}
