package com.obsadex.android.bw;

public final class R {
    public static final class array {
        public static final int update_frequency=0x7f050000;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010004;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class color {
        public static final int grey=0x7f060004;
        public static final int site_link=0x7f060002;
        public static final int site_primary=0x7f060000;
        public static final int site_secondary=0x7f060001;
        public static final int site_text=0x7f060003;
        public static final int trans=0x7f060005;
        public static final int white=0x7f060006;
    }
    public static final class drawable {
        public static final int actionbar_bg=0x7f020000;
        public static final int article_bg=0x7f020001;
        public static final int article_bg_sel=0x7f020002;
        public static final int article_bg_selector=0x7f020003;
        public static final int bg=0x7f020004;
        public static final int bg_repeat=0x7f020005;
        public static final int bottom_bg=0x7f020006;
        public static final int brand_logo=0x7f020007;
        public static final int button_about=0x7f020008;
        public static final int button_about_press=0x7f020009;
        public static final int button_about_selector=0x7f02000a;
        public static final int button_close_selector=0x7f02000b;
        public static final int button_home=0x7f02000c;
        public static final int button_home_press=0x7f02000d;
        public static final int button_home_selector=0x7f02000e;
        public static final int button_refresh=0x7f02000f;
        public static final int button_refresh_press=0x7f020010;
        public static final int button_refresh_selector=0x7f020011;
        public static final int button_settings=0x7f020012;
        public static final int button_settings_press=0x7f020013;
        public static final int button_settings_selector=0x7f020014;
        public static final int button_shareapp=0x7f020015;
        public static final int button_shareapp_press=0x7f020016;
        public static final int button_shareapp_selector=0x7f020017;
        public static final int button_sharearticle=0x7f020018;
        public static final int button_sharearticle_press=0x7f020019;
        public static final int button_sharearticle_selector=0x7f02001a;
        public static final int buttons_divider=0x7f02001b;
        public static final int clock=0x7f02001c;
        public static final int close=0x7f02001d;
        public static final int close_press=0x7f02001e;
        public static final int divider=0x7f02001f;
        public static final int dlicon=0x7f020020;
        public static final int dropshadow_bottom=0x7f020021;
        public static final int dropshadow_top=0x7f020022;
        public static final int exit=0x7f020023;
        public static final int grid_divider_bottom=0x7f020024;
        public static final int grid_divider_bottom_right=0x7f020025;
        public static final int icon=0x7f020026;
        public static final int infoscreen_email=0x7f020027;
        public static final int logo_overlaid=0x7f020028;
        public static final int playicon=0x7f020029;
        public static final int pop_up_bg=0x7f02002a;
        public static final int speaker=0x7f02002b;
        public static final int text_colour=0x7f02002c;
        public static final int text_selector=0x7f02002d;
        public static final int topgradient=0x7f02002e;
    }
    public static final class id {
        public static final int about_body_1=0x7f090002;
        public static final int about_body_2=0x7f090003;
        public static final int about_close=0x7f090005;
        public static final int about_email=0x7f090004;
        public static final int about_layout=0x7f090000;
        public static final int about_title=0x7f090001;
        public static final int advertlistitem=0x7f090006;
        public static final int al_brand_img=0x7f090031;
        public static final int al_button_about=0x7f09003c;
        public static final int al_button_refresh=0x7f090039;
        public static final int al_button_settings=0x7f09003b;
        public static final int al_button_share_app=0x7f09003a;
        public static final int al_close_img=0x7f090032;
        public static final int al_dropshadow_btm=0x7f09003d;
        public static final int al_dropshadow_top=0x7f090037;
        public static final int al_header=0x7f090030;
        public static final int al_lastupdate=0x7f090034;
        public static final int al_layout=0x7f09002f;
        public static final int al_menubar=0x7f090038;
        public static final int al_title=0x7f090033;
        public static final int ali_image=0x7f09003f;
        public static final int ali_pubtime=0x7f090042;
        public static final int ali_shortbody=0x7f090041;
        public static final int ali_title=0x7f090040;
        public static final int article_button_about=0x7f09002d;
        public static final int article_button_home=0x7f09002a;
        public static final int article_button_settings=0x7f09002c;
        public static final int article_button_share=0x7f09002b;
        public static final int article_dropshadow_top=0x7f090028;
        public static final int articlegrid=0x7f090036;
        public static final int articlelist=0x7f090035;
        public static final int articlelistitem=0x7f09003e;
        public static final int dl_icon=0x7f090043;
        public static final int dl_progress=0x7f090045;
        public static final int dl_text=0x7f090044;
        public static final int fa_ads=0x7f090011;
        public static final int fa_articlenum=0x7f09000d;
        public static final int fa_bigimage=0x7f090023;
        public static final int fa_bigimage_animout=0x7f09001b;
        public static final int fa_brand_img=0x7f09000a;
        public static final int fa_close_img=0x7f09000b;
        public static final int fa_definition=0x7f090026;
        public static final int fa_definitionScroller=0x7f09000e;
        public static final int fa_definition_animout=0x7f09001e;
        public static final int fa_definition_top=0x7f090024;
        public static final int fa_definition_top_animout=0x7f09001c;
        public static final int fa_dots1=0x7f090013;
        public static final int fa_dots2=0x7f090014;
        public static final int fa_dots3=0x7f090015;
        public static final int fa_dotslayout=0x7f090012;
        public static final int fa_dropshadow_btm=0x7f09002e;
        public static final int fa_header=0x7f090009;
        public static final int fa_medialinks=0x7f090025;
        public static final int fa_medialinksout=0x7f09001d;
        public static final int fa_menubar=0x7f090029;
        public static final int fa_pubtime=0x7f090021;
        public static final int fa_pubtime_animout=0x7f090019;
        public static final int fa_scroller_inside=0x7f09000f;
        public static final int fa_scrollingtext=0x7f090016;
        public static final int fa_text_holder=0x7f09001f;
        public static final int fa_textout_holder=0x7f090017;
        public static final int fa_title=0x7f09000c;
        public static final int fa_top=0x7f090010;
        public static final int fa_topsection=0x7f090022;
        public static final int fa_topsection_animout=0x7f09001a;
        public static final int fa_word_title=0x7f090020;
        public static final int fa_word_title_animout=0x7f090018;
        public static final int frag_details=0x7f090047;
        public static final int frag_list=0x7f090046;
        public static final int fullarticle=0x7f090008;
        public static final int horizontalLine=0x7f090048;
        public static final int list_ad=0x7f090007;
        public static final int media_filename=0x7f09004c;
        public static final int media_icon=0x7f090049;
        public static final int media_title=0x7f09004b;
        public static final int originalStoryLink=0x7f090027;
        public static final int set_close=0x7f090050;
        public static final int set_layout=0x7f09004d;
        public static final int set_refresh_list=0x7f09004f;
        public static final int settings_title=0x7f09004e;
        public static final int textholder=0x7f09004a;
        public static final int wid_article_body=0x7f090059;
        public static final int wid_article_dropshadow=0x7f09005a;
        public static final int wid_article_img=0x7f090057;
        public static final int wid_article_pubtime=0x7f090054;
        public static final int wid_article_title=0x7f090056;
        public static final int wid_brand_img=0x7f090053;
        public static final int wid_btm=0x7f090055;
        public static final int wid_header=0x7f090052;
        public static final int wid_playbtn=0x7f090058;
        public static final int widget=0x7f090051;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int actionbar_bg=0x7f030001;
        public static final int advertlistitem=0x7f030002;
        public static final int article=0x7f030003;
        public static final int articlelist=0x7f030004;
        public static final int articlelistitem=0x7f030005;
        public static final int download_notification=0x7f030006;
        public static final int fragment_layout=0x7f030007;
        public static final int list_item=0x7f030008;
        public static final int mediaitemlayout=0x7f030009;
        public static final int settings=0x7f03000a;
        public static final int widget=0x7f03000b;
    }
    public static final class string {
        public static final int about_1=0x7f070013;
        public static final int about_2=0x7f070014;
        public static final int about_3=0x7f070015;
        public static final int about_button_action=0x7f070004;
        public static final int app_name=0x7f070000;
        public static final int btnclose=0x7f07001a;
        public static final int complete=0x7f07000e;
        public static final int connecting=0x7f07000c;
        public static final int dlfailed=0x7f07000f;
        public static final int downloading=0x7f07000d;
        public static final int googleanalyticsid=0x7f070006;
        public static final int kill_dialog_body=0x7f070019;
        public static final int kill_dialog_title=0x7f070018;
        public static final int learn_more=0x7f070016;
        public static final int loading=0x7f070008;
        public static final int loading_title=0x7f070007;
        public static final int newarticle=0x7f070010;
        public static final int newarticles=0x7f070011;
        public static final int processing=0x7f070012;
        public static final int rss_feed_url=0x7f070003;
        public static final int settings_title=0x7f070017;
        public static final int settings_updated=0x7f07000b;
        public static final int share_app_url=0x7f070002;
        public static final int siteid=0x7f070005;
        public static final int time_day_ago=0x7f07001f;
        public static final int time_days_ago=0x7f070020;
        public static final int time_hour_ago=0x7f070021;
        public static final int time_hours_ago=0x7f070022;
        public static final int time_just_publ=0x7f070025;
        public static final int time_min_ago=0x7f070023;
        public static final int time_mins_ago=0x7f070024;
        public static final int time_month_ago=0x7f07001d;
        public static final int time_months_ago=0x7f07001e;
        public static final int time_year_ago=0x7f07001b;
        public static final int time_years_ago=0x7f07001c;
        public static final int view_story=0x7f070009;
        public static final int view_video=0x7f07000a;
        public static final int widget_name=0x7f070001;
    }
    public static final class style {
        public static final int customActionBar=0x7f080000;
        public static final int customActionBarStyle=0x7f080001;
    }
    public static final class styleable {
        public static final int com_admob_android_ads_AdView_backgroundColor=0;
        public static final int com_admob_android_ads_AdView_keywords=3;
        public static final int com_admob_android_ads_AdView_primaryTextColor=1;
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor=2;
        public static final int[] com_admob_android_ads_AdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
    }
    public static final class xml {
        public static final int widgetdef=0x7f040000;
    }
}
