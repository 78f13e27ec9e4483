package com.example.jingchenlabel;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int btnConnect = 2131230818;
        public static int btnDisconnect = 2131230819;
        public static int btnPrintDelivery = 2131230820;
        public static int btnScanDevices = 2131230821;
        public static int deviceListView = 2131230873;
        public static int editTextOrderId = 2131230896;
        public static int tvConnectionStatus = 2131231197;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int available_devices = 2131623966;
        public static int connect = 2131623977;
        public static int disconnect = 2131623978;
        public static int input_hint = 2131623986;
        public static int print_content = 2131624093;
        public static int print_image = 2131624094;
        public static int print_text = 2131624095;
        public static int scan_devices = 2131624096;
        public static int status_connected = 2131624104;
        public static int status_connecting = 2131624105;
        public static int status_disconnected = 2131624106;
        public static int title = 2131624107;
    }
}
