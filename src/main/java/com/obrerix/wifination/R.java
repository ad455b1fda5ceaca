package com.obrerix.wifination;

public final class R {
    private R(){

    }

    public static final class xml {
        private xml(){
        }
        public static final int obrerix_device_filter = 2131820544;
    }
}
