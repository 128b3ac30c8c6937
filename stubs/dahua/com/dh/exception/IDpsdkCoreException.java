// Stand-in for the Dahua DPSDK demo's IDpsdkCoreException: a failed DPSDK call and its return code.
package com.dh.exception;

public class IDpsdkCoreException extends Exception {
    public IDpsdkCoreException(String message, int ret) {
        super(message + " (ret " + ret + ")");
    }
}
