// Stand-in for the cloud foundation library.
package com.tencent.qcloud.core.common;

public interface QCloudResultListener<T> {

    void onSuccess(T result);

    void onFailure(QCloudClientException clientException, QCloudServiceException serviceException);
}
