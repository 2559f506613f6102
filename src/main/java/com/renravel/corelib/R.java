package com.renravel.corelib;

public final class R {
    public static final class attr {
        public static final int animationDuration=0x7f010007;
        public static final int galleryStyle=0x7f01000c;
        /**  Height of line, set as multiplier 
             to font height. 
         */
        public static final int lineSpacingMultiplier=0x7f010006;
        public static final int logoPosition=0x7f01000a;
        public static final int maxLines=0x7f010003;
        public static final int spacing=0x7f010008;
        /**  Typical attributes specific to TextView elements  */
        public static final int text=0x7f010000;
        public static final int textColor=0x7f010002;
        public static final int textSize=0x7f010001;
        public static final int textStyle=0x7f010005;
        public static final int textViewMultilineEllipseStyle=0x7f01000d;
        public static final int typeface=0x7f010004;
        public static final int unselectedAlpha=0x7f010009;
        public static final int vertInfiniteGalleryStyle=0x7f01000b;
        public static final int zGalleryStyle=0x7f01000e;
    }
    public static final class color {
        public static final int about_gray=0x7f090007;
        public static final int black=0x7f090005;
        public static final int dark_gray=0x7f090004;
        public static final int gray=0x7f090003;
        public static final int loading=0x7f090006;
        public static final int navy=0x7f090009;
        public static final int parenting_blue=0x7f09000a;
        public static final int text_default=0x7f090008;
        public static final int transparent=0x7f090001;
        public static final int updating=0x7f090000;
        public static final int white=0x7f090002;
    }
    public static final class drawable {
        public static final int arrow_pressed=0x7f020000;
        public static final int arrow_rest=0x7f020001;
        public static final int bg_rounded_all=0x7f020002;
        public static final int bg_rounded_all_press=0x7f020003;
        public static final int bg_rounded_all_rest=0x7f020004;
        public static final int bg_rounded_bottom=0x7f020005;
        public static final int bg_rounded_bottom_press=0x7f020006;
        public static final int bg_rounded_bottom_rest=0x7f020007;
        public static final int bg_rounded_none=0x7f020008;
        public static final int bg_rounded_none_press=0x7f020009;
        public static final int bg_rounded_none_rest=0x7f02000a;
        public static final int bg_rounded_top=0x7f02000b;
        public static final int bg_rounded_top_press=0x7f02000c;
        public static final int bg_rounded_top_rest=0x7f02000d;
        public static final int blogs=0x7f02000e;
        public static final int blogs_card_uncustomized=0x7f02000f;
        public static final int btn_about_parenting=0x7f020010;
        public static final int btn_about_renravel=0x7f020011;
        public static final int btn_arrow=0x7f020012;
        public static final int btn_blog_parentingpost=0x7f020013;
        public static final int btn_blog_popculture=0x7f020014;
        public static final int btn_blog_projectpreg=0x7f020015;
        public static final int btn_blog_showtell=0x7f020016;
        public static final int btn_config_airmail=0x7f020017;
        public static final int btn_customize=0x7f020018;
        public static final int btn_edit_children=0x7f020019;
        public static final int btn_had_baby=0x7f02001a;
        public static final int btn_install_airmail=0x7f02001b;
        public static final int btn_no_thanks=0x7f02001c;
        public static final int btn_search=0x7f02001d;
        public static final int btn_send_feedback=0x7f02001e;
        public static final int card_selected=0x7f02001f;
        public static final int cb_remove=0x7f020020;
        public static final int close_btn_press=0x7f020021;
        public static final int close_btn_rest=0x7f020022;
        public static final int customize_bg=0x7f020023;
        public static final int customize_press=0x7f020024;
        public static final int customize_rest=0x7f020025;
        public static final int detailpages_bg=0x7f020026;
        public static final int downarrow=0x7f020027;
        public static final int earlyyears=0x7f020028;
        public static final int earlyyears_card_customized=0x7f020029;
        public static final int earlyyears_card_uncustomized=0x7f02002a;
        public static final int firstyear=0x7f02002b;
        public static final int firstyear_card_customized=0x7f02002c;
        public static final int firstyear_card_uncustomized=0x7f02002d;
        public static final int font_bigger=0x7f02002e;
        public static final int font_smaller=0x7f02002f;
        public static final int ic_menu_back=0x7f020030;
        public static final int ic_menu_forward=0x7f020031;
        public static final int ic_menu_refresh=0x7f020032;
        public static final int icon=0x7f020033;
        public static final int ihadmybaby_pressed=0x7f020034;
        public static final int ihadmybaby_rest=0x7f020035;
        public static final int loading_screen=0x7f020036;
        public static final int next_arrow=0x7f020037;
        public static final int nothanks_press=0x7f020038;
        public static final int nothanks_rest=0x7f020039;
        public static final int parenting_logo=0x7f02003a;
        public static final int parentingpost_logo=0x7f02003b;
        public static final int parentingpost_press=0x7f02003c;
        public static final int parentingpost_rest=0x7f02003d;
        public static final int popculture_logo=0x7f02003e;
        public static final int popculture_press=0x7f02003f;
        public static final int popculture_rest=0x7f020040;
        public static final int pregnancy=0x7f020041;
        public static final int pregnancy_card_customized=0x7f020042;
        public static final int pregnancy_card_uncustomized=0x7f020043;
        public static final int preloading_screen=0x7f020044;
        public static final int prev_arrow=0x7f020045;
        public static final int productrecall_card_uncustomized=0x7f020046;
        public static final int productrecalls=0x7f020047;
        public static final int productrecalls_card_uncustomized=0x7f020048;
        public static final int projectpregnancy_logo=0x7f020049;
        public static final int projectpregnancy_press=0x7f02004a;
        public static final int projectpregnancy_rest=0x7f02004b;
        public static final int reference=0x7f02004c;
        public static final int reference_card_uncustomized=0x7f02004d;
        public static final int save_x_press=0x7f02004e;
        public static final int save_x_rest=0x7f02004f;
        public static final int schoolyears=0x7f020050;
        public static final int schoolyears_card_customized=0x7f020051;
        public static final int schoolyears_card_uncustomized=0x7f020052;
        public static final int search=0x7f020053;
        public static final int search_pressed=0x7f020054;
        public static final int search_rest=0x7f020055;
        public static final int secondyear=0x7f020056;
        public static final int secondyear_card_customized=0x7f020057;
        public static final int secondyear_card_uncustomized=0x7f020058;
        public static final int settings_button_pressed=0x7f020059;
        public static final int settings_button_rest=0x7f02005a;
        public static final int settings_editchildsinfo_press=0x7f02005b;
        public static final int settings_editchildsinfo_rest=0x7f02005c;
        public static final int settings_facebook_loggedin_press=0x7f02005d;
        public static final int settings_facebook_loggedin_rest=0x7f02005e;
        public static final int settings_facebook_loggedout_press=0x7f02005f;
        public static final int settings_facebook_loggedout_rest=0x7f020060;
        public static final int settings_feedback_press=0x7f020061;
        public static final int settings_feedback_rest=0x7f020062;
        public static final int settings_parenting_press=0x7f020063;
        public static final int settings_parenting_rest=0x7f020064;
        public static final int settings_recalls_press=0x7f020065;
        public static final int settings_recalls_rest=0x7f020066;
        public static final int settings_share_bg=0x7f020067;
        public static final int settings_twitter_loggedin_press=0x7f020068;
        public static final int settings_twitter_loggedin_rest=0x7f020069;
        public static final int settings_twitter_loggedout_press=0x7f02006a;
        public static final int settings_twitter_loggedout_rest=0x7f02006b;
        public static final int settings_renravel_press=0x7f02006c;
        public static final int settings_renravel_rest=0x7f02006d;
        public static final int share=0x7f02006e;
        public static final int show_tell_press=0x7f02006f;
        public static final int show_tell_rest=0x7f020070;
        public static final int showandtell_logo=0x7f020071;
        public static final int thumb_default=0x7f020072;
        public static final int thumbnail_default=0x7f020073;
        public static final int twitter_card_uncustomized=0x7f020074;
        public static final int welcome_box=0x7f020075;
        public static final int zgallery_button=0x7f020076;
        public static final int zgallery_clear_bg=0x7f020077;
        public static final int zgallery_clear_logo_left_press=0x7f020078;
        public static final int zgallery_clear_logo_left_rest=0x7f020079;
        public static final int zgallery_clear_logo_right_press=0x7f02007a;
        public static final int zgallery_clear_logo_right_rest=0x7f02007b;
        public static final int zgallery_opaque=0x7f02007c;
        public static final int zgallery_opaque_bg_center=0x7f02007d;
        public static final int zgallery_opaque_bg_left=0x7f02007e;
        public static final int zgallery_opaque_bg_right=0x7f02007f;
        public static final int zgallery_pressed=0x7f020080;
        public static final int renravel_grey=0x7f020081;
    }
    public static final class id {
        public static final int aboutWebView=0x7f070009;
        public static final int addBirthday=0x7f070038;
        public static final int addChildCancel=0x7f07003f;
        public static final int addChildCont=0x7f070037;
        public static final int addChildImagePreview=0x7f07003d;
        public static final int addChildSave=0x7f07003e;
        public static final int addChildTitle=0x7f070036;
        public static final int addName=0x7f07003a;
        public static final int addPhoto=0x7f07003c;
        /** ** ** ** ** ** ** Add Children *** ** ** ** ** ** ** ** 
         */
        public static final int add_child_cont=0x7f070035;
        public static final int arrow=0x7f070050;
        public static final int author=0x7f070052;
        public static final int blogsParentingPost=0x7f07000f;
        public static final int blogsPopCulture=0x7f070010;
        public static final int blogsProjectPreg=0x7f07000e;
        public static final int blogsShowAndTell=0x7f07000d;
        public static final int bold=0x7f070004;
        public static final int brandblastProgress=0x7f070014;
        public static final int brandblastwebview=0x7f070012;
        public static final int cell_line_one=0x7f070058;
        public static final int cell_line_three=0x7f07005a;
        public static final int cell_line_two=0x7f070059;
        public static final int cell_thumbnail=0x7f070056;
        public static final int center=0x7f070007;
        public static final int childName=0x7f070029;
        public static final int contentAd=0x7f070033;
        public static final int contentFlipper=0x7f070017;
        public static final int contentItemAd=0x7f070018;
        public static final int contentItemDetailView=0x7f070019;
        public static final int customizeArticlesCheckBox=0x7f070027;
        public static final int customizeArticlesText=0x7f070026;
        public static final int date=0x7f070051;
        public static final int detailAd=0x7f07001c;
        public static final int detailFlipper=0x7f07001b;
        public static final int detailHeader=0x7f070016;
        public static final int detailLayout=0x7f07001a;
        public static final int detailTitle=0x7f070015;
        public static final int detailView=0x7f07001d;
        public static final int dividerFirst=0x7f070039;
        public static final int dividerSecond=0x7f07003b;
        public static final int dlgFirstTimeCustomize=0x7f070020;
        public static final int dlgFirstTimeNoThanks=0x7f07001f;
        public static final int editChildrenCancel=0x7f070025;
        public static final int editChildrenList=0x7f070022;
        public static final int editChildrenRemove=0x7f070024;
        /** ** ** ** ** ** ** Edit Children *** ** ** ** ** ** ** ** 
         */
        public static final int editChildrenTitle=0x7f070021;
        public static final int height_shim=0x7f070053;
        public static final int icon=0x7f07000a;
        public static final int imageAd=0x7f070031;
        public static final int italic=0x7f070005;
        public static final int launchAd=0x7f07002c;
        public static final int left=0x7f070006;
        public static final int list_item_border=0x7f070054;
        public static final int list_item_frame=0x7f070055;
        public static final int loadingProgress=0x7f07002a;
        public static final int loadingText=0x7f07002b;
        public static final int loadingZGallery=0x7f07002d;
        public static final int loading_layout=0x7f070013;
        public static final int mainHadBaby=0x7f070030;
        public static final int mainNavGallery=0x7f07002f;
        public static final int monospace=0x7f070003;
        public static final int normal=0x7f070000;
        public static final int sans=0x7f070001;
        public static final int overlay=0x7f07001e;
        /** ** ** ** ** ** ** Overlay *** ** ** ** ** ** ** ** 
         */
        public static final int overlayCenterLogo=0x7f070043;
        public static final int overlayImage=0x7f070040;
        public static final int overlayLogo=0x7f070041;
        public static final int overlayTitle=0x7f070042;
        public static final int progress=0x7f070047;
        public static final int removeChild=0x7f070028;
        public static final int removeControls=0x7f070023;
        public static final int right=0x7f070008;
        public static final int saveControls=0x7f070034;
        public static final int searchButton=0x7f07000c;
        /** ** ** ** ** ** ** Search *** ** ** ** ** ** ** ** 
         */
        public static final int searchInput=0x7f070044;
        public static final int searchProgressOverlay=0x7f070046;
        public static final int searchResultsList=0x7f070045;
        public static final int serif=0x7f070002;
        public static final int settings=0x7f070048;
        public static final int settingsAboutParenting=0x7f07004a;
        public static final int settingsAboutRenravel=0x7f07004b;
        public static final int settingsEditChildren=0x7f070049;
        public static final int settingsRecallNotifs=0x7f07004d;
        public static final int settingsSendFeedback=0x7f07004c;
        public static final int stagesList=0x7f07004e;
        public static final int text1=0x7f07000b;
        /** ** ** ** ** ** ** Main Nav Item *** ** ** ** ** ** ** ** 
         */
        public static final int thumb=0x7f07004f;
        /** Search Rows  */
        public static final int title=0x7f070011;
        public static final int twitterLoadingOverlay=0x7f07005d;
        public static final int twitterWebView=0x7f07005c;
        public static final int userAgentWebView=0x7f07002e;
        public static final int videoPlayer=0x7f07005e;
        public static final int videoProgress=0x7f070060;
        public static final int videoSpinnerLayout=0x7f07005f;
        public static final int zgallery=0x7f070032;
        public static final int zoomListDisclosure=0x7f07005b;
        public static final int zoomListItemText=0x7f070057;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_list_item=0x7f030001;
        public static final int blogs=0x7f030002;
        public static final int blogs_row=0x7f030003;
        public static final int brandblast=0x7f030004;
        public static final int contentitemdetail=0x7f030005;
        public static final int detail=0x7f030006;
        public static final int dlg_first_run=0x7f030007;
        public static final int edit_children=0x7f030008;
        public static final int edit_children_footer_add=0x7f030009;
        public static final int edit_children_footer_customize=0x7f03000a;
        public static final int edit_children_row=0x7f03000b;
        public static final int loading=0x7f03000c;
        public static final int main=0x7f03000d;
        public static final int main_nav_item=0x7f03000e;
        public static final int manage_child=0x7f03000f;
        public static final int overlay=0x7f030010;
        public static final int search=0x7f030011;
        public static final int search_row_title=0x7f030012;
        public static final int settings=0x7f030013;
        public static final int stages=0x7f030014;
        public static final int stages_row_faux=0x7f030015;
        public static final int stages_row_recent=0x7f030016;
        public static final int stages_row_ref=0x7f030017;
        public static final int stages_row_ref_featured=0x7f030018;
        public static final int standard_table_view_cell=0x7f030019;
        public static final int twitter=0x7f03001a;
        public static final int video=0x7f03001b;
    }
    public static final class menu {
        public static final int main_menu=0x7f0a0000;
    }
    public static final class raw {
        public static final int config=0x7f040000;
        public static final int parsedconfig=0x7f040001;
        public static final int ua=0x7f040002;
    }
    public static final class string {
        public static final int add_child_birthday=0x7f05002a;
        public static final int add_child_name=0x7f05002b;
        public static final int add_child_photo=0x7f05002c;
        public static final int add_child_succeess=0x7f05002d;
        public static final int add_new_child=0x7f050013;
        public static final int app_name=0x7f050001;
        public static final int app_name_short=0x7f050003;
        public static final int articles=0x7f050024;
        public static final int articles_relating_to=0x7f05001b;
        public static final int ast_required=0x7f050009;
        public static final int attach_from=0x7f05000f;
        public static final int blogs=0x7f050018;
        public static final int by_author=0x7f050022;
        public static final int cancel=0x7f05000c;
        public static final int cancelling=0x7f050035;
        public static final int close=0x7f050006;
        public static final int couldntPlayAudio=0x7f050002;
        public static final int customize=0x7f05000a;
        public static final int customize_articles=0x7f050016;
        public static final int customize_articles_multiple=0x7f050017;
        public static final int default_author=0x7f050023;
        public static final int default_child=0x7f05002e;
        public static final int edit_child_success=0x7f05002f;
        public static final int edit_children=0x7f050015;
        public static final int enter_it_now=0x7f050027;
        public static final int featured_article=0x7f05001f;
        public static final int happy_birthday=0x7f050030;
        public static final int happy_birthday_wish=0x7f050031;
        public static final int hello=0x7f050000;
        public static final int i_had_my_baby=0x7f050026;
        public static final int month=0x7f050020;
        public static final int network_unavailable=0x7f050004;
        public static final int network_unavailable_text=0x7f050005;
        public static final int no_thanks=0x7f05000e;
        public static final int ok=0x7f05000d;
        public static final int read=0x7f050025;
        public static final int read_about=0x7f05001e;
        public static final int recent_articles=0x7f050019;
        public static final int reference=0x7f05001a;
        public static final int remove=0x7f050014;
        public static final int removing=0x7f050034;
        public static final int save=0x7f05000b;
        public static final int saving=0x7f050033;
        public static final int search=0x7f050010;
        public static final int search_again=0x7f05001d;
        public static final int search_all=0x7f050011;
        public static final int search_no_results=0x7f05001c;
        public static final int searching=0x7f050012;
        public static final int settings=0x7f050008;
        public static final int temp_long_string=0x7f050036;
        public static final int too_many_photos=0x7f050028;
        public static final int unborn_child_no_photo=0x7f050029;
        public static final int updating=0x7f050007;
        public static final int week=0x7f050021;
        public static final int your_child=0x7f050032;
    }
    public static final class style {
        public static final int ParentingListView=0x7f060003;
        public static final int Theme_NoBackground=0x7f060004;
        /**  Activity Themes  */
        public static final int defaultBackground=0x7f060001;
        public static final int noTitleBar=0x7f060000;
        public static final int transparentDialog=0x7f060002;
    }
    public static final class styleable {
        public static final int[] AbsSpinner={};
        public static final int[] Gallery={0x7f010007, 0x7f010008, 0x7f010009};
        public static final int Gallery_animationDuration=0;
        public static final int Gallery_spacing=1;
        public static final int Gallery_unselectedAlpha=2;
        /**  TextView Styles  */
        public static final int[] TextViewMultilineEllipse={0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006};
        public static final int TextViewMultilineEllipse_lineSpacingMultiplier=6;
        public static final int TextViewMultilineEllipse_maxLines=3;
        public static final int TextViewMultilineEllipse_text=0;
        public static final int TextViewMultilineEllipse_textColor=2;
        public static final int TextViewMultilineEllipse_textSize=1;
        public static final int TextViewMultilineEllipse_textStyle=5;
        public static final int TextViewMultilineEllipse_typeface=4;
        public static final int[] Theme={0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e};
        public static final int Theme_galleryStyle=1;
        /**  View Styles  */
        public static final int Theme_textViewMultilineEllipseStyle=2;
        /**  if the Theme has the name of one of our attributes, then
             that is the value of the input which should be used when no
             style is specified.
         */
        public static final int Theme_vertInfiniteGalleryStyle=0;
        public static final int Theme_zGalleryStyle=3;
        public static final int[] VertInfiniteGallery={0x7f010007, 0x7f010008, 0x7f010009};
        public static final int VertInfiniteGallery_animationDuration=0;
        public static final int VertInfiniteGallery_spacing=1;
        public static final int VertInfiniteGallery_unselectedAlpha=2;
        public static final int[] ZGallery={0x7f01000a};
        public static final int ZGallery_logoPosition=0;
    }
    public static final class array {
        public static final int featured_content=0x7f080002;
        public static final int twitter_content=0x7f080001;
        public static final int video_list_content=0x7f080000;
    }
}
