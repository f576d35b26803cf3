/* Stand-in for FFmpegAndroid's FFmpegLoadBinaryResponseHandler. */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {

    void onSuccess();

    void onFailure();
}
