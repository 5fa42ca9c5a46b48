package com.landeren.calendarwidget;

/** Resource IDs used by the widgets. */
public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2130771968;
        public static int danger = 2130771969;
        public static int ev_amber = 2130771970;
        public static int ev_blue = 2130771971;
        public static int ev_green = 2130771972;
        public static int ev_rose = 2130771973;
        public static int ev_slate = 2130771974;
        public static int ev_teal = 2130771975;
        public static int ev_violet = 2130771976;
        public static int icon_bg = 2130771977;
        public static int ink = 2130771978;
        public static int line = 2130771979;
        public static int muted = 2130771980;
        public static int soft = 2130771981;
        public static int widget_bg = 2130771982;

        private color() {}
    }

    public static final class drawable {
        public static int bar = 2130837504;
        public static int ic_launcher_fg = 2130837505;
        public static int ic_refresh = 2130837506;
        public static int sensor_bg = 2130837507;
        public static int widget_bg = 2130837508;

        private drawable() {}
    }

    public static final class id {
        public static int bar = 2130903040;
        public static int c_icon = 2130903041;
        public static int c_label = 2130903042;
        public static int c_temp = 2130903043;
        public static int day = 2130903044;
        public static int empty = 2130903045;
        public static int header = 2130903046;
        public static int header_title = 2130903047;
        public static int hol = 2130903048;
        public static int link = 2130903049;
        public static int list = 2130903050;
        public static int note = 2130903051;
        public static int open = 2130903052;
        public static int paste = 2130903053;
        public static int refresh = 2130903054;
        public static int row = 2130903055;
        public static int s_cell = 2130903056;
        public static int s_label = 2130903057;
        public static int s_name = 2130903058;
        public static int s_row = 2130903059;
        public static int s_sub = 2130903060;
        public static int s_temp = 2130903061;
        public static int save = 2130903062;
        public static int status = 2130903063;
        public static int sub = 2130903064;
        public static int title = 2130903065;
        public static int w_body = 2130903066;
        public static int w_credit = 2130903067;
        public static int w_days = 2130903068;
        public static int w_hours = 2130903069;
        public static int w_icon = 2130903070;
        public static int w_now = 2130903071;
        public static int w_place = 2130903072;
        public static int w_refresh = 2130903073;
        public static int w_root = 2130903074;
        public static int w_sensors = 2130903075;
        public static int w_status = 2130903076;
        public static int w_today = 2130903077;

        private id() {}
    }

    public static final class layout {
        public static int activity_setup = 2130968576;
        public static int row_day = 2130968577;
        public static int row_event = 2130968578;
        public static int row_note = 2130968579;
        public static int sensor_cell = 2130968580;
        public static int sensor_label = 2130968581;
        public static int sensor_row = 2130968582;
        public static int weather_cell = 2130968583;
        public static int weather_widget = 2130968584;
        public static int widget = 2130968585;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131034112;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131099648;
        public static int loading = 2131099649;
        public static int not_set_up = 2131099650;
        public static int open_calendar = 2131099651;
        public static int paste = 2131099652;
        public static int refresh = 2131099653;
        public static int save = 2131099654;
        public static int setup_help = 2131099655;
        public static int setup_hint = 2131099656;
        public static int weather_credit = 2131099657;
        public static int weather_description = 2131099658;
        public static int weather_name = 2131099659;
        public static int weather_place = 2131099660;
        public static int widget_description = 2131099661;
        public static int widget_name = 2131099662;

        private string() {}
    }

    public static final class xml {
        public static int weather_widget_info = 2131165184;
        public static int widget_info = 2131165185;

        private xml() {}
    }
}
