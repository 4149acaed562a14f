package uy.com.calsalio;

/**
 * Clase que contiene los recursos de la aplicación
 */
public final class R {
    private R() {}

    //Clase que contiene los colores de la aplicación
    public static final class color {
        private color() {}

        public static int background = 2131034141;

        public static int black = 2131034146;

        public static int pgblue = 2131034192;

        public static int purple_200 = 2131034201;

        public static int purple_500 = 2131034202;

        public static int purple_700 = 2131034203;

        public static int teal_200 = 2131034216;

        public static int teal_700 = 2131034217;

        public static int transparent = 2131034220;

        public static int white = 2131034223;
    }

    //Clase que contiene los drawables de la aplicación
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165299;

        public static int ic_launcher_foreground = 2131165300;

        public static int logo_pg_white = 2131165301;

        public static int calsalio_320 = 2131165315;
    }

    //Clase que contiene los ID de los componentes de la aplicación
    public static final class id {
        private id() {}

        public static int webView = 2131230916;

        public static int webViewRoot = 2131230917;
    }

    //Clase que contiene los layouts de la aplicación
    public static final class layout {
        private layout() {}

        public static int activity_webview = 2131427356;
    }

    //Clase que contiene los mipmaps de la aplicación
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;
    }

    //Clase que contiene los strings de la aplicación
    public static final class string {
        private string() {}

        public static int app_name = 2131623964;

        public static int impresora_conectada = 2131623997;

        public static int impresora_conectando = 2131623998;

        public static int impresora_desconectada = 2131623999;

        public static int impresora_no_pudo_contectar = 2131624000;

        public static int not_connected = 2131624070;
    }

    //Clase que contiene los styles de la aplicación
    public static final class style {
        private style() {}

        public static int AlertDialogCustom = 2131689474;

        public static int AppTheme = 2131689478;

        public static int Theme_PGApp = 2131689745;
    }

    //Clase que contiene los xml de la aplicación
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131820544;

        public static int data_extraction_rules = 2131820545;
    }
}
