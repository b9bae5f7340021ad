// Stand-in for Play services' connection result.
package com.google.android.gms.common;

/**
 * Unlike Play services, no error code or resolution is exposed here, only isSuccess.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;
    private final int code;

    public ConnectionResult(int code) { this.code = code; }
    public boolean isSuccess() { return code == SUCCESS; }
}
