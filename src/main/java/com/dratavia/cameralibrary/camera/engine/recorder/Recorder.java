/*
 * Singleton that records MP4 with MediaRecorder from the camera CameraController has open. The
 * chained setters store type, output path, audio on or off, and video size, and start applies
 * them. start unlocks the camera and hands it to MediaRecorder. release stops and frees the
 * recorder and locks the camera again for CameraController. Settings stay in the singleton between
 * recordings.
 */
package com.dratavia.cameralibrary.camera.engine.recorder;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;

import com.dratavia.cameralibrary.camera.engine.controller.CameraController;

/**
 * 用 MediaRecorder 把 CameraController 打开的摄像头录成 mp4
 * Recorder.getInstance().type(Type.Video).path(p).audio(false).size(640, 480).start()
 */
public class Recorder {
    public enum Type { Video }

    private static Recorder instance;

    /**
     * Defaults until changed: video, audio on, 640x480. path starts null.
     */
    private Type type = Type.Video;
    private String path;
    private boolean audio = true;
    private int width = 640;
    private int height = 480;
    private MediaRecorder mediaRecorder;

    public static synchronized Recorder getInstance() {
        if (instance == null) {
            instance = new Recorder();
        }
        return instance;
    }

    public Recorder type(Type type) {
        this.type = type;
        return this;
    }

    public Recorder path(String path) {
        this.path = path;
        return this;
    }

    public Recorder audio(boolean audio) {
        this.audio = audio;
        return this;
    }

    public Recorder size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * 没有打开的摄像头或已经在录制时什么也不做
     */
    public void start() {
        final Camera camera = CameraController.getInstance().getCamera();
        // mediaRecorder doubles as the recording flag: non-null means a recording is running, so a
        // second start is ignored.
        if (camera == null || mediaRecorder != null) return;
        // MediaRecorder can drive the camera only after it is unlocked. release locks it again.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        // MediaRecorder wants sources before the output format and encoders after it, so this
        // order matters. Both audio steps are skipped together when audio is false.
        if (audio) mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (audio) mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setOutputFile(path);
        final SurfaceView surfaceView = CameraController.getInstance().getSurfaceView();
        if (surfaceView != null) mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // On failure, release stops, frees and relocks, and clears mediaRecorder, so a later
            // start can try again.
            Log.e("Recorder", "start " + type + " " + path, e);
            release();
        }
    }

    public void pause() {
        // MediaRecorder.pause exists from API 24 (N). Below that, pause does nothing and recording
        // continues.
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.pause();
        }
    }

    /**
     * 结束录制，把摄像头交还给 CameraController
     */
    public void release() {
        if (mediaRecorder == null) return;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded; the file is then unusable
            Log.e("Recorder", "stop", e);
        }
        // The recorder is freed even when stop threw, so neither it nor the camera stays held.
        mediaRecorder.release();
        mediaRecorder = null;
        final Camera camera = CameraController.getInstance().getCamera();
        // Relocking takes the camera back from the recorder for CameraController's own use.
        if (camera != null) camera.lock();
    }
}
