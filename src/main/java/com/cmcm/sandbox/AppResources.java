/*
 * Holds fixed integer identifiers for the app's strings, integers, layouts, view ids, drawables
 * and styles. They are grouped into one nested holder class per kind, so callers write
 * AppResources.LayoutRes.resolver_grid and similar. Nothing here reads or changes them at run
 * time. A field given its value at its declaration is a compile-time constant that javac copies
 * into every class using it. A field assigned in a static block is not, so it is read from this
 * class when used. The same field name can appear in two holders with different values.
 */
package com.cmcm.sandbox;

@SuppressWarnings("unused")
public final class AppResources {

    /**
     * A changed inline value here reaches callers only after they are recompiled, because javac
     * inlines it. The three blank finals below are read from this class at run time.
     */
    public static final class StringRes {
        public static final int clone_app_postfix = 0x7f070089;
        public static final int stub_authenticator_name = 0x7f07008d;
        public static final int stub_name_activity = 0x7f07008e;
        public static final int stub_name_povider = 0x7f07008f;
        public static final int stub_name_service = 0x7f070090;
        public static final int service_name_plugin_manager_service = 0x7f07008c;
        public static final int activity_resolver_use_always = 0x7f070097;
        public static final int activity_resolver_use_once = 0x7f070098;
        public static final int commonResolverActivity = 0x7f07009b;
        public static final int preview_activity_name = 0x7f0700a0;

        /**
         * These blank finals are not constant expressions, so they cannot serve as switch case
         * labels. Each must be assigned exactly once in the static block, or the class will not
         * compile.
         */
        public static final int chooseActivity;
        public static final int noApplications;
        public static final int whichApplication;

        static {
            chooseActivity = 0x7f07009a;
            noApplications = 0x7f07009e;
            whichApplication = 0x7f0700a2;
        }
    }

    /**
     * Its single identifier is set in a static block, so it is read from this class at run time
     * rather than inlined.
     */
    public static final class IntegerRes {
        public static final int config_maxResolverActivityColumns;

        static {
            config_maxResolverActivityColumns = 0x7f0b0005;
        }
    }

    /**
     * Every field here is set in the static block. LayoutRes.resolver_grid and IdRes.resolver_grid
     * share a name but hold different values, so the holder class a caller picks decides which
     * kind of identifier it gets.
     */
    public static final class LayoutRes {
        public static final int alert_dialog_holo;
        public static final int resolve_list_item;
        public static final int resolver_grid;
        public static final int select_dialog_holo;
        public static final int select_dialog_item_holo;
        public static final int select_dialog_multichoice_holo;
        public static final int select_dialog_singlechoice_holo;

        static {
            alert_dialog_holo = 0x7f04002a;
            resolve_list_item = 0x7f040054;
            resolver_grid = 0x7f040055;
            select_dialog_holo = 0x7f040056;
            select_dialog_item_holo = 0x7f040057;
            select_dialog_multichoice_holo = 0x7f040059;
            select_dialog_singlechoice_holo = 0x7f04005b;
        }
    }

    /**
     * Inline constants are mixed with blank finals. The static block assigns those in alphabetical
     * order, not declaration order, which Java allows as long as each is assigned once.
     */
    public static final class IdRes {
        public static final int parentPanel = 0x7f0d0046;
        public static final int customPanel;
        public static final int resolver_grid;
        public static final int select_dialog_listview = 0x7f0d0067;

        public static final int button1;
        public static final int button2;
        public static final int button3;
        public static final int button_always;
        public static final int button_once;
        public static final int icon;
        public static final int message;
        public static final int scrollView;
        public static final int topPanel;
        public static final int buttonPanel;
        public static final int contentPanel;
        public static final int alertTitle;
        public static final int title_template;
        public static final int custom;
        public static final int titleDividerTop;
        public static final int titleDivider;
        public static final int button_bar;

        static {
            alertTitle = 0x7f0d0049;
            button1 = 0x7f0d00e0;
            button2 = 0x7f0d00de;
            button3 = 0x7f0d00df;
            buttonPanel = 0x7f0d004f;
            button_always = 0x7f0d0144;
            button_bar = 0x7f0d0143;
            button_once = 0x7f0d0145;
            contentPanel = 0x7f0d004a;
            custom = 0x7f0d004e;
            customPanel = 0x7f0d004d;
            icon = 0x7f0d0044;
            message = 0x7f0d00dd;
            resolver_grid = 0x7f0d0142;
            scrollView = 0x7f0d004b;
            titleDivider = 0x7f0d00dc;
            titleDividerTop = 0x7f0d00db;
            title_template = 0x7f0d0048;
            topPanel = 0x7f0d0047;
        }
    }

    /**
     * Only the dialog_* entries and notify_icon come from the static block. The rest are inlined
     * at compile time.
     */
    public static final class DrawableRes {
        public static final int account_icon = 0x7f02003e;
        public static final int activity_picker_bg = 0x7f02003f;
        public static final int activity_picker_bg_activated = 0x7f020040;
        public static final int activity_picker_bg_focused = 0x7f020041;
        public static final int ic_dialog_info = 0x7f020086;
        public static final int plugin_activity_loading = 0x7f0200b7;
        public static final int plugin_activity_loading_bitmap = 0x7f0200b8;
        public static final int launcher = 0x7f020097;

        public static final int dialog_bottom_holo_light;
        public static final int dialog_full_holo_light;
        public static final int dialog_middle_holo_light;
        public static final int dialog_top_holo_dark;
        public static final int dialog_top_holo_light;
        public static final int list_longpressed_holo = 0x7f02009a;
        public static final int list_pressed_holo_light = 0x7f02009b;
        public static final int list_selector_background_transition_holo_light = 0x7f02009c;
        public static final int list_selector_disabled_holo_light = 0x7f02009d;

        public static final int notify_icon;


        static {
            dialog_bottom_holo_light = 0x7f020066;
            dialog_full_holo_light = 0x7f02006a;
            dialog_middle_holo_light = 0x7f02006c;
            dialog_top_holo_dark = 0x7f020070;
            dialog_top_holo_light = 0x7f020071;
            notify_icon = 0x7f0200a8;
        }
    }

    /**
     * Theme_DeviceDefault_Light_Dialog_Alert is the only style identifier not inlined into callers
     * at compile time.
     */
    public static final class Style {
        public static final int WindowTitle = 0x7f090146;
        public static final int WindowTitleBackground = 0x7f090148;
        public static final int TextAppearance_Holo_Light = 0x7f0900e0;
        public static final int DialogWindowTitle = 0x7f0900ab;
        public static final int DialogWindowTitle_DeviceDefault = 0x7f0900ac;
        public static final int DialogWindowTitle_DeviceDefault_Light = 0x7f0900ad;
        public static final int DialogWindowTitle_Holo = 0x7f0900ae;
        public static final int DialogWindowTitle_Holo_Light = 0x7f0900af;

        public static final int WindowTitle_Holo = 0x7f090147;
        public static final int WindowTitleBackground_Holo = 0x7f090149;
        public static final int DialogWindowTitleHoloLight = 0x7f0900b0;

        public static final int CMXBOXTheme = 0x7f090011;
        public static final int CMXBOXThemeDialog = 0x7f090012;
        public static final int Theme_Holo_Dialog = 0x7f0900f4;
        public static final int Theme_Holo_Dialog_Alert = 0x7f0900f5;
        public static final int Theme_DeviceDefault_Light_Dialog_Alert;
        public static final int Theme_Holo_Light_Dialog = 0x7f0900f6;
        public static final int Theme_Holo_Light_Dialog_Alert = 0x7f0900f7;

        public static final int TextAppearance_Holo_Light_DialogWindowTitle = 0x7f0900e1;

        static {
            Theme_DeviceDefault_Light_Dialog_Alert = 0x7f0900f3;
        }
    }
}
