// Stand-in for Huawei HMS's ApiException, which isn't served.
package com.huawei.hms.common;

public class ApiException extends Exception {
    /**
     * Takes a message here; the HMS class is built from a Status.
     */
    public ApiException(String message) {
        super(message);
    }
}
