// Stand-in for the QQ SDK: the profile from QQ's open API, answered on the main looper.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import com.tencent.qcloud.core.task.TaskExecutors;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken qqToken;

    public UserInfo(Context context, QQToken token) {
        qqToken = token;
    }

    public void getUserInfo(final IUiListener listener) {
        QCloudHttpClient.getDefault()
                .resolveRequest(
                        new HttpRequest.Builder<String>()
                                .scheme("https")
                                .method("GET")
                                .host("graph.qq.com")
                                .path("/user/get_user_info")
                                .query("access_token", qqToken.getAccessToken())
                                .query("oauth_consumer_key", qqToken.getAppId())
                                .query("openid", qqToken.getOpenId())
                                .build()
                )
                .schedule()
                .observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                .addResultListener(new QCloudResultListener<HttpResult<String>>() {
                    @Override
                    public void onSuccess(HttpResult<String> r) {
                        Object response;
                        try {
                            response = new JSONObject(r.content());
                        } catch (JSONException e) {
                            response = r.content();
                        }
                        listener.onComplete(response);
                    }

                    @Override
                    public void onFailure(QCloudClientException e, QCloudServiceException ex) {
                        listener.onError(new UiError());
                    }
                });
    }
}
