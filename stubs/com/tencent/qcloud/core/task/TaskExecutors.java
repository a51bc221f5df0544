// Stand-in for the cloud foundation library.
package com.tencent.qcloud.core.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class TaskExecutors {

    public static final Executor UI_THREAD_EXECUTOR = command -> new Handler(Looper.getMainLooper()).post(command);
}
