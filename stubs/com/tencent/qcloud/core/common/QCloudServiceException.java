// Stand-in for the cloud foundation library.
package com.tencent.qcloud.core.common;

public class QCloudServiceException extends Exception {

    private String errorCode;

    public QCloudServiceException(String message) {
        super(message);
    }

    public QCloudServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
