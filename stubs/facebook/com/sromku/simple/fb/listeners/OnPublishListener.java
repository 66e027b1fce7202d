/* Stand-in for the simple-fb library (Facebook sign-in), which is not served: not the real library. */
package com.sromku.simple.fb.listeners;

public interface OnPublishListener {
    void onThinking();

    void onComplete(String response);

    void onFail(String reason);

    void onException(Throwable throwable);
}
