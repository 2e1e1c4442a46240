package co.mimezo.wallery;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int righttoleft_in=0x7f040000;
    }
    public static final class array {
        public static final int syncFrequency=0x7f060000;
        public static final int syncFrequencyValues=0x7f060001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int blue=0x7f080002;
        public static final int dark_red=0x7f080005;
        public static final int green=0x7f080004;
        public static final int red=0x7f080000;
        public static final int white=0x7f080003;
        public static final int yellow=0x7f080001;
    }
    public static final class drawable {
        public static final int help_1=0x7f020000;
        public static final int help_2=0x7f020001;
        public static final int help_3=0x7f020002;
        public static final int ic_action_search=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ic_notification=0x7f020005;
        public static final int ic_notification1=0x7f020006;
        public static final int loader=0x7f020007;
        public static final int logo=0x7f020008;
    }
    public static final class id {
        public static final int adLayout=0x7f0b0003;
        public static final int adView=0x7f0b0004;
        public static final int loader=0x7f0b0001;
        public static final int mainLayout=0x7f0b0000;
        public static final int menu_settings=0x7f0b0005;
        public static final int webview_home=0x7f0b0002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int activity_main=0x7f0a0000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070001;
        public static final int menu_settings=0x7f070002;
        public static final int notify_failure=0x7f070006;
        public static final int notify_internet_off=0x7f070009;
        public static final int notify_pleasewait_downloading=0x7f070008;
        public static final int notify_pleasewait_setting=0x7f070007;
        public static final int notify_setting=0x7f070004;
        public static final int notify_success=0x7f070005;
        public static final int title_activity_main=0x7f070003;
    }
    public static final class style {
        public static final int AlertDialogCustom=0x7f090001;
        public static final int AppTheme=0x7f090000;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}
