/* Stand-in for FFmpegAndroid's FFmpegInterface. */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Neither method declares a checked exception here, unlike FFmpegAndroid, whose loadBinary throws
 * FFmpegNotSupportedException and whose execute throws FFmpegCommandAlreadyRunningException.
 */
public interface FFmpegInterface {

    void loadBinary(FFmpegLoadBinaryResponseHandler handler);

    void execute(String[] cmd, FFmpegExecuteResponseHandler handler);
}
