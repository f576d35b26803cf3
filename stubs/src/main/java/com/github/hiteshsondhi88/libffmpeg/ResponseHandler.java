/* Stand-in for FFmpegAndroid's ResponseHandler. */
package com.github.hiteshsondhi88.libffmpeg;

public interface ResponseHandler {

    void onStart();

    void onFinish();
}
