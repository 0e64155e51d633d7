package com.ralmelia.android.client.fillin;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int android_zoom=0x7f020000;
        public static final int avatar_man=0x7f020001;
        public static final int avatar_robot=0x7f020002;
        public static final int avatar_woman=0x7f020003;
        public static final int brownleaf=0x7f020004;
        public static final int button_refresh=0x7f020005;
        public static final int button_search=0x7f020006;
        public static final int button_search_cancel=0x7f020007;
        public static final int carousel_icon=0x7f020008;
        public static final int citysearch_carousel_bullseye=0x7f020009;
        public static final int cs01=0x7f02000a;
        public static final int cs02=0x7f02000b;
        public static final int cs03=0x7f02000c;
        public static final int cs04=0x7f02000d;
        public static final int cs05=0x7f02000e;
        public static final int cs06=0x7f02000f;
        public static final int cs07=0x7f020010;
        public static final int cs08=0x7f020011;
        public static final int cs09=0x7f020012;
        public static final int cs10=0x7f020013;
        public static final int drilldown=0x7f020014;
        public static final int experiences_search=0x7f020015;
        public static final int fbloginbuttonimage=0x7f020016;
        public static final int ralmelia_background=0x7f020017;
        public static final int ralmelia_search=0x7f020018;
        public static final int greenleaf=0x7f020019;
        public static final int ic_menu_back=0x7f02001a;
        public static final int ic_menu_forward=0x7f02001b;
        public static final int ic_menu_refresh=0x7f02001c;
        public static final int ic_menu_stop=0x7f02001d;
        public static final int icon=0x7f02001e;
        public static final int iconforgeodelic=0x7f02001f;
        public static final int left_scroll_icon=0x7f020020;
        public static final int list_icon=0x7f020021;
        public static final int map_icon=0x7f020022;
        public static final int right_scroll_icon=0x7f020023;
        public static final int search_search=0x7f020024;
        public static final int thumbsdown=0x7f020025;
        public static final int thumbsup=0x7f020026;
    }
    public static final class id {
        public static final int Container1=0x7f07002c;
        public static final int ExperienceContainer=0x7f070013;
        public static final int ExperienceContainer1=0x7f07000f;
        public static final int ExperienceHeaderView=0x7f070014;
        public static final int FBlogin=0x7f07002f;
        public static final int FYIView=0x7f070024;
        public static final int Frame=0x7f07001f;
        public static final int ImageButton01=0x7f07001a;
        public static final int PromotContainer=0x7f07000e;
        public static final int PromotHeaderView=0x7f070010;
        public static final int SearchBar=0x7f07001e;
        public static final int SplashContainer=0x7f07000a;
        public static final int SplashContainer1=0x7f07000b;
        public static final int TabView=0x7f070025;
        public static final int affinityLayout=0x7f070000;
        public static final int avatarView=0x7f070023;
        public static final int carouselFrame=0x7f070021;
        public static final int carouselView=0x7f070022;
        public static final int checkin=0x7f070033;
        public static final int close=0x7f070015;
        public static final int debugSettings=0x7f07002a;
        public static final int edittext=0x7f07002d;
        public static final int experienceListView=0x7f070017;
        public static final int expswitchtext=0x7f07000c;
        public static final int facebooktogglebutton=0x7f070031;
        public static final int facebooktoggletext=0x7f070030;
        public static final int genderSpinner=0x7f070029;
        public static final int gotoButton=0x7f070004;
        public static final int gotoText=0x7f070005;
        public static final int header_sub_title=0x7f07001d;
        public static final int header_title=0x7f07001c;
        public static final int header_view=0x7f070018;
        public static final int icon=0x7f070006;
        public static final int label=0x7f070007;
        public static final int label1=0x7f070008;
        public static final int learning=0x7f070001;
        public static final int listView=0x7f070002;
        public static final int list_header_title=0x7f070009;
        public static final int mapView=0x7f070020;
        public static final int numchars=0x7f07002e;
        public static final int poiWebView=0x7f070026;
        public static final int progress=0x7f07000d;
        public static final int promot=0x7f070016;
        public static final int promotClose=0x7f070011;
        public static final int promotWebView=0x7f070012;
        public static final int refresh_button=0x7f07001b;
        public static final int searchButton=0x7f070027;
        public static final int searchLayout=0x7f070003;
        public static final int searchText=0x7f070028;
        public static final int search_button=0x7f070019;
        public static final int twittertogglebutton=0x7f070032;
        public static final int versionText=0x7f07002b;
    }
    public static final class layout {
        public static final int affinity=0x7f030000;
        public static final int gotolocation=0x7f030001;
        public static final int list_experience_cell=0x7f030002;
        public static final int list_header=0x7f030003;
        public static final int main=0x7f030004;
        public static final int poibrowser=0x7f030005;
        public static final int search=0x7f030006;
        public static final int settings=0x7f030007;
        public static final int share=0x7f030008;
        public static final int subsearch=0x7f030009;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int header_title=0x7f050001;
        public static final int empty=0x7f050002;
        public static final int search_label=0x7f050003;
        public static final int settings_label=0x7f050004;
        public static final int affinity_label=0x7f050005;
        public static final int goto_label=0x7f050006;
        public static final int hello=0x7f050007;
        public static final int gender_prompt=0x7f050008;
        public static final int modify_interests=0x7f050009;
        public static final int cancel_title=0x7f05000a;
    }
    public static final class style {
        public static final int header_title=0x7f060000;
        public static final int header_subtitle=0x7f060001;
    }
    public static final class array {
        public static final int gender=0x7f040000;
    }
}
