package uk.co.zalnovik.onlinepromo;

public final class R {
  public static final class anim {
    public static final int dialog_anim_in = 0x7f01000a;
    public static final int dialog_anim_out = 0x7f01000b;
    public static final int interp_in = 0x7f01000c;
    public static final int interp_out = 0x7f01000d;
  }
  public static final class attr {
    public static final int adSize = 0x7f020022;
    public static final int adSizes = 0x7f020023;
    public static final int adUnitId = 0x7f020024;
    public static final int buttonSize = 0x7f020046;
    public static final int circleCrop = 0x7f020053;
    public static final int colorScheme = 0x7f020062;
    public static final int imageAspectRatio = 0x7f02009e;
    public static final int imageAspectRatioAdjust = 0x7f02009f;
    public static final int scopeUris = 0x7f0200d1;
  }
  public static final class color {
    public static final int common_google_signin_btn_text_dark = 0x7f04003c;
    public static final int common_google_signin_btn_text_dark_default = 0x7f04003d;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f04003e;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f04003f;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f040040;
    public static final int common_google_signin_btn_text_light = 0x7f040041;
    public static final int common_google_signin_btn_text_light_default = 0x7f040042;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f040043;
    public static final int common_google_signin_btn_text_light_focused = 0x7f040044;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f040045;
    public static final int common_google_signin_btn_tint = 0x7f040046;
  }
  public static final class drawable {
    public static final int allgames = 0x7f060055;
    public static final int allgames2 = 0x7f060056;
    public static final int allgames3 = 0x7f060057;
    public static final int backgammon = 0x7f060064;
    public static final int checkers = 0x7f060198;
    public static final int chess = 0x7f06019b;
    public static final int common_full_open_on_phone = 0x7f0601ac;
    public static final int common_google_signin_btn_icon_dark = 0x7f0601ad;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f0601ae;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f0601af;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0601b0;
    public static final int common_google_signin_btn_icon_disabled = 0x7f0601b1;
    public static final int common_google_signin_btn_icon_light = 0x7f0601b2;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f0601b3;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f0601b4;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0601b5;
    public static final int common_google_signin_btn_text_dark = 0x7f0601b6;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f0601b7;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f0601b8;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0601b9;
    public static final int common_google_signin_btn_text_disabled = 0x7f0601ba;
    public static final int common_google_signin_btn_text_light = 0x7f0601bb;
    public static final int common_google_signin_btn_text_light_focused = 0x7f0601bc;
    public static final int common_google_signin_btn_text_light_normal = 0x7f0601bd;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f0601be;
    public static final int euchre = 0x7f0601f1;
    public static final int fourinaline = 0x7f0601f4;
    public static final int ginrummy = 0x7f0601f6;
    public static final int go = 0x7f0601f8;
    public static final int gomoku = 0x7f0601fa;
    public static final int googleg_disabled_color_18 = 0x7f0601fc;
    public static final int googleg_standard_color_18 = 0x7f0601fd;
    public static final int hearts = 0x7f0601fe;
    public static final int ic_action_search = 0x7f06020a;
    public static final int ic_launcher = 0x7f06020b;
    public static final int ic_plusone_medium_off_client = 0x7f060230;
    public static final int ic_plusone_small_off_client = 0x7f060231;
    public static final int ic_plusone_standard_off_client = 0x7f060232;
    public static final int ic_plusone_tall_off_client = 0x7f060233;
    public static final int moveit = 0x7f060256;
    public static final int popup = 0x7f060279;
    public static final int popup_button = 0x7f06027a;
    public static final int popup_x = 0x7f06027b;
    public static final int reversi = 0x7f06027e;
    public static final int solitaire = 0x7f060282;
    public static final int spades = 0x7f060284;
    public static final int stickyblocks = 0x7f0602d7;
    public static final int sudoku = 0x7f0602d9;
    public static final int tictactoe = 0x7f0602ef;
  }
  public static final class id {
    public static final int RootView = 0x7f0700cf;
    public static final int Text = 0x7f07010e;
    public static final int YesButton = 0x7f07014e;
    public static final int adjust_height = 0x7f070165;
    public static final int adjust_width = 0x7f070166;
    public static final int auto = 0x7f07016a;
    public static final int button = 0x7f070171;
    public static final int center = 0x7f070176;
    public static final int close = 0x7f07017a;
    public static final int dark = 0x7f070185;
    public static final int icon = 0x7f070197;
    public static final int icon_only = 0x7f070199;
    public static final int image = 0x7f07019b;
    public static final int light = 0x7f0701a1;
    public static final int none = 0x7f0701c6;
    public static final int normal = 0x7f0701c7;
    public static final int radio = 0x7f0701d1;
    public static final int standard = 0x7f0701ef;
    public static final int text = 0x7f0701f5;
    public static final int text2 = 0x7f0701f6;
    public static final int wide = 0x7f070204;
    public static final int wrap_content = 0x7f070206;
  }
  public static final class integer {
    public static final int google_play_services_version = 0x7f080006;
  }
  public static final class layout {
    public static final int dialog = 0x7f09001f;
    public static final int dialog_button = 0x7f090023;
    public static final int dialog_icon = 0x7f09002b;
    public static final int dialog_iconbutton = 0x7f09002c;
    public static final int dialog_image = 0x7f09002d;
  }
  public static final class string {
    public static final int accept = 0x7f0c001f;
    public static final int app_name_promo = 0x7f0c0079;
    public static final int common_google_play_services_enable_button = 0x7f0c00b3;
    public static final int common_google_play_services_enable_text = 0x7f0c00b4;
    public static final int common_google_play_services_enable_title = 0x7f0c00b5;
    public static final int common_google_play_services_install_button = 0x7f0c00b6;
    public static final int common_google_play_services_install_text = 0x7f0c00b7;
    public static final int common_google_play_services_install_title = 0x7f0c00b8;
    public static final int common_google_play_services_notification_ticker = 0x7f0c00b9;
    public static final int common_google_play_services_unknown_issue = 0x7f0c00ba;
    public static final int common_google_play_services_unsupported_text = 0x7f0c00bb;
    public static final int common_google_play_services_update_button = 0x7f0c00bc;
    public static final int common_google_play_services_update_text = 0x7f0c00bd;
    public static final int common_google_play_services_update_title = 0x7f0c00be;
    public static final int common_google_play_services_updating_text = 0x7f0c00bf;
    public static final int common_google_play_services_wear_update_text = 0x7f0c00c0;
    public static final int common_open_on_phone = 0x7f0c00c1;
    public static final int common_signin_button_text = 0x7f0c00c2;
    public static final int common_signin_button_text_long = 0x7f0c00c3;
    public static final int create_calendar_message = 0x7f0c00d6;
    public static final int create_calendar_title = 0x7f0c00d7;
    public static final int debug_menu_ad_information = 0x7f0c00da;
    public static final int debug_menu_creative_preview = 0x7f0c00db;
    public static final int debug_menu_title = 0x7f0c00dc;
    public static final int debug_menu_troubleshooting = 0x7f0c00dd;
    public static final int decline = 0x7f0c00de;
    public static final int no = 0x7f0c0180;
    public static final int store_picture_message = 0x7f0c01e3;
    public static final int store_picture_title = 0x7f0c01e4;
    public static final int yes = 0x7f0c0213;
  }
  public static final class style {
    public static final int AppTheme = 0x7f0d0006;
    public static final int ButtonStyle = 0x7f0d00a6;
    public static final int MyAnimation_Window = 0x7f0d00ab;
    public static final int OnlinePromo_Dialog = 0x7f0d00ac;
    public static final int Theme_IAPTheme = 0x7f0d012a;
  }
  public static final class styleable {
    /** Attributes that can be used with a AdsAttrs.
       <p>Includes the following attributes:</p>
       <table>
       <colgroup align="left" />
       <colgroup align="left" />
       <tr><th>Attribute</th><th>Description</th></tr>
       <tr><td><code>{@link #AdsAttrs_adSize uk.co.zalnovik.onlinepromo:adSize}</code></td><td></td></tr>
       <tr><td><code>{@link #AdsAttrs_adSizes uk.co.zalnovik.onlinepromo:adSizes}</code></td><td></td></tr>
       <tr><td><code>{@link #AdsAttrs_adUnitId uk.co.zalnovik.onlinepromo:adUnitId}</code></td><td></td></tr>
       </table>
       @see #AdsAttrs_adSize
       @see #AdsAttrs_adSizes
       @see #AdsAttrs_adUnitId
     */
    public static final int[] AdsAttrs = {
      0x7f020022, 0x7f020023, 0x7f020024
    };
    /**
      <p>This symbol is the offset where the {@link uk.co.zalnovik.onlinepromo.R.attr#adSize}
      attribute's value can be found in the {@link #AdsAttrs} array.


      @attr name uk.co.zalnovik.onlinepromo:adSize
    */
    public static final int AdsAttrs_adSize = 0;
    /**
      <p>This symbol is the offset where the {@link uk.co.zalnovik.onlinepromo.R.attr#adSizes}
      attribute's value can be found in the {@link #AdsAttrs} array.


      @attr name uk.co.zalnovik.onlinepromo:adSizes
    */
    public static final int AdsAttrs_adSizes = 1;
    /**
      <p>This symbol is the offset where the {@link uk.co.zalnovik.onlinepromo.R.attr#adUnitId}
      attribute's value can be found in the {@link #AdsAttrs} array.


      @attr name uk.co.zalnovik.onlinepromo:adUnitId
    */
    public static final int AdsAttrs_adUnitId = 2;
    /** Attributes that can be used with a LoadingImageView.
       <p>Includes the following attributes:</p>
       <table>
       <colgroup align="left" />
       <colgroup align="left" />
       <tr><th>Attribute</th><th>Description</th></tr>
       <tr><td><code>{@link #LoadingImageView_circleCrop uk.co.zalnovik.onlinepromo:circleCrop}</code></td><td></td></tr>
       <tr><td><code>{@link #LoadingImageView_imageAspectRatio uk.co.zalnovik.onlinepromo:imageAspectRatio}</code></td><td></td></tr>
       <tr><td><code>{@link #LoadingImageView_imageAspectRatioAdjust uk.co.zalnovik.onlinepromo:imageAspectRatioAdjust}</code></td><td></td></tr>
       </table>
       @see #LoadingImageView_circleCrop
       @see #LoadingImageView_imageAspectRatio
       @see #LoadingImageView_imageAspectRatioAdjust
     */
    public static final int[] LoadingImageView = {
      0x7f020053, 0x7f02009e, 0x7f02009f
    };
    /**
      <p>This symbol is the offset where the {@link uk.co.zalnovik.onlinepromo.R.attr#circleCrop}
      attribute's value can be found in the {@link #LoadingImageView} array.


      @attr name uk.co.zalnovik.onlinepromo:circleCrop
    */
    public static final int LoadingImageView_circleCrop = 0;
    /**
      <p>This symbol is the offset where the {@link uk.co.zalnovik.onlinepromo.R.attr#imageAspectRatio}
      attribute's value can be found in the {@link #LoadingImageView} array.


      @attr name uk.co.zalnovik.onlinepromo:imageAspectRatio
    */
    public static final int LoadingImageView_imageAspectRatio = 1;
    /**
      <p>This symbol is the offset where the {@link uk.co.zalnovik.onlinepromo.R.attr#imageAspectRatioAdjust}
      attribute's value can be found in the {@link #LoadingImageView} array.


      @attr name uk.co.zalnovik.onlinepromo:imageAspectRatioAdjust
    */
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    /** Attributes that can be used with a SignInButton.
       <p>Includes the following attributes:</p>
       <table>
       <colgroup align="left" />
       <colgroup align="left" />
       <tr><th>Attribute</th><th>Description</th></tr>
       <tr><td><code>{@link #SignInButton_buttonSize uk.co.zalnovik.onlinepromo:buttonSize}</code></td><td></td></tr>
       <tr><td><code>{@link #SignInButton_colorScheme uk.co.zalnovik.onlinepromo:colorScheme}</code></td><td></td></tr>
       <tr><td><code>{@link #SignInButton_scopeUris uk.co.zalnovik.onlinepromo:scopeUris}</code></td><td></td></tr>
       </table>
       @see #SignInButton_buttonSize
       @see #SignInButton_colorScheme
       @see #SignInButton_scopeUris
     */
    public static final int[] SignInButton = {
      0x7f020046, 0x7f020062, 0x7f0200d1
    };
    /**
      <p>This symbol is the offset where the {@link uk.co.zalnovik.onlinepromo.R.attr#buttonSize}
      attribute's value can be found in the {@link #SignInButton} array.


      @attr name uk.co.zalnovik.onlinepromo:buttonSize
    */
    public static final int SignInButton_buttonSize = 0;
    /**
      <p>This symbol is the offset where the {@link uk.co.zalnovik.onlinepromo.R.attr#colorScheme}
      attribute's value can be found in the {@link #SignInButton} array.


      @attr name uk.co.zalnovik.onlinepromo:colorScheme
    */
    public static final int SignInButton_colorScheme = 1;
    /**
      <p>This symbol is the offset where the {@link uk.co.zalnovik.onlinepromo.R.attr#scopeUris}
      attribute's value can be found in the {@link #SignInButton} array.


      @attr name uk.co.zalnovik.onlinepromo:scopeUris
    */
    public static final int SignInButton_scopeUris = 2;
  };
}
