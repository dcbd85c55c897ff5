// Stand-in for Play services' Status: g() is the status code (0 OK; the Games codes such as 6500 otherwise).
package com.google.android.gms.common.api;

public final class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int g() {
        return code;
    }
}
