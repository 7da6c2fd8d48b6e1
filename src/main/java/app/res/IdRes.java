/*
 * Holds a flat set of named int constants, one public static final field per name, with no methods
 * or state, so that other code can refer to each number by name.
 */
package app.res;

/**
 * Every field is a compile-time constant, so javac copies its value into each class that reads it;
 * a changed value reaches a caller only after that caller is recompiled too.
 */
public final class IdRes {

    /**
     * No two fields share a value, so mapping a number back to its field name is unambiguous.
     */
    public static final int action_bar = 2131230769;

    /**
     * From action_bar through wrap_content the values rise strictly in declaration order, but not
     * always by one. For example, 2131230775 for action_bar_title is followed by 2131230778 for
     * action_container.
     */
    public static final int action_bar_activity_content = 2131230770;

    public static final int action_bar_container = 2131230771;

    public static final int action_bar_root = 2131230772;

    public static final int action_bar_spinner = 2131230773;

    public static final int action_bar_subtitle = 2131230774;

    public static final int action_bar_title = 2131230775;

    public static final int action_container = 2131230778;

    public static final int action_context_bar = 2131230779;

    public static final int action_divider = 2131230780;

    public static final int action_image = 2131230781;

    public static final int action_menu_divider = 2131230783;

    public static final int action_menu_presenter = 2131230784;

    public static final int action_mode_bar = 2131230785;

    public static final int action_mode_bar_stub = 2131230786;

    public static final int action_mode_close_button = 2131230787;

    public static final int action_text = 2131230789;

    public static final int actions = 2131230791;

    public static final int activity_chooser_view_content = 2131230792;

    public static final int add = 2131230793;

    public static final int alertTitle = 2131230799;

    public static final int async = 2131230807;

    public static final int blocking = 2131230816;

    public static final int bottom = 2131230819;

    public static final int buttonPanel = 2131230916;

    public static final int checkbox = 2131230927;

    public static final int chronometer = 2131230935;

    public static final int content = 2131230942;

    public static final int contentPanel = 2131230943;

    public static final int custom = 2131230946;

    public static final int customPanel = 2131230947;

    public static final int decor_content_parent = 2131230953;

    public static final int default_activity_button = 2131230954;

    public static final int edit_query = 2131230990;

    public static final int end = 2131230991;

    public static final int expand_activities_button = 2131230995;

    public static final int expanded_menu = 2131230996;

    public static final int forever = 2131231008;

    public static final int group_divider = 2131231016;

    public static final int home = 2131231020;

    public static final int icon = 2131231026;

    public static final int icon_group = 2131231028;

    public static final int image = 2131231038;

    public static final int info = 2131231086;

    public static final int italic = 2131231088;

    public static final int item_touch_helper_previous_elevation = 2131231089;

    public static final int left = 2131231246;

    public static final int line1 = 2131231249;

    public static final int line3 = 2131231250;

    public static final int listMode = 2131231256;

    public static final int list_item = 2131231259;

    public static final int message = 2131231263;

    public static final int multiply = 2131231298;

    public static final int none = 2131231304;

    public static final int normal = 2131231305;

    public static final int notification_background = 2131231306;

    public static final int notification_main_column = 2131231307;

    public static final int notification_main_column_container = 2131231308;

    public static final int parentPanel = 2131231317;

    public static final int progress_circular = 2131231332;

    public static final int progress_horizontal = 2131231333;

    public static final int radio = 2131231334;

    public static final int right = 2131231340;

    public static final int right_icon = 2131231341;

    public static final int right_side = 2131231342;

    public static final int screen = 2131231349;

    public static final int scrollIndicatorDown = 2131231351;

    public static final int scrollIndicatorUp = 2131231352;

    public static final int scrollView = 2131231353;

    public static final int search_badge = 2131231355;

    public static final int search_bar = 2131231356;

    public static final int search_button = 2131231357;

    public static final int search_close_btn = 2131231358;

    public static final int search_edit_frame = 2131231359;

    public static final int search_go_btn = 2131231360;

    public static final int search_mag_icon = 2131231361;

    public static final int search_plate = 2131231362;

    public static final int search_src_text = 2131231363;

    public static final int search_voice_btn = 2131231364;

    public static final int select_dialog_listview = 2131231366;

    public static final int shortcut = 2131231369;

    public static final int spacer = 2131231384;

    public static final int split_action_bar = 2131231390;

    public static final int src_atop = 2131231394;

    public static final int src_in = 2131231395;

    public static final int src_over = 2131231396;

    public static final int start = 2131231398;

    public static final int submenuarrow = 2131231405;

    public static final int submit_area = 2131231406;

    public static final int tabMode = 2131231408;

    public static final int tag_transition_group = 2131231414;

    public static final int tag_unhandled_key_event_manager = 2131231415;

    public static final int tag_unhandled_key_listeners = 2131231416;

    public static final int text = 2131231421;

    public static final int text2 = 2131231422;

    public static final int textSpacerNoButtons = 2131231424;

    public static final int textSpacerNoTitle = 2131231425;

    public static final int time = 2131231453;

    public static final int title = 2131231454;

    public static final int titleDividerNoCustom = 2131231455;

    public static final int title_template = 2131231458;

    public static final int top = 2131231461;

    public static final int topPanel = 2131231462;

    public static final int uniform = 2131231600;

    public static final int up = 2131231602;

    /**
     * wrap_content holds the largest value in the class and action_bar the smallest, a spread of
     * 2131231624 minus 2131230769, which is 855.
     */
    public static final int wrap_content = 2131231624;

    /**
     * These last two fields break the ascending run: 2131231509 and 2131231510 fall between top
     * and uniform in value, so the class as a whole is not sorted by value.
     */
    public static final int tv_custom_messagebox = 2131231509;

    public static final int tv_custom_messagebox_title = 2131231510;
}
