package com.serenegiant.libvideo;

public final class R {

    public static final class attr {
        public static final int currentItemValue = 2130772013;
        public static final int decrementBackground = 2130772009;
        public static final int decrementSrc = 2130772007;
        public static final int displayedValue = 2130772015;
        public static final int editTextBackground = 2130772010;
        public static final int incrementBackground = 2130772008;
        public static final int incrementSrc = 2130772006;
        public static final int maxItemValue = 2130772012;
        public static final int minItemValue = 2130772011;
        public static final int speed = 2130772014;
    }

    public static final class dimen {
        public static final int button_size = 2131099656;
        public static final int button_size_large = 2131099658;
        public static final int button_size_small = 2131099657;
        public static final int half_padding = 2131099655;
        public static final int horizontal_margin = 2131099648;
        public static final int horizontal_margin2 = 2131099652;
        public static final int horizontal_margin_half = 2131099650;
        public static final int list_height_min = 2131099660;
        public static final int list_text_sz = 2131099661;
        public static final int list_text_sz_hint = 2131099664;
        public static final int list_text_sz_summary = 2131099663;
        public static final int list_text_sz_title = 2131099662;
        public static final int standard_padding = 2131099654;
        public static final int value_button_size = 2131099659;
        public static final int vertical_margin = 2131099649;
        public static final int vertical_margin2 = 2131099653;
        public static final int vertical_margin_half = 2131099651;
    }

    public static final class drawable {
        public static final int ic_decrement = 2130837548;
        public static final int ic_increment = 2130837553;
    }

    public static final class id {
        public static final int decrement = 2131492932;
        public static final int increment = 2131492934;
        public static final int input = 2131492933;
        public static final int name_text = 2131492935;
        public static final int settings_layout = 2131492892;
        public static final int spinner1 = 2131492893;
    }

    public static final class layout {
        public static final int dialog_camera = 2130903043;
        public static final int item_picker = 2130903045;
        public static final int listitem_device = 2130903046;
    }

    public static final class string {
        public static final int camera = 2131165185;
        public static final int freespace_limit = 2131165188;
        public static final int refresh = 2131165187;
        public static final int select = 2131165184;
        public static final int video = 2131165186;
        public static final int video_recording_failed = 2131165227;
    }

    public static final class styleable {
        public static final int[] ItemPicker = {2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014, 2130772015};
        public static final int ItemPicker_currentItemValue = 7;
        public static final int ItemPicker_decrementBackground = 3;
        public static final int ItemPicker_decrementSrc = 1;
        public static final int ItemPicker_displayedValue = 9;
        public static final int ItemPicker_editTextBackground = 4;
        public static final int ItemPicker_incrementBackground = 2;
        public static final int ItemPicker_incrementSrc = 0;
        public static final int ItemPicker_maxItemValue = 6;
        public static final int ItemPicker_minItemValue = 5;
        public static final int ItemPicker_speed = 8;
    }

    public static final class xml {
        public static final int device_filter = 2130968576;
    }
}
