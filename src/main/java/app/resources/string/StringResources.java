/*
 * Gives 432 names each a fixed int value, and holds nothing else: no methods, no instance state,
 * and no call order to respect. Every field is public static final with a literal initializer, so
 * javac treats each one as a compile-time constant and copies its number into any class that reads
 * it. Names run in character-code order, with capitalized names first, and values rise strictly
 * down the file from 2131755008 to 2131755639. That span holds 632 numbers, so 200 of them belong
 * to no field here. The gaps between values are spread unevenly through the list.
 */
package app.resources.string;

/**
 * Final, so no subclass can add to or shadow these fields, and every member is static, so code
 * reads StringResources.OK without an instance. Reading a constant variable does not trigger
 * initialization of its class, because the value is already compiled into the reader. Since no two
 * fields share a value, any set of these names can serve together as case labels in one switch
 * without a duplicate-label error. Changing a number here reaches other classes only after they
 * are recompiled, because they hold their own copy of the old value.
 */
public final class StringResources {

    /**
     * The four names that start with a capital letter sort before every lowercase name, so they
     * hold the four lowest values, 2131755008 through 2131755011. Cancel and p4p_tmgs_cancel are
     * separate fields with separate values, 2131755008 and 2131755373.
     */
    public static final int Cancel = 2131755008;
    public static final int MailFooter = 2131755009;
    public static final int NoEmail = 2131755010;
    /**
     * Java identifiers are case-sensitive, so OK at 2131755011 and ok at 2131755352 are two
     * distinct fields. Swapping one for the other in calling code still compiles, but it yields a
     * different number.
     */
    public static final int OK = 2131755011;
    /**
     * The first 43 fields, from Cancel through adjust_environment_setting, take every value from
     * 2131755008 to 2131755050 with none skipped. A new name that sorts into this stretch
     * therefore has no free number beside its neighbours. Keeping both orders would mean
     * renumbering later fields, and every class compiled against the old numbers would keep them
     * until rebuilt.
     */
    public static final int abc_action_bar_home_description = 2131755012;
    public static final int abc_action_bar_up_description = 2131755013;
    public static final int abc_action_menu_overflow_description = 2131755014;
    public static final int abc_action_mode_done = 2131755015;
    public static final int abc_activity_chooser_view_see_all = 2131755016;
    public static final int abc_activitychooserview_choose_application = 2131755017;
    public static final int abc_capital_off = 2131755018;
    public static final int abc_capital_on = 2131755019;
    public static final int abc_menu_alt_shortcut_label = 2131755020;
    public static final int abc_menu_ctrl_shortcut_label = 2131755021;
    public static final int abc_menu_delete_shortcut_label = 2131755022;
    public static final int abc_menu_enter_shortcut_label = 2131755023;
    public static final int abc_menu_function_shortcut_label = 2131755024;
    public static final int abc_menu_meta_shortcut_label = 2131755025;
    public static final int abc_menu_shift_shortcut_label = 2131755026;
    public static final int abc_menu_space_shortcut_label = 2131755027;
    public static final int abc_menu_sym_shortcut_label = 2131755028;
    public static final int abc_prepend_shortcut_label = 2131755029;
    public static final int abc_search_hint = 2131755030;
    public static final int abc_searchview_description_clear = 2131755031;
    public static final int abc_searchview_description_query = 2131755032;
    public static final int abc_searchview_description_search = 2131755033;
    public static final int abc_searchview_description_submit = 2131755034;
    public static final int abc_searchview_description_voice = 2131755035;
    public static final int abc_shareactionprovider_share_with = 2131755036;
    public static final int abc_shareactionprovider_share_with_application = 2131755037;
    public static final int abc_toolbar_collapse_description = 2131755038;
    public static final int aboProbeAboTaskProgress = 2131755039;
    public static final int abo_datenschutz_button = 2131755040;
    public static final int abo_last_issue_date = 2131755041;
    public static final int abo_open_button = 2131755042;
    public static final int abo_preview_button = 2131755043;
    public static final int abo_processing_message = 2131755044;
    public static final int abo_processing_title = 2131755045;
    public static final int abo_restore_comlpeted = 2131755046;
    public static final int abo_restore_failed = 2131755047;
    public static final int abo_restore_progress_text = 2131755048;
    public static final int abovRestoreTaskProgress = 2131755049;
    public static final int adjust_environment_setting = 2131755050;
    /**
     * Here the first gap appears. adjust_environment_setting holds 2131755050, but
     * aktualisierte_ausgabe holds 2131755053, so 2131755051 and 2131755052 belong to no field. A
     * name that sorts between these two could take either number and leave both neighbours
     * unchanged.
     */
    public static final int aktualisierte_ausgabe = 2131755053;
    public static final int all_time_spans = 2131755054;
    /**
     * all_time_spans holds 2131755054 and appInitTimeoutPopupExitOpt holds 2131755056, so
     * 2131755055 is skipped. The appInit names sort before appLoaded and app_loading because 'I'
     * (73) and 'L' (76) come before '_' (95).
     */
    public static final int appInitTimeoutPopupExitOpt = 2131755056;
    public static final int appInitTimeoutPopupMsg = 2131755057;
    public static final int appInitTimeoutPopupWaitOpt = 2131755058;
    public static final int appLoadedFromCache = 2131755059;
    public static final int appLoadingError = 2131755060;
    public static final int appLoadingErrorNoAmazonEnv = 2131755061;
    public static final int appRev = 2131755062;
    public static final int app_loading = 2131755063;
    public static final int app_name = 2131755064;
    public static final int appbar_scrolling_view_behavior = 2131755065;
    public static final int archDeleteTaskRunning = 2131755066;
    public static final int archiveDeleteConfirmMsg = 2131755067;
    /**
     * archiveDeleteConfirmMsg ends its run at 2131755067, and article_content_url jumps to
     * 2131755083, skipping 15 numbers. A field's value therefore can't be found by adding its
     * distance in lines to an earlier field's value.
     */
    public static final int article_content_url = 2131755083;
    /**
     * This run of eight fields takes 2131755090 through 2131755097 without a break. It starts six
     * numbers past article_content_url, since 2131755084 to 2131755089 hold no field.
     */
    public static final int autoDownloadNotificationChannelDescription = 2131755090;
    public static final int autoDownloadNotificationChannelName = 2131755091;
    public static final int autoDownloadNotifyDownloadFailed = 2131755092;
    public static final int autoDownloadNotifyDownloadSuccess = 2131755093;
    public static final int autoDownloadNotifyDownloading = 2131755094;
    public static final int autoDownloadNotifyInitFailedNoProperNetwork = 2131755095;
    public static final int autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly = 2131755096;
    public static final int autoDownloadNotifyInitializing = 2131755097;
    /**
     * back holds 2131755109, eleven numbers past autoDownloadNotifyInitializing at 2131755097. It
     * begins a run that ends at buyProductDeeplinkPurchaseSuccessMsgTitle, 2131755115.
     */
    public static final int back = 2131755109;
    public static final int bookmarkBtnText = 2131755110;
    public static final int bookmarks = 2131755111;
    public static final int bottom_sheet_behavior = 2131755112;
    public static final int browser_error = 2131755113;
    public static final int buyProductDeeplinkPurchaseSuccessMsgText = 2131755114;
    public static final int buyProductDeeplinkPurchaseSuccessMsgTitle = 2131755115;
    /**
     * character_counter_content_description opens at 2131755131 after 15 skipped numbers,
     * 2131755116 to 2131755130. From here to common_signin_button_text_long the 21 fields take
     * every value up to 2131755151.
     */
    public static final int character_counter_content_description = 2131755131;
    public static final int character_counter_pattern = 2131755132;
    public static final int close = 2131755133;
    public static final int common_google_play_services_enable_button = 2131755134;
    public static final int common_google_play_services_enable_text = 2131755135;
    public static final int common_google_play_services_enable_title = 2131755136;
    public static final int common_google_play_services_install_button = 2131755137;
    public static final int common_google_play_services_install_text = 2131755138;
    public static final int common_google_play_services_install_title = 2131755139;
    public static final int common_google_play_services_notification_channel_name = 2131755140;
    public static final int common_google_play_services_notification_ticker = 2131755141;
    public static final int common_google_play_services_unknown_issue = 2131755142;
    public static final int common_google_play_services_unsupported_text = 2131755143;
    public static final int common_google_play_services_update_button = 2131755144;
    public static final int common_google_play_services_update_text = 2131755145;
    public static final int common_google_play_services_update_title = 2131755146;
    public static final int common_google_play_services_updating_text = 2131755147;
    public static final int common_google_play_services_wear_update_text = 2131755148;
    public static final int common_open_on_phone = 2131755149;
    public static final int common_signin_button_text = 2131755150;
    public static final int common_signin_button_text_long = 2131755151;
    /**
     * couponDeeplinkRedeemSuccessMsgText holds 2131755153, so 2131755152 lies free between it and
     * common_signin_button_text_long. The coupon names then run without a break to 2131755159.
     */
    public static final int couponDeeplinkRedeemSuccessMsgText = 2131755153;
    public static final int couponDeeplinkRedeemSuccessMsgTitle = 2131755154;
    public static final int couponInappMsgDateFormat = 2131755155;
    public static final int couponInappMsgFirstPdfPlaceFormat = 2131755156;
    public static final int couponInappMsgFirstSingleIssueFormat = 2131755157;
    public static final int couponInappMsgPdfPlaceFormat = 2131755158;
    public static final int couponInappMsgSingleIssueFormat = 2131755159;
    /**
     * crashServerDefaultUrl sorts before crash_dialog_ok_toast because 'S' (83) precedes '_' (95).
     * Its value, 2131755167, sits seven numbers past couponInappMsgSingleIssueFormat at
     * 2131755159.
     */
    public static final int crashServerDefaultUrl = 2131755167;
    public static final int crash_dialog_ok_toast = 2131755168;
    public static final int crash_dialog_text = 2131755169;
    public static final int crash_dialog_title = 2131755170;
    /**
     * delete opens at 2131755175, and 17 fields then run without a gap to
     * failedConnectingWithStore at 2131755191. deleteComfirmText and deleteProgressText sort after
     * delete because a name that extends another name sorts after it.
     */
    public static final int delete = 2131755175;
    public static final int deleteComfirmText = 2131755176;
    public static final int deleteProgressText = 2131755177;
    public static final int document_download_info = 2131755178;
    public static final int document_download_wifi_only = 2131755179;
    public static final int dossiers_channel_name = 2131755180;
    public static final int dossiers_channel_url = 2131755181;
    public static final int download = 2131755182;
    public static final int edit = 2131755183;
    public static final int eol_message = 2131755184;
    public static final int eol_messageShort = 2131755185;
    public static final int errorConnectionFailed = 2131755186;
    public static final int errorLoadingAppNoNetwork = 2131755187;
    public static final int exit = 2131755188;
    public static final int fab_transformation_scrim_behavior = 2131755189;
    public static final int fab_transformation_sheet_behavior = 2131755190;
    public static final int failedConnectingWithStore = 2131755191;
    /**
     * fcm_fallback_notification_channel_label is 2131755198, after six free numbers. The
     * feedbackMail names sort before feedback_choose_app because 'M' (77) comes before '_' (95).
     */
    public static final int fcm_fallback_notification_channel_label = 2131755198;
    public static final int feedbackMailAppIdTemplate = 2131755199;
    public static final int feedbackMailBodyTemplate = 2131755200;
    public static final int feedbackMailSubject = 2131755201;
    public static final int feedback_choose_app = 2131755202;
    public static final int feedback_content_1 = 2131755203;
    public static final int feedback_content_2 = 2131755204;
    public static final int feedback_gutshein = 2131755209;
    public static final int feedback_itunes_abo = 2131755210;
    public static final int feedback_printabo = 2131755211;
    public static final int feedback_probe_abo = 2131755212;
    public static final int feedback_subject = 2131755213;
    /**
     * fullAppVersionFormat at 2131755218 follows feedback_subject at 2131755213. The galleries and
     * gallery names then run to 2131755222, and generate_pin_processing resumes at 2131755224.
     */
    public static final int fullAppVersionFormat = 2131755218;
    public static final int galleries_channel_name = 2131755219;
    public static final int galleries_channel_url = 2131755220;
    public static final int gallery_content_url = 2131755221;
    public static final int gallery_title = 2131755222;
    public static final int generate_pin_processing = 2131755224;
    public static final int generate_pin_processing_message = 2131755225;
    /**
     * gutschein_code opens a run of 28 fields at 2131755230 that lasts through issueDateFormat at
     * 2131755257. hello_message, hello_messageShort and hello_message_settings_button sort in that
     * order because 'S' (83) precedes '_' (95).
     */
    public static final int gutschein_code = 2131755230;
    public static final int gutschein_code_completed = 2131755231;
    public static final int gutschein_code_failed = 2131755232;
    public static final int gutschein_code_failed_not_valid_yet = 2131755233;
    public static final int gutschein_code_failed_too_short = 2131755234;
    public static final int gutschein_code_info = 2131755235;
    public static final int hello_message = 2131755236;
    public static final int hello_messageShort = 2131755237;
    public static final int hello_message_settings_button = 2131755238;
    public static final int hide_bottom_view_on_scroll_behavior = 2131755239;
    public static final int home = 2131755240;
    public static final int htmlPreviewModeBuyOpt = 2131755241;
    public static final int htmlPreviewModeNoThanksOpt = 2131755242;
    public static final int htmlPreviewModePopupMsg = 2131755243;
    public static final int htmlPreviewModePopupTitle = 2131755244;
    public static final int html_reader_page_loading = 2131755245;
    public static final int inAppMsgCancelTxt = 2131755246;
    public static final int inAppMsgEolTxt = 2131755247;
    public static final int inAppMsgHelloTxt = 2131755248;
    public static final int inAppMsgUpdateTxt = 2131755249;
    public static final int inapp_message_settings_button = 2131755250;
    public static final int index = 2131755251;
    public static final int info_datenschutz_button = 2131755252;
    public static final int info_faq_button = 2131755253;
    public static final int info_feedback_button = 2131755254;
    public static final int info_impressum_button = 2131755255;
    public static final int interactiveObjectActivationHint = 2131755256;
    public static final int issueDateFormat = 2131755257;
    /**
     * libraryIssueDateFormat is 2131755272, fourteen numbers past issueDateFormat. Only five
     * fields, up to loading at 2131755276, follow before the next break.
     */
    public static final int libraryIssueDateFormat = 2131755272;
    public static final int libraryIssueTextFormat = 2131755273;
    public static final int licensesDialogHeaderText = 2131755274;
    public static final int licensesOptText = 2131755275;
    public static final int loading = 2131755276;
    public static final int lowMemoryWarning = 2131755290;
    /**
     * more_news_on_website at 2131755317 comes after the widest gap in the file. lowMemoryWarning
     * holds 2131755290, so the 26 numbers 2131755291 through 2131755316 belong to no field.
     */
    public static final int more_news_on_website = 2131755317;
    public static final int more_news_website_url = 2131755318;
    public static final int mtrl_chip_close_icon_content_description = 2131755319;
    public static final int networkError = 2131755324;
    public static final int networkErrorTryAgain = 2131755325;
    public static final int news_title_category = 2131755326;
    public static final int news_title_empty = 2131755327;
    /**
     * no holds 2131755329, one past the skipped 2131755328 that follows news_title_empty.
     * noEmailAppFound sorts before no_active_abo_info because 'E' (69) precedes '_' (95), and it
     * is a different field from NoEmail at 2131755010.
     */
    public static final int no = 2131755329;
    public static final int noEmailAppFound = 2131755330;
    public static final int no_active_abo_info = 2131755331;
    public static final int no_images_gallery = 2131755333;
    public static final int no_internet_connection = 2131755334;
    public static final int no_items_gallery = 2131755335;
    public static final int no_items_news = 2131755336;
    /**
     * The five notificationPolicyDialog names follow the no_ names because '_' (95) sorts before
     * 't' (116). The run 2131755333 to 2131755341 ends here before ok jumps ten numbers to
     * 2131755352.
     */
    public static final int notificationPolicyDialogBtnNegative = 2131755337;
    public static final int notificationPolicyDialogBtnPositive = 2131755338;
    public static final int notificationPolicyDialogBtnRemind = 2131755339;
    public static final int notificationPolicyDialogMessage = 2131755340;
    public static final int notificationPolicyDialogTitle = 2131755341;
    public static final int ok = 2131755352;
    /**
     * open starts the longest unbroken run, 101 fields taking every value from 2131755361 through
     * pdf_firstPage at 2131755461. A name that sorts anywhere inside this stretch has no unused
     * number between its neighbours.
     */
    public static final int open = 2131755361;
    public static final int options = 2131755362;
    /**
     * p4pLibRev sorts before every p4p_tmgs name because 'L' (76) precedes '_' (95). The
     * p4pstorage names come after them because 's' (115) follows '_'.
     */
    public static final int p4pLibRev = 2131755363;
    public static final int p4p_tmgs_add_first_tm_text1 = 2131755364;
    public static final int p4p_tmgs_add_first_tm_text2 = 2131755365;
    public static final int p4p_tmgs_adding_tm_info1 = 2131755366;
    public static final int p4p_tmgs_adding_tm_info2 = 2131755367;
    public static final int p4p_tmgs_all_issues = 2131755368;
    public static final int p4p_tmgs_bm_delete_confirm_msg = 2131755369;
    public static final int p4p_tmgs_bm_pagenumber_prefix = 2131755370;
    public static final int p4p_tmgs_bought_issues = 2131755371;
    public static final int p4p_tmgs_buy_issue_mark = 2131755372;
    public static final int p4p_tmgs_cancel = 2131755373;
    /**
     * The date option names sort digits first, then lowercase, so 1month, 1week and 1year take
     * 2131755374 to 2131755376 before all, today and the x forms. yesterday ends the group at
     * 2131755383.
     */
    public static final int p4p_tmgs_date_opt_1month = 2131755374;
    public static final int p4p_tmgs_date_opt_1week = 2131755375;
    public static final int p4p_tmgs_date_opt_1year = 2131755376;
    public static final int p4p_tmgs_date_opt_all = 2131755377;
    public static final int p4p_tmgs_date_opt_today = 2131755378;
    public static final int p4p_tmgs_date_opt_xdays = 2131755379;
    public static final int p4p_tmgs_date_opt_xmonths = 2131755380;
    public static final int p4p_tmgs_date_opt_xweeks = 2131755381;
    public static final int p4p_tmgs_date_opt_xyears = 2131755382;
    public static final int p4p_tmgs_date_opt_yesterday = 2131755383;
    public static final int p4p_tmgs_displaying_other_bookmarks_results1 = 2131755384;
    public static final int p4p_tmgs_displaying_other_bookmarks_results2 = 2131755385;
    public static final int p4p_tmgs_displaying_other_results1 = 2131755386;
    public static final int p4p_tmgs_displaying_other_results2 = 2131755387;
    public static final int p4p_tmgs_downloaded_issues = 2131755388;
    public static final int p4p_tmgs_filter_btn_date = 2131755389;
    public static final int p4p_tmgs_filter_btn_delete = 2131755390;
    public static final int p4p_tmgs_filter_btn_issue = 2131755391;
    public static final int p4p_tmgs_filter_btn_options = 2131755392;
    public static final int p4p_tmgs_headers_only_switch_text = 2131755393;
    public static final int p4p_tmgs_issues_type_all_issues = 2131755394;
    public static final int p4p_tmgs_issues_type_html_issues = 2131755395;
    public static final int p4p_tmgs_issues_type_pdf_issues = 2131755396;
    public static final int p4p_tmgs_item_date_format = 2131755397;
    public static final int p4p_tmgs_no_results_tip = 2131755398;
    public static final int p4p_tmgs_no_tm_results1 = 2131755399;
    public static final int p4p_tmgs_no_tm_results2 = 2131755400;
    public static final int p4p_tmgs_search_back = 2131755401;
    public static final int p4p_tmgs_search_hint = 2131755402;
    public static final int p4p_tmgs_search_info = 2131755403;
    public static final int p4p_tmgs_search_info_desc1 = 2131755404;
    public static final int p4p_tmgs_search_info_desc2 = 2131755405;
    public static final int p4p_tmgs_search_info_title = 2131755406;
    public static final int p4p_tmgs_select_all_issues = 2131755407;
    public static final int p4p_tmgs_separator_date_format = 2131755408;
    public static final int p4p_tmgs_set_topic_switch_text = 2131755409;
    public static final int p4p_tmgs_topicmonitor_search_hint = 2131755410;
    public static final int p4p_tmgs_unselect_all_issues = 2131755411;
    public static final int p4pstorageCanceledDialogTitle = 2131755412;
    public static final int p4pstorageChooseMigrationMode = 2131755413;
    public static final int p4pstorageChooseMigrationModeDescription = 2131755414;
    public static final int p4pstorageChooseOptionScreenApply = 2131755415;
    public static final int p4pstorageChooseOptionScreenCancel = 2131755416;
    public static final int p4pstorageChooseOptionScreenDescription = 2131755417;
    public static final int p4pstorageChooseOptionScreenTitle = 2131755418;
    public static final int p4pstorageExternalSdcardName = 2131755419;
    public static final int p4pstorageInternalSdcardName = 2131755420;
    public static final int p4pstorageMainStorageUnmountedCannotUseTheApp = 2131755421;
    /**
     * Capital letters sort before lowercase ones inside a name too.
     * p4pstorageMigrationCANCELED_CLEAN and _DIRTY, at 2131755422 and 2131755423, precede
     * p4pstorageMigrationCancelOpt at 2131755424, since 'A' (65) comes before 'a' (97).
     */
    public static final int p4pstorageMigrationCANCELED_CLEAN = 2131755422;
    public static final int p4pstorageMigrationCANCELED_DIRTY = 2131755423;
    public static final int p4pstorageMigrationCancelOpt = 2131755424;
    public static final int p4pstorageMigrationDELETE_OK = 2131755425;
    public static final int p4pstorageMigrationDeleteDataOpt = 2131755426;
    public static final int p4pstorageMigrationFailedDialogTitle = 2131755427;
    public static final int p4pstorageMigrationLEAVE_OK = 2131755428;
    public static final int p4pstorageMigrationLeaveDataOpt = 2131755429;
    public static final int p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET = 2131755430;
    public static final int p4pstorageMigrationMOVE_OK = 2131755431;
    public static final int p4pstorageMigrationMoveDataOpt = 2131755432;
    public static final int p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED = 2131755433;
    public static final int p4pstorageMigrationProgressFile = 2131755434;
    public static final int p4pstorageMigrationScreenTitle = 2131755435;
    public static final int p4pstorageMigrationStepCopyingFiles = 2131755436;
    public static final int p4pstorageMigrationStepDelete = 2131755437;
    public static final int p4pstorageMigrationStepPrepare = 2131755438;
    public static final int p4pstoragePrimaryStorageUnmountedCannotUseTheApp = 2131755439;
    public static final int p4pstorageSuccessDialogTitle = 2131755440;
    public static final int p4pstorageUnmountedChangeStorage = 2131755441;
    public static final int p4pstorageUnmountedCloseTheApp = 2131755442;
    /**
     * password_toggle_content_description and the path_password names sit in the middle of the
     * unbroken run, at 2131755443 through 2131755447. Renumbering them would shift every later
     * value in that run.
     */
    public static final int password_toggle_content_description = 2131755443;
    public static final int path_password_eye = 2131755444;
    public static final int path_password_eye_mask_strike_through = 2131755445;
    public static final int path_password_eye_mask_visible = 2131755446;
    public static final int path_password_strike_through = 2131755447;
    public static final int pdfLandscape50zoom = 2131755448;
    public static final int pdfLoading = 2131755449;
    public static final int pdfPortrait50zoom = 2131755450;
    public static final int pdfPreviewModeBuyOpt = 2131755451;
    public static final int pdfPreviewModeNoThanksOpt = 2131755452;
    public static final int pdfPreviewModePopupMsg = 2131755453;
    public static final int pdfPreviewModePopupTitle = 2131755454;
    public static final int pdf_bookmark_added = 2131755455;
    public static final int pdf_bookmark_adding = 2131755456;
    public static final int pdf_cutFinalClose = 2131755457;
    public static final int pdf_cutFinalCopyShareOpt = 2131755458;
    public static final int pdf_cutFinalToBookmarks = 2131755459;
    public static final int pdf_doublePageFormat = 2131755460;
    public static final int pdf_firstPage = 2131755461;
    /**
     * The long run ends at pdf_firstPage. pdf_generating_page_to_share takes 2131755463, leaving
     * 2131755462 free, and the pdf_ names from here on skip single numbers at 2131755466,
     * 2131755476 and 2131755481.
     */
    public static final int pdf_generating_page_to_share = 2131755463;
    public static final int pdf_html5_browser_error = 2131755464;
    public static final int pdf_html5_unknown_browser_error = 2131755465;
    public static final int pdf_lastPage = 2131755467;
    public static final int pdf_pick_video_player = 2131755468;
    public static final int pdf_share_choose_app = 2131755469;
    public static final int pdf_share_document_cut_name = 2131755470;
    public static final int pdf_share_document_name = 2131755471;
    /**
     * pdf_share_page_by_email is 2131755474, so both 2131755472 and 2131755473 lie free after
     * pdf_share_document_name at 2131755471.
     */
    public static final int pdf_share_page_by_email = 2131755474;
    public static final int pdf_share_page_email_subject = 2131755475;
    public static final int pdf_singlePageFormat = 2131755477;
    public static final int pdf_text_search_item_scanning = 2131755480;
    public static final int pdf_text_search_scanning_completed = 2131755482;
    /**
     * pin_page_format sorts before the pinboard names because '_' (95) precedes 'b' (98). Its
     * value, 2131755483, starts a run of seven that ends at pinboardSetTask, 2131755489.
     */
    public static final int pin_page_format = 2131755483;
    public static final int pinboardAddedMsg = 2131755484;
    public static final int pinboardDeleteConfirmMsg = 2131755485;
    public static final int pinboardDeleteTaskRunning = 2131755486;
    public static final int pinboardIssueDateFormat = 2131755487;
    public static final int pinboardIssueTextFormat = 2131755488;
    public static final int pinboardSetTask = 2131755489;
    /**
     * printGeneratingPage is 2131755491 and sorts before printabo_CH because 'G' (71) precedes 'a'
     * (97). printabo_CH, printabo_DE and printabo_PLZ come before printabo_completed because
     * capitals sort first.
     */
    public static final int printGeneratingPage = 2131755491;
    public static final int printabo_CH = 2131755492;
    public static final int printabo_DE = 2131755493;
    public static final int printabo_PLZ = 2131755494;
    public static final int printabo_completed = 2131755495;
    public static final int printabo_failed = 2131755496;
    public static final int printabo_failed_too_short = 2131755497;
    public static final int printabo_info = 2131755498;
    public static final int probeabo_failed = 2131755499;
    /**
     * product_abo_month holds 2131755502, past the free pair 2131755500 and 2131755501. The
     * product names run to product_singlepurchase at 2131755508.
     */
    public static final int product_abo_month = 2131755502;
    public static final int product_abo_xdays = 2131755503;
    public static final int product_abo_xmonths = 2131755504;
    public static final int product_abo_year = 2131755505;
    public static final int product_probeabo_day = 2131755506;
    public static final int product_probeabo_days = 2131755507;
    public static final int product_singlepurchase = 2131755508;
    /**
     * The push names are spaced unevenly: 2131755510, 2131755511, 2131755516 and 2131755519. This
     * leaves free numbers at 2131755509, 2131755512 to 2131755515, and 2131755517 to 2131755518.
     */
    public static final int push_default_msg_new_issue_available = 2131755510;
    public static final int push_info = 2131755511;
    public static final int push_setting_info = 2131755516;
    public static final int push_title = 2131755519;
    public static final int ratePopupLater = 2131755520;
    public static final int ratePopupMsg = 2131755521;
    public static final int ratePopupNever = 2131755522;
    public static final int ratePopupRate = 2131755523;
    public static final int ratePopupTitle = 2131755524;
    /**
     * ratingDialog1No begins a run of twelve at 2131755526, and ratingDialogRemindBtnLabel closes
     * it at 2131755537. The digit names sort before NoBtnLabel because digits precede capitals.
     */
    public static final int ratingDialog1No = 2131755526;
    public static final int ratingDialog1Title = 2131755527;
    public static final int ratingDialog1Yes = 2131755528;
    public static final int ratingDialog2Msg = 2131755529;
    public static final int ratingDialog2Title = 2131755530;
    public static final int ratingDialog3Msg = 2131755531;
    public static final int ratingDialog3No = 2131755532;
    public static final int ratingDialog3Title = 2131755533;
    public static final int ratingDialog3Yes = 2131755534;
    public static final int ratingDialogNoBtnLabel = 2131755535;
    public static final int ratingDialogRateBtnLabel = 2131755536;
    public static final int ratingDialogRemindBtnLabel = 2131755537;
    /**
     * saveAppIdMailBody is 2131755548, after ten free numbers, 2131755538 to 2131755547.
     */
    public static final int saveAppIdMailBody = 2131755548;
    public static final int saveAppIdMailSubject = 2131755549;
    public static final int saveAppIdPopupMsg = 2131755550;
    public static final int saveAppIdPopupSaveBtn = 2131755551;
    public static final int saveAppIdPopupTitle = 2131755552;
    public static final int search_menu_title = 2131755553;
    public static final int send_button = 2131755555;
    /**
     * The settAppId names sort before settings_ because 'A' (65) precedes 'i' (105). From here, 49
     * fields take every value from 2131755556 to show_inapp_msgs at 2131755604.
     */
    public static final int settAppIdAllDevicesUnregister = 2131755556;
    public static final int settAppIdDeviceRegister = 2131755557;
    public static final int settAppIdDeviceRegisterFailed = 2131755558;
    public static final int settAppIdDeviceRegisterSuccess = 2131755559;
    public static final int settAppIdDeviceUnregister = 2131755560;
    public static final int settAppIdEditHint = 2131755561;
    public static final int settAppIdEnterId = 2131755562;
    public static final int settAppIdEnterIdInvalid = 2131755563;
    public static final int settAppIdEnterIdTooShort = 2131755564;
    public static final int settAppIdForgotIdBtn = 2131755565;
    public static final int settAppIdOldIdVerifyBtn = 2131755566;
    public static final int settAppIdOpt = 2131755567;
    public static final int settAppIdSendByMail = 2131755568;
    public static final int settAppIdSendByMailBody = 2131755569;
    public static final int settAppIdSendByMailSubject = 2131755570;
    public static final int settAppIdSureUnregisterAllDevices = 2131755571;
    public static final int settAppIdSureUnregisterDevice = 2131755572;
    public static final int settAppIdUnregisterAllDevicesFailed = 2131755573;
    public static final int settAppIdUnregisterAllDevicesSuccess = 2131755574;
    public static final int settAppIdUnregisterDeviceFailed = 2131755575;
    public static final int settAppIdUnregisterDeviceSuccess = 2131755576;
    public static final int settings_allabos_abo_code = 2131755577;
    public static final int settings_allabos_button = 2131755578;
    public static final int settings_allabos_gutschein_code = 2131755579;
    public static final int settings_allabos_itunes_abo = 2131755580;
    public static final int settings_allabos_probe_abo = 2131755581;
    public static final int settings_allabos_single_purchase = 2131755582;
    public static final int settings_allabos_vaild_to = 2131755583;
    public static final int settings_allabos_vaild_when = 2131755584;
    public static final int settings_download_button = 2131755585;
    public static final int settings_gutschein_button = 2131755586;
    public static final int settings_printabo_button = 2131755587;
    public static final int settings_push_button = 2131755588;
    public static final int settings_restore_button = 2131755589;
    public static final int shareDialogTitle = 2131755590;
    public static final int sharePrintName = 2131755591;
    public static final int shareSimpleHtmlFormat = 2131755592;
    public static final int share_mail_choose_app = 2131755593;
    public static final int share_mail_content = 2131755594;
    public static final int share_mail_error = 2131755595;
    public static final int share_mail_error_message = 2131755596;
    public static final int share_mail_processing = 2131755597;
    public static final int share_mail_processing_message = 2131755598;
    public static final int share_mail_subject = 2131755599;
    /**
     * shared_gallery_subject sorts after every share_ name because '_' (95) precedes 'd' (100).
     * Its value, 2131755600, stays inside the run that began at settAppIdAllDevicesUnregister.
     */
    public static final int shared_gallery_subject = 2131755600;
    public static final int shared_gallery_text = 2131755601;
    public static final int shared_news_title = 2131755602;
    public static final int show_hello_msgs = 2131755603;
    public static final int show_inapp_msgs = 2131755604;
    public static final int status_bar_notification_info_overflow = 2131755606;
    public static final int tabbar_home_button = 2131755607;
    public static final int tabbar_info_button = 2131755608;
    public static final int tabbar_library_button = 2131755609;
    public static final int tabbar_pinboard_button = 2131755610;
    public static final int tabbar_settings_button = 2131755611;
    /**
     * test_feedback_msg holds 2131755615, so 2131755612 to 2131755614 lie free after
     * tabbar_settings_button at 2131755611.
     */
    public static final int test_feedback_msg = 2131755615;
    public static final int test_feedback_subject = 2131755616;
    public static final int texts_language = 2131755617;
    public static final int time_range = 2131755618;
    public static final int title_activity_start = 2131755619;
    public static final int title_activity_start_simple = 2131755620;
    /**
     * The three uiLibRefreshableListHeader names take 2131755625 to 2131755627, four numbers past
     * title_activity_start_simple at 2131755620. They sort by the letter after Header: L, R, then
     * T.
     */
    public static final int uiLibRefreshableListHeaderLoadingTxt = 2131755625;
    public static final int uiLibRefreshableListHeaderReleaseTxt = 2131755626;
    public static final int uiLibRefreshableListHeaderTxt = 2131755627;
    public static final int unbookmarkBtnText = 2131755628;
    public static final int unknown_browser_error = 2131755629;
    public static final int updateIssuePopupMessage = 2131755630;
    /**
     * update_message at 2131755634 sorts after updateIssuePopupMessage at 2131755630 because 'I'
     * (73) precedes '_' (95). update_messageShort then takes the next value, 2131755635.
     */
    public static final int update_message = 2131755634;
    public static final int update_messageShort = 2131755635;
    public static final int wemf_url = 2131755637;
    public static final int wiederholen = 2131755638;
    /**
     * yes holds the largest value, 2131755639. That leaves 15728008 numbers below
     * Integer.MAX_VALUE (2147483647), so counting upward from it cannot overflow an int. A name
     * added after it keeps both orders only if it sorts after "yes".
     */
    public static final int yes = 2131755639;
}
