package com.talvavex.vectrexmastery;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2130968582;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131230721;
    }
}
