package com.dratavia.cameralibrary.camera.engine.callback;

/**
 * CameraController 的预览回调
 */
public interface FrameCallback {
    /** 预览已开始 */
    void onStart();

    /** 预览已停止 */
    void onStop();

    /** 一帧预览数据（NV21） */
    void onFrameData(byte[] data);

    /** 打开或预览出错 */
    void onMessage(String message, String detail);
}
