/*
 * Singleton that owns one legacy Camera and shows its preview on a SurfaceView set beforehand.
 * open picks the first front-facing camera, or camera 0, sets the display orientation and
 * registers itself on the holder. The preview starts at once when the surface is valid, or later
 * from surfaceCreated. surfaceDestroyed and stopPreview end it. Preview frames, along with start,
 * stop and failure events, go to the FrameCallback. Recorder reaches the same Camera and
 * SurfaceView through getCamera and getSurfaceView.
 */
package com.dratavia.cameralibrary.camera.engine.controller;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dratavia.cameralibrary.camera.engine.callback.FrameCallback;

import java.io.IOException;

/**
 * 旧版 Camera 的单例控制器：在设置的 SurfaceView 上预览（有前置摄像头时用前置），
 * 把预览帧交给 FrameCallback
 */
public class CameraController implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static CameraController instance;

    private Camera camera;
    private SurfaceView surfaceView;
    private FrameCallback frameCallback;
    /**
     * True from startPreview until stopPreview, so stopPreview runs its steps and sends onStop
     * once per preview.
     */
    private boolean previewing;

    public static synchronized CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public CameraController setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
        return this;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * 打开摄像头；SurfaceView 的 surface 已经可用时马上预览，否则等 surfaceCreated
     */
    public void open(Activity activity) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // Falls back to camera 0 when no camera faces front.
        int cameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        // Reloads the info for the chosen id. Without a front camera, the loop leaves info
        // describing the last camera it checked, not camera 0.
        Camera.getCameraInfo(cameraId, info);
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // A failed open leaves camera null, so surfaceCreated and stopPreview do nothing
            // afterwards.
            if (frameCallback != null) frameCallback.onMessage("open camera failed", e.getMessage());
            return;
        }
        camera.setDisplayOrientation(displayOrientation(activity, info));
        // Requires setSurfaceView before open.
        final SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // If the surface already exists, surfaceCreated will not fire for it, so the preview
        // starts here.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            startPreview(holder);
        }
    }

    public void stopPreview() {
        if (camera == null || !previewing) return;
        // The frame callback is cleared first, so no frame reaches onPreviewFrame after stopping.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        previewing = false;
        if (frameCallback != null) frameCallback.onStop();
    }

    public void release() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (surfaceView != null) {
            // Detaches this singleton from the view's holder, so that view no longer calls back
            // into it.
            surfaceView.getHolder().removeCallback(this);
            surfaceView = null;
        }
        frameCallback = null;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // A failed setPreviewDisplay leaves previewing false, so onStart is never sent for it.
            if (frameCallback != null) frameCallback.onMessage("preview display failed", e.getMessage());
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        previewing = true;
        if (frameCallback != null) frameCallback.onStart();
    }

    /**
     * 预览方向：前置摄像头是镜像的，方向要反过来算
     */
    private static int displayOrientation(Activity activity, Camera.CameraInfo info) {
        // Display rotation in degrees, where ROTATION_0 stays 0.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: sensor orientation 270 with the display at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: sensor orientation 90 with the display at 270 gives (90-270+360)%360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts only when open succeeded. A surface that existed before open is handled in open
        // itself.
        if (camera != null) startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Each frame's array is passed on as received, without a copy.
        if (frameCallback != null) frameCallback.onFrameData(data);
    }
}
