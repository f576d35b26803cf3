/*
 * Hosts a Cocos2d-x lesson and exposes static String-in, String-out entry points that reach the
 * running instance through the static mActivity. initView parses the lesson JSON into the static
 * lessonSource, registers receivers and the speech manager, and creates the record session when
 * screen recording is on. The entry points drive resource download, screen recording, speech
 * recognition, camera and video views, uploads and finishing, mostly by moving to the UI thread,
 * and they answer through callCocos, which evaluates cc.pt.<method>(...) on the GL thread.
 * existResourceNext starts the download once the recording mode is settled, from downloadResource,
 * its CheckPhoneDialog, onActivityResult or RecordCancelClickListener. Lifecycle callbacks bind
 * and unbind RoomService, tell the script about background and foreground, and release the
 * recorder, receivers and projection in onDestroy.
 */
package com.dratavia.main_course;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.opengl.GLES20;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.logging.core.Logger;
import com.dratavia.core.AppSession;
import com.dratavia.core.GlobalBroadcast;
import com.dratavia.core.SuperDialog;
import com.dratavia.abc.audio.SpeechCallback;
import com.dratavia.abc.bean.LessonSource;
import com.dratavia.abc.bean.DrataviaASRParams;
import com.dratavia.abc.bean.SpeechCallBackBean;
import com.dratavia.abc.bean.SpeechService;
import com.dratavia.core.AppSettings;
import com.dratavia.abc.extensions.CommonKt;
import com.dratavia.abc.extensions.SystemUtilsKt;
import com.dratavia.abc.extensions.ViewKt;
import com.dratavia.abc.huawei.R;
import com.dratavia.abc.nroom.service.RoomService;
import com.dratavia.abc.nroom.service.RoomServiceConnection;
import com.dratavia.abc.speech.SpeechManager;
import com.dratavia.abc.speech.VoiceRecordManager;
import com.dratavia.abc.speech.WavRecorder;
import com.dratavia.abc.utils.CatonMonitor;
import com.dratavia.abc.utils.JsonHelper;
import com.dratavia.abc.utils.MediaUploader;
import com.dratavia.abc.utils.PreferenceHelper;
import com.dratavia.abc.utils.StorageUtils;
import com.dratavia.annotation.BindPath;
import com.dratavia.libdownload.DownloadCallback;
import com.dratavia.libdownload.DownloadManager;
import com.dratavia.main_course.view.CourseVideoSurface;
import com.dratavia.module.basic.application.BaseApplication;
import com.dratavia.module.basic.extension.WindowExtensionsKt;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mars.xlog.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 标准的Cocos2d-x activity, 用来加载模板
 */
@BindPath(name = "app/cocos")
public class CourseActivity extends Cocos2dxActivity implements SpeechCallback, CourseView {

    /**
     * Equals the upper bound of the recodeType range (2 to 3) that cannotRecord accepts.
     */
    public static final int RECODER_LEVEL = 3;

    /**
     * Obtained on LOLLIPOP and later just before a capture intent is requested; onActivityResult
     * builds a projection only when this is non-null.
     */
    public MediaProjectionManager projectionManager;
    /**
     * Created from the capture result in onActivityResult and stopped in onDestroy.
     */
    public MediaProjection mediaProjection;
    /**
     * Static so the static screenShotByReflect can pull frames; sized to the frame layout with one
     * image, fed by the virtual display, closed in onDestroy.
     */
    public static ImageReader imageReader;
    /**
     * Created in initView only when isScreenRecord is true; instance callbacks check it for null,
     * while the static record entry points rely on cannotRecord checking isScreenRecord.
     */
    public ScreenRecorder cocosRecoderThread;
    /**
     * Screen density read in initView and handed to the virtual display.
     */
    public int dpi;
    /**
     * Clone of the last finished recognition result, read by getVoiceServerTimeData; null until a
     * recognition finishes.
     */
    private SpeechCallBackBean lastSpeechData;
    /**
     * Created last in initView, so it stays null when the lesson fails to load; onResume checks
     * for that.
     */
    private TemplatePresenter mPresenter;

    /**
     * static variable 方便访问
     */
    public static LessonSource lessonSource;
    /**
     * Assigned in initView and not cleared in this class; every static entry point dereferences it
     * and so assumes initView has run.
     */
    public static CourseActivity mActivity;
    /**
     * Pixel buffer for readBufferPixelToBitmap, allocated on first use at width*height*4 bytes and
     * reused on later calls.
     */
    ByteBuffer buf;
    public String cid;
    /**
     * Set in onStart and onRestart; onDestroy broadcasts the time since then as the session
     * duration.
     */
    private long openTime;

    /**
     * Local receiver registered in initView and unregistered in onDestroy; it turns app-local
     * events into script calls. The permission.record action registered in initView falls through
     * to default.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.dratavia.abc.huawei.not.tell":
                    CourseActivity.callCocos("onVoiceVolumeLittle", "");
                    break;
                case "com.dratavia.abc.huawei.not.tell.cancle":
                    CourseActivity.callCocos("onVoiceVolumeNormal", "");
                    break;
                case "com.dratavia.abc.huawei.net.changed":
                    // The no-network dialog is requested only while the network type is empty.
                    if (AppSession.INSTANCE.getNetworkType().isEmpty()) {
                        callCocos("onNoNetShowDialog", "");
                    }
                    break;
                case "com.dratavia.abc.huawei.xunfei_error":
                    // Defaults to 0 when the extra is missing; every code goes to the room
                    // connection, and 10118 also triggers the same onVoiceVolumeLittle call as the
                    // not.tell action.
                    int code = intent.getIntExtra("code", 0);
                    conn.reportAsrError(code);
                    if (code == 10118) {
                        CourseActivity.callCocos("onVoiceVolumeLittle", "");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered for CONNECTIVITY_ACTION in initView, alongside the local receiver above.
     */
    GlobalBroadcast globalBroadcast = new GlobalBroadcast();

    /**
     * Recorder shared with the voice record manager and passed into startRecognition;
     * uploadVoiceToCOS uploads its answer file.
     */
    public WavRecorder drataviaAsr2 = new WavRecorder();

    /**
     * Field initializers run before initView, so drataviaAsr2 already exists when it is passed here.
     */
    private VoiceRecordManager voiceRecordManager = CourseCameraHelper.INSTANCE.createVoiceRecordManager(this, drataviaAsr2);
    /**
     * Recording mode persisted under KEY_RECODER_TYPE. With recording enabled, 0 shows
     * CheckPhoneDialog in downloadResource, 2 and 3 pass cannotRecord, 3 requests a
     * MediaProjection, and -1 triggers the low-end device toast; video views receive whether it
     * equals 2.
     */
    private int recodeType = PreferenceHelper.INSTANCE.getInt(KEY_RECODER_TYPE, 0);
    /**
     * Count of low-end toasts shown so far; existResourceNext shows the toast only while it is
     * below 3.
     */
    private int showLowPhoneTimes = PreferenceHelper.INSTANCE.getInt("low_times", 0);
    /**
     * Copied from the global setting when the activity is built; RecordCancelClickListener clears
     * both this field and the setting.
     */
    public boolean isScreenRecord = AppSettings.INSTANCE.getScreenRecordEnabled();

    /**
     * Prepares the window, parses the lesson and wires everything up; on a missing or unparsable
     * lesson it shows a dialog whose confirm finishes the activity and returns before receivers,
     * the record session or the presenter exist.
     */
    @Override
    protected void initView() {
        super.initView();

        WindowExtensionsKt.setFullScreen(getWindow());

        SystemUtilsKt.setStreamVolume(this, 0.5f);
        // Pads keep the background image added by addBackImage instead.
        if (!AppSession.INSTANCE.isPad()) {
            mFrameLayout.setBackgroundColor(Color.BLACK);
        }
        // Assigned before the lesson is parsed, so static entry points find this instance even on
        // the failure path.
        mActivity = this;
        String course = getIntent().getStringExtra("course");
        lessonSource = AppSession.INSTANCE.getGson().fromJson(course, LessonSource.class);
        // A null result from the parse is treated the same as a missing or empty extra.
        if (course == null || course.isEmpty() || lessonSource == null) {
            SystemUtilsKt.showDialog(this, "很抱歉，学习内容加载失败了，请退出重试", "确定", "", "",
                    null, () -> {
                        finish();
                        return Unit.INSTANCE;
                    });
            return;

        }
        // Reused as the RoomService extra, the CatonMonitor page name and the cid in download
        // callbacks.
        cid = lessonSource.getCid();
        //开始录屏
        if (isScreenRecord) {
            cocosRecoderThread = CourseCameraHelper.INSTANCE.createRecordSession(conn,voiceRecordManager);
        }

        IntentFilter intentFilters = new IntentFilter();
        intentFilters.addAction("com.dratavia.abc.huawei.not.tell");
        intentFilters.addAction("com.dratavia.abc.huawei.not.tell.cancle");
        intentFilters.addAction("com.dratavia.abc.huawei.xunfei_error");
        intentFilters.addAction("com.dratavia.abc.huawei.net.changed");
        intentFilters.addAction("com.dratavia.abc.huawei.permission.record");
        // Local broadcasts only; system-wide connectivity changes use globalBroadcast below.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilters);

        registerReceiver(globalBroadcast, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, null);

        // This class implements SpeechCallback through onPCM, readyToStart, asrFinish and wavPath.
        SpeechManager.Companion.getInstance().register(this);
        // Clears the course video directory each time the lesson opens.
        DownloadManager.Companion.getInstance().deleteDir(StorageUtils.INSTANCE.getCourseVideoPath());

        CrashReport.setUserId(AppSession.INSTANCE.getDrataviaId());
        CommonKt.writeInfoToLog("打开cocos学习内容", "COCOS");

        dpi = getResources().getDisplayMetrics().densityDpi;

        // Created last, so onResume skips loading the template when initView returned early.
        mPresenter = new TemplatePresenter(this);

        CatonMonitor.INSTANCE.setPageName(cid);
        CatonMonitor.INSTANCE.setActivityName("CourseActivity");
    }

    /**
     * True unless recording is enabled and recodeType is 2 or 3; for example type 3 with recording
     * on gives false, while type 0 or -1 gives true. Reads mActivity, so initView must have run.
     */
    private static boolean cannotRecord() {
        return !(mActivity.isScreenRecord && mActivity.recodeType >= 2 && mActivity.recodeType <= 3);
    }

    /**
     * Preference key for recodeType, read when the activity is built and written after
     * CheckPhoneDialog returns a type.
     */
    public static final String KEY_RECODER_TYPE = "cocos_recode_type_5";

    /**
     * Starts a frame monitor whose callback feeds the newest projection frame to the record
     * session, then starts recording; the argument is ignored and the result is empty in every
     * case.
     */
    private static String startRecord(String data) {
        if (cannotRecord()){
            return "";
        }
        CourseCameraHelper.startFrameMonitor(mActivity, () -> {
            Bitmap bitmap = screenShotByReflect();
            // Frames are skipped when no image is ready or no reader exists.
            if (bitmap != null) {
                mActivity.cocosRecoderThread.sendFrame(bitmap, null, null, null, null, null, false);
            }
            return Unit.INSTANCE;
        });
        mActivity.cocosRecoderThread.startRecording();
        return "";
    }

    /**
     * Turns the newest ImageReader frame into a bitmap; returns null below KITKAT, without a
     * reader, or when no image is available.
     */
    public static Bitmap screenShotByReflect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && imageReader != null) {
            Image img = imageReader.acquireNextImage();
            if (img == null) {
                Logger.error("image = null");
                return null;
            } else {
                int width = img.getWidth();
                int height = img.getHeight();
                final Image.Plane[] planes = img.getPlanes();
                final Buffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows can be padded past width*pixelStride, so the bitmap is widened by
                // rowPadding/pixelStride pixels to let copyPixelsFromBuffer consume whole rows;
                // e.g. width 1080, pixelStride 4, rowStride 4352 gives rowPadding 32 and a
                // 1088-pixel-wide bitmap.
                int rowPadding = rowStride - pixelStride * width;
                Bitmap bmp = Bitmap.createBitmap(
                        width + rowPadding / pixelStride, height,
                        Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(buffer);
                buffer.clear();
                // The reader holds one image, so closing it is what lets the next frame be
                // acquired.
                img.close();
                return bmp;
            }
        }
        return null;
    }

    /**
     * Stops the frame monitor and hands the cosPath field of the JSON argument to the record
     * session; an empty argument stops with an empty path.
     */
    private static String stopRecord(String url) {
        if (cannotRecord()){
            return "";
        }
        CourseCameraHelper.stopFrameMonitor();
        String cosPath = "";
        if (!url.isEmpty()) {
            cosPath = new JsonHelper(url).getString("cosPath");
        }
        mActivity.cocosRecoderThread.stopRecording(cosPath);
        return "";
    }

    /**
     * Pauses the record session when cannotRecord allows; the argument is ignored.
     */
    private static String pauseRecord(String data) {
        if (cannotRecord()) {
            return "";
        }
        mActivity.cocosRecoderThread.pause();
        return "";
    }

    /**
     * Counterpart of pauseRecord, guarded the same way.
     */
    private static String resumeRecord(String data) {
        if (cannotRecord()) {
            return "";
        }
        mActivity.cocosRecoderThread.resume();
        return "";
    }

    /**
     * Reads the current GL framebuffer into a bitmap, so it needs a current GL context on the
     * calling thread; the buffer size comes from the first call.
     */
    public Bitmap readBufferPixelToBitmap(int width, int height) {
        if (buf == null) {
            buf = ByteBuffer.allocateDirect(width * height * 4);
        }
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glFlush();
        // glReadPixels starts at the bottom-left corner, so the bottom row lands first in the
        // buffer.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        // Rewinding moves the position back to the start so copyPixelsFromBuffer reads the pixels
        // just written.
        buf.rewind();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        buf.clear();
        return bmp;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // RGBA_8888 surface with 8-bit colour channels and alpha, a 16-bit depth and an 8-bit
        // stencil buffer, placed on top of the window's other views.
        glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        glSurfaceView.setEGLConfigChooser(new Cocos2dxEGLConfigChooser(8, 8, 8, 8, 16, 8));
        glSurfaceView.setZOrderOnTop(true);

        return glSurfaceView;
    }

    /**
     * Course sub path for the base path plus resource/.
     */
    static public String resoureForBasePath(String basePath) {
        return StorageUtils.INSTANCE.getCourseSubPath(basePath) + "resource/";
    }

    /**
     * Ignores resourceID and type and returns the same folder as resoureForBasePath.
     */
    static public String pathForResourceID(String resourceID, String basePaht, int type) {
        return "" + (resoureForBasePath(basePaht));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1101) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (projectionManager != null) {
                        // 获取录屏所用的mediaProjection
                        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                        if (mediaProjection == null) {
                            Logger.debug("mediaProjection = null");
                            // Loading goes on without screen capture instead of waiting forever.
                            existResourceNext();
                            return;
                        }
                        // The virtual display and reader take the frame layout's current size.
                        int height = mActivity.mFrameLayout.getHeight();
                        int width = mActivity.mFrameLayout.getWidth();
                        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
                        mediaProjection.createVirtualDisplay("ScreenShout",
                                width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                imageReader.getSurface(), null, null);
                        // 1 is sent here and when CheckPhoneDialog picks type 3; 0 is sent when
                        // recording is off.
                        callCocos("onAuthRecord", "1");
                        existResourceNext();
                    }
                }
            } else {
                CourseActivity activity = this;
                new SuperDialog.Builder(this)
                        .setStyleRes(com.dratavia.abc.R.layout.dialog_screen_record_after)
                        .setFullScreen()
                        .setInitView((fragment, v) -> {
                            fragment.getView().findViewById(R.id.record_after_confirm).setOnClickListener(v1 -> {
                                fragment.dismissAllowingStateLoss();
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (mActivity.projectionManager == null) {
                                        mActivity.projectionManager =
                                                (MediaProjectionManager) activity.getSystemService(MEDIA_PROJECTION_SERVICE);
                                    }
                                    // Asks again with the same request code, so the answer returns
                                    // to this method.
                                    activity.startActivityForResult(mActivity.projectionManager.createScreenCaptureIntent(),
                                            1101);
                                }
                            });
                            fragment.getView().findViewById(R.id.record_after_cancle)
                                    .setOnClickListener(new RecordCancelClickListener(activity, fragment));
                            return Unit.INSTANCE;
                        }).show();
            }
        }
    }

    /**
     * On the UI thread, pauses downloads by broadcast, builds the speech services from the JSON
     * and starts recognition; each result is sent to onResultForSpeechServer with isFinished 1 or
     * 0, and volumes to onVoiceVolumeValue. stopVoiceServer sends the matching resume.
     */
    public static String startVoiceServerWithJsonParam(String url) {
        mActivity.runOnUiThread(() -> {
            mActivity.sendBroadcast(new Intent("com.dratavia.abc.huawei.download.pause"));
            JsonHelper params = new JsonHelper(url);
            long begin_time = System.currentTimeMillis();
            List<String> answers = params.getStringList("answers");
            params.getInt("asrMode");
            List<SpeechService> speechServices = new ArrayList<>();
            List<String> speechServer = params.getStringList("speechServers");
            List<String> speechInfos = params.getStringList("speechInfos");
            for (int i = 0; i < speechServer.size(); i++) {
                DrataviaASRParams asrParams = null;
                // Infos pair with servers by index; a server without a matching info gets null
                // params.
                if (speechInfos != null && speechInfos.size() > i) {
                    asrParams = new DrataviaASRParams(new JsonHelper(speechInfos.get(i)).getJsonObject());
                }
                if (speechServer.get(i).equals("xunfeiASR")) {
                    // the xunfei service is only added when the lesson enables it
                    try {
                        // A null lesson or flag throws NullPointerException, which the catch below
                        // swallows, leaving this service out.
                        if (lessonSource.getWithXunFeiASR().intValue() == 1) {
                            speechServices.add(new SpeechService(speechServer.get(i), asrParams));
                        }
                    } catch (NullPointerException ignored) {
                    }
                } else {
                    speechServices.add(new SpeechService(speechServer.get(i), asrParams));
                }
            }
            float vadEOF = params.getFloat("vadEOF");
            SpeechManager.Companion.getInstance().startRecognition(begin_time, it -> {
                boolean isFinished = false;
                if (it.isFinish()) {
                    isFinished = true;
                    // Only finished results are cloned, so lastSpeechData keeps the timings of the
                    // last completed recognition.
                    mActivity.lastSpeechData = it.clone();
                }
                callCocos("onResultForSpeechServer",
                        new JsonHelper().put("content", it.getResult())
                                .put("isFinished", isFinished ? 1 : 0));
                return Unit.INSTANCE;
            }, null, answers, speechServices, "",
                    null, false, vadEOF, 1,
                    mActivity.drataviaAsr2, (volumeValue) -> {
                        callCocos("onVoiceVolumeValue", volumeValue + "");
                        return Unit.INSTANCE;
                    });
        });
        return "";
    }

    /**
     * Cancels the engine and resumes downloads by broadcast, on the UI thread.
     */
    public static String stopVoiceServer(String data) {
        mActivity.runOnUiThread(() -> {
            SpeechManager.Companion.getInstance().cancelEngine();
            mActivity.sendBroadcast(new Intent("com.dratavia.abc.huawei.download.resume"));
        });
        return "";
    }

    /**
     * Broadcasts that Cocos is active and returns request params built from the course_url extra
     * and testIndex, which defaults to 0.
     */
    public static String lessonInfo(String url) {
        mActivity.runOnUiThread(() -> mActivity.sendBroadcast(new Intent("com.dratavia.module.basic.iam.incocos")));
        String requestParams = CourseCameraHelper.buildRequestParams(mActivity.getIntent().getStringExtra("course_url"),
                mActivity.getIntent().getIntExtra("testIndex", 0));
        Logger.debug(requestParams);
        return requestParams;
    }

    /**
     * Returns the frame layout size as JSON and also gives it to the record session, so a 2340 by
     * 1080 layout sets the recorder to width 2340 and height 1080.
     */
    public static String deviceSize(String data) {
        int height = mActivity.mFrameLayout.getHeight();
        int width = mActivity.mFrameLayout.getWidth();
        if (mActivity.cocosRecoderThread != null) {
            mActivity.cocosRecoderThread.setSize(width, height);
        }
        JsonHelper jsonHelper = new JsonHelper();
        return jsonHelper.put("height", height).put("width", width).toJsonString();
    }

    public static String androidPad(String data) {
        // "1" on a pad, "0" otherwise.
        return AppSession.INSTANCE.isPad() ? "1" : "0";
    }

    /**
     * Shows the camera view on the UI thread with the given JSON; changCameraFrame does the same
     * with extra logging.
     */
    public static String createCameraView(String newurl) {
        Logger.debug(newurl);
        sContext.runOnUiThread(() -> {
            setCameraView(newurl);
        });
        return "";
    }

    /**
     * Touches views, so callers run it on the UI thread.
     */
    public static void setCameraView(String newurl) {
        CourseCameraHelper.showCameraView(mActivity, newurl);
    }

    /**
     * Resumes the camera on the UI thread; stopCamera pauses it.
     */
    public static String startCamera(String data) {
        Logger.debug(data);
        sContext.runOnUiThread(() -> {
            CourseCameraHelper.resumeCamera();
        });
        return "";
    }

    public static String stopCamera(String data) {
        Logger.debug(data);
        sContext.runOnUiThread(() -> {
            CourseCameraHelper.pauseCamera();
        });
        return "";
    }

    /**
     * Only the exact string show makes the camera root visible; anything else hides it while
     * keeping its layout space.
     */
    public static String switchCamera(String data) {
        sContext.runOnUiThread(() -> {
            View view = mActivity.mFrameLayout.findViewWithTag("camera_root");
            if (view != null) {
                if ("show".equals(data)) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
        return "";
    }

    public static String changCameraFrame(String newurl) {
        Logger.debug("jdoe:" + newurl);
        CommonKt.writeInfoToLog("COCOS_changCameraFrame:"+newurl, "COCOS");

        sContext.runOnUiThread(() -> {
            setCameraView(newurl);
        });
        return "";
    }

    /**
     * Replaces any existing CourseVideoSurface with a new one configured from the JSON; its
     * callback removes the course_video2 view. The surface is placed on top, like the GL surface
     * from onCreateView.
     */
    public static String  createCourseVideoPlayer(String data) {
        Logger.debug(data);
        sContext.runOnUiThread(()->{
            CourseVideoSurface vp = (CourseVideoSurface) mActivity.mFrameLayout.findViewWithTag(CourseVideoSurface.Companion.getTagName());

            if(vp != null) {
                ViewKt.removeFromParent(vp);
            }

            CourseVideoSurface cvs = new CourseVideoSurface(mActivity,new JsonHelper(data),mActivity.recodeType == 2, () -> {
                CourseVideo cv = (CourseVideo) mActivity.mFrameLayout.findViewWithTag("course_video2");
                if (cv != null) {
                    ViewKt.removeFromParent(cv);
                }
                return Unit.INSTANCE;
            }, null, 0 );

            mActivity.mFrameLayout.addView(cvs);
            cvs.setZOrderOnTop(true);
        });

        return "";
    }

    /**
     * Removes both the course_video2 view and the video surface, whichever exist.
     */
    public static String stopCourseVideoPlayer(String data) {
        sContext.runOnUiThread(()->{
            CourseVideo cv = (CourseVideo) mActivity.mFrameLayout.findViewWithTag("course_video2");
            if(cv != null) {
                ViewKt.removeFromParent(cv);
            }

            CourseVideoSurface  gotView = (CourseVideoSurface) mActivity.mFrameLayout.findViewWithTag(CourseVideoSurface.Companion.getTagName());

            if(gotView != null) {
                ViewKt.removeFromParent(gotView);
            }
        });

        return "";
    }

    /**
     * Creates the tagged CourseVideo on first call and afterwards only reapplies its frame; the
     * view's callback reports onVideoFinished or onVideoBeginRender with the value it passes back
     * as videoUrl.
     */
    public static String createVideoPlayer(String newurl) {
        Logger.debug(newurl);
        sContext.runOnUiThread(() -> {
            CourseVideo cv = (CourseVideo) mActivity.mFrameLayout.findViewWithTag(CourseVideo.Companion.getVideoTag());
            if(cv == null) {
                mActivity.mFrameLayout.addView(
                        cv = new CourseVideo(mActivity, new JsonHelper(newurl), true,
                                mActivity.recodeType == 2,(finished,cid) -> {
                                    if(finished) {
                                        callCocos("onVideoFinished", new JsonHelper().put("videoUrl", cid));
                                    } else {
                                        callCocos("onVideoBeginRender", new JsonHelper().put("videoUrl", cid));
                                    }
                            return Unit.INSTANCE;
                        }));
            } else {
                cv.applyFrame(new JsonHelper(newurl));
            }
        });
        return "";
    }

    /**
     * With a video surface present, course_video2 and the surface both receive the url; otherwise
     * the tagged CourseVideo plays it.
     */
    public static String play(String url) {
        Logger.debug("play:" + url);

        sContext.runOnUiThread(()->{
            CourseVideoSurface cvs = (CourseVideoSurface) mActivity.mFrameLayout.findViewWithTag(CourseVideoSurface.Companion.getTagName());
            if(cvs != null) {
                CourseVideo cv = (CourseVideo) mActivity.mFrameLayout.findViewWithTag("course_video2");
                if(cv != null) cv.play(url);

                cvs.play(url);
            } else {
                CourseVideo cv = (CourseVideo) mActivity.mFrameLayout.findViewWithTag(CourseVideo.Companion.getVideoTag());
                if(cv != null) cv.play(url);
            }
        });
        return "";
    }

    /**
     * No-op when no tagged CourseVideo is attached, as in stop and preload below.
     */
    public static String pause(String data) {
        sContext.runOnUiThread(() -> {
            CourseVideo cv = (CourseVideo)mActivity.mFrameLayout.findViewWithTag(CourseVideo.Companion.getVideoTag());
            if(cv != null) {
                cv.pausePlayer(data);
            }
        });

        return "";
    }


    public static String stop(String data) {
        sContext.runOnUiThread(() -> {
            CourseVideo cv = (CourseVideo)mActivity.mFrameLayout.findViewWithTag(CourseVideo.Companion.getVideoTag());
            if(cv != null) {
                cv.resetPlayer(data);
            }
        });

        return "";
    }

    public static String preload(String url) {
        sContext.runOnUiThread(() -> {
            CourseVideo cv = (CourseVideo)mActivity.mFrameLayout.findViewWithTag(CourseVideo.Companion.getVideoTag());
            if(cv != null) {
                cv.prepareUrl(url);
            }
        });
        return "";
    }

    /**
     * Only show makes the player visible; anything else hides it.
     */
    public static String switchVideoPlayer(String data) {
        sContext.runOnUiThread(() -> {
            CourseVideo cv = (CourseVideo)mActivity.mFrameLayout.findViewWithTag(CourseVideo.Companion.getVideoTag());
            if(cv != null) {
                if ("show".equals(data)) {
                    cv.setVisibility(View.VISIBLE);
                } else {
                    cv.setVisibility(View.INVISIBLE);
                }
            }
        });
        return "";
    }

    /**
     * Finishes without setting a result, unlike learnFinish.
     */
    public static String gameOver(String url) {
        sContext.runOnUiThread(()->{
            mActivity.finish();
        });
        return "";
    }

    /**
     * Divides each timing of the last finished recognition by 1000 as a float, e.g. 2500 becomes
     * 2.5; returns an empty helper's JSON when none has finished.
     */
    public static String getVoiceServerTimeData(String url) {
        JsonHelper helper = new JsonHelper();
        SpeechCallBackBean bean = mActivity.lastSpeechData;
        if (bean != null) {
            helper.put("first_voice_recevied", (float) bean.getFirst_voice_recevied() / 1000)
                    .put("ifly_complated", (float) bean.getIfly_complated() / 1000)
                    .put("ifly_eof", (float) bean.getIfly_eof() / 1000)
                    .put("dratavia_call_end", (float) bean.getDratavia_call_end() / 1000)
                    .put("dratavia_completed", (float) bean.getDratavia_completed() / 1000)
                    .put("wechat_call_end", (float) bean.getWechat_call_end() / 1000)
                    .put("wechat_completed", (float) bean.getWechat_completed() / 1000)
                    .put("judge_net_begin", (float) bean.getJudge_net_begin() / 1000)
                    .put("judge_net_completed", (float) bean.getJudge_net_completed() / 1000)
                    .put("judge_begin", (float) bean.getJudge_begin() / 1000)
                    .put("judge_completed", (float) bean.getJudge_completed() / 1000);
        }
        return helper.toJsonString();
    }

    /**
     * Starts a background text upload to the given bucket and returns straight away.
     */
    public static String uploadTextToCOS(String params) {
        Logger.debug(params);
        JsonHelper jsonHelper = new JsonHelper(params);
        String fileName = jsonHelper.getString("fileName");
        String content = jsonHelper.getString("text");
        String bucket = jsonHelper.getString("bucket");
        /**把文字上传到COS**/
        MediaUploader.INSTANCE.uploadTextInBackground(BaseApplication.Companion.getContext(),
                fileName, content, bucket);
        return "";
    }

    /**
     * Uploads the recorder's answer file rather than the wavPath field.
     */
    public static String uploadVoiceToCOS(String params) {
        JsonHelper jsonHelper = new JsonHelper(params);
        String fileName = jsonHelper.getString("fileName");
        String bucket = jsonHelper.getString("bucket");
        String wavPath = mActivity.drataviaAsr2.getAnswer();
        /**把声辑上传到COS**/
        MediaUploader.INSTANCE.uploadFile(fileName, wavPath, bucket);
        return "";
    }

    /**
     * Returns the path last set through the wavPath callback, or empty before any.
     */
    public static String voiceFilePath(String data) {
        return mActivity.wavPath;
    }

    /**
     * Volatile because the speech callback writes it while the static voiceFilePath reads it,
     * possibly from another thread.
     */
    public volatile String wavPath = "";

    /**
     * On the UI thread, copies the launching intent, adds startTime and fastForward, and finishes
     * with RESULT_OK when finish is 1 and RESULT_CANCELED for any other value.
     */
    public static String learnFinish(String args) {
        sContext.runOnUiThread(() -> {
            JsonHelper jsonHelper = new JsonHelper(args);
            Intent intent = new Intent(mActivity.getIntent());
            intent.putExtra("startTime", jsonHelper.getLong("startTime"));
            intent.putExtra("fastForward", jsonHelper.getInt("fastForward"));
            if (jsonHelper.getInt("finish") == 1) {
                mActivity.setResult(RESULT_OK, intent);
            } else {
                mActivity.setResult(RESULT_CANCELED, intent);
            }
            mActivity.finish();
        });

        return "";
    }

    /**
     * Stores the given number as CatonMonitor's app version.
     */
    public static String updatePageNum(String num) {
        CatonMonitor.INSTANCE.setAppVersion(num);
        return "";
    }

    /**
     * Builds cc.pt.<method>(<json>) and evaluates it on the GL thread, so it can be called from
     * any thread.
     */
    public static void callCocos(final String method, final JsonHelper params) {
        final String js = "cc.pt." + method + "(" + params.toJsonString() + ")";
        sContext.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(js));
    }

    /**
     * The parameter is wrapped in double quotes, e.g. method onAuthRecord with 1 evaluates
     * cc.pt.onAuthRecord("1").
     */
    public static void callCocos(final String method, final String param) {
        sContext.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("cc.pt." + method + "(\"" + param + "\")"));
    }

    /**
     * Download callbacks, also called directly by existResourceNext's animation when startDownload
     * returns a non-empty path.
     */
    DownloadCallback downloadListener = new DownloadCallback() {
        @Override
        public void onComplete(@NotNull String s) {
            Logger.debug("downloadFinish:" + s);
            // Reports the activity's cid, not the callback argument.
            callCocos("onDownloadFinish", new JsonHelper().put("cid", mActivity.cid));
            runOnUiThread(() -> {
                sendDownloadCidBroadcast();
            });
        }

        private void sendDownloadCidBroadcast() {
            Intent intent = new Intent("com.dratavia.abc.huawei.download.cid");
            intent.putExtra("cid", cid);
            sendBroadcast(intent);
        }

        @Override
        public void onError(@NotNull String s, int code, @Nullable Throwable throwable) {
            Logger.debug("downloadError:" + code + " ");
            try {
                if (throwable != null) {
                    String exceptionMsg = CourseCameraHelper.INSTANCE.getStackTraceText(throwable);
                    // Sent only when a throwable exists; any failure building or sending the event
                    // is swallowed so the script is still told below.
                    conn.sendEvent("download_zip_error", new Pair("error", exceptionMsg));
                }
            } catch (Exception ignored) {
            }

            String message = CourseCameraHelper.INSTANCE.getErrorMessage(throwable);
            callCocos("onDownloadError", new JsonHelper().put("cid", mActivity.cid).put("code", code).put("msg",message));
        }

        @Override
        public void onProgress(@NotNull String cid, long progress, long total) {
            // Progress as a fraction, e.g. 30 of 120 gives 0.25; a total of 0 gives NaN or
            // infinity through float division.
            callCocos("onDownloadProgress", new JsonHelper().put("cid", mActivity.cid).put("progress", 1.0f * progress / total));
        }
    };

    /**
     * Starts the lesson download keyed by cid and version into the course path. An empty returned
     * path sends download.pause; otherwise a one-second linear animation reports progress 0 to 1
     * and then calls onComplete. Finally it may schedule the low-end device toast.
     */
    final void existResourceNext() {
        // Type 3 sizes the recorder to the full display rather than the layout size.
        if (recodeType == 3) {
            if (mActivity.cocosRecoderThread != null) {
                mActivity.cocosRecoderThread.setSize(CourseActivity.this.getResources().getDisplayMetrics().widthPixels, CourseActivity.this.getResources().getDisplayMetrics().heightPixels);
            }
        }

        // e.g. resourceVersion 5 and version 2 give 5_2, so a changed version yields a different
        // key.
        String version = lessonSource.getResourceVersion() + "_" + lessonSource.getVersion();
        String downloadDir = StorageUtils.INSTANCE.getCoursePath();
        String path = DownloadManager.Companion.getInstance().startDownload(lessonSource.getResourceUrl(), lessonSource.getCid(),
                version, downloadDir, mActivity.downloadListener);
        boolean empty = path.isEmpty();
        Logger.debug("existResource toDownload :" + empty + "===屏幕录制type:" + recodeType);
        if (empty) {
            Intent intent = new Intent("com.dratavia.abc.huawei.download.pause");
            mActivity.sendBroadcast(intent);
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(animation -> {
                Float value = (Float) animation.getAnimatedValue();
                callCocos("onDownloadProgress", new JsonHelper().put("cid", mActivity.cid).put("progress", value));
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mActivity.downloadListener.onComplete(mActivity.cid);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            valueAnimator.start();
        }

        // Shown while the stored count is below 3, two seconds later; each showing stores the
        // count read at creation plus one.
        if (mActivity.recodeType == -1 && mActivity.showLowPhoneTimes < 3) {
            //低端机提示
            mActivity.mFrameLayout.postDelayed( () -> {
                sContext.runOnGLThread(() ->
                        Cocos2dxJavascriptJavaBridge.evalString(
                                "cc.pt.onShowToast(\"为保证您的学习体验，建议您使用更高性能的设备学习！\",3000)"));

                PreferenceHelper.INSTANCE.putInt("low_times", mActivity.showLowPhoneTimes + 1);
            }, 2000);
        }
    }

    /**
     * Always reports "0".
     */
    public static String existResource(String url) {

        return "0";
    }

    /**
     * Overwrites the lesson's resource url and version from the JSON, then on the UI thread
     * settles the recording mode before existResourceNext runs.
     */
    public static String downloadResource(String url) {
        Logger.debug(url + "====" + mActivity.recodeType);
        JsonHelper jsonHelper = new JsonHelper(url);
        String url02 = jsonHelper.getString("urlString");
        lessonSource.setResourceUrl(url02);
        String version02 = jsonHelper.getString("version");
        lessonSource.setVersion(version02);
        sContext.runOnUiThread(() -> {
            //检查是否录屏，使用哪种录屏
            if (mActivity.recodeType == 0 && mActivity.isScreenRecord) {
                // The chosen type becomes recodeType and is persisted; 0 and 3 notify the script,
                // other values start the download without an onAuthRecord call.
                new CheckPhoneDialog().show(mActivity.getSupportFragmentManager(), t -> {
                    mActivity.recodeType = t;
                    if (t == 0){
                        callCocos("onAuthRecord","0");
                    } else if (t == 3) {
                        callCocos("onAuthRecord","1");
                    }
                    mActivity.existResourceNext();
                    PreferenceHelper.INSTANCE.putInt(CourseActivity.KEY_RECODER_TYPE, t);
                    return Unit.INSTANCE;
                });
            } else if (mActivity.recodeType == 3 && mActivity.isScreenRecord) {
                // The download continues in onActivityResult once the capture request returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mActivity.projectionManager = (MediaProjectionManager) mActivity.getSystemService(MEDIA_PROJECTION_SERVICE);
                    mActivity.startActivityForResult(mActivity.projectionManager.createScreenCaptureIntent(),
                            1101);
                }
            } else {
                // Recording on with a type other than 0 or 3 starts the download without telling
                // the script.
                if (!mActivity.isScreenRecord) {
                    callCocos("onAuthRecord", "0");
                }
            	mActivity.existResourceNext();
            }
        });
        return "";
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        try {
            // Not registered when initView returned early, in which case this throws.
            unregisterReceiver(globalBroadcast);
        } catch (Exception ignored) {}
        if (cocosRecoderThread != null) {
            cocosRecoderThread.release();
        }
        CommonKt.writeInfoToLog("cocos界面销毁", "COCOS");
        Intent intent = new Intent("com.dratavia.abc.huawei.cocos.duration");
        intent.putExtra("duration", System.currentTimeMillis() - openTime);
        sendBroadcast(intent);

        Log.appenderFlush(false);
        Log.appenderClose();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (imageReader != null) {
                imageReader.close();
            }
            if (mediaProjection != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaProjection.stop();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void addBackImage(FrameLayout layout) {
        // Only pads get the stretched full-size background image.
        if (AppSession.INSTANCE.isPad()) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            iv.setImageResource(com.dratavia.abc.R.drawable.cocos_bac);

            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            layout.addView(iv);
        }
    }

    /**
     * Bound in onStart and onRestart, unbound in onStop; receives ASR error codes and download
     * error events.
     */
    RoomServiceConnection conn = new RoomServiceConnection();

    @Override
    protected void onStart() {
        super.onStart();
        if (lessonSource == null) {
            return;
        }
        Intent intent = new Intent(this, RoomService.class);
        intent.putExtra("cid", cid);
        intent.putExtra("mp4url", lessonSource.getVideoListUrl());

        bindService(intent, conn, BIND_AUTO_CREATE);
        openTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        callCocos("onAppDidEnterBackground", "");
        try {
            // Wrapped because the service is not bound when onStart returned early.
            unbindService(conn);
        } catch (Exception ignored) {}
        CourseCameraHelper.pauseCamera();

        CommonKt.writeInfoToLog("cocos界面关闭", "COCOS");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        callCocos("onAppWillEnterForeground", "");
        Intent intent = new Intent(this, RoomService.class);
        intent.putExtra("cid", cid);
        intent.putExtra("mp4url", lessonSource.getVideoListUrl());

        bindService(intent, conn, BIND_AUTO_CREATE);
        CourseCameraHelper.resumeCamera();
        openTime = System.currentTimeMillis();
        CommonKt.writeInfoToLog("cocos界面打开", "COCOS");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null when initView returned early, so no template is loaded.
        if (mPresenter != null) {
            mPresenter.loadTemplate();
        }
        Intent intent = new Intent("com.dratavia.module.basic.cocos.resume");
        sendBroadcast(intent);
    }

    @Override
    public void onPCM(@NotNull byte[] pcm) {
        if (cocosRecoderThread == null) {
            return;
        }
        cocosRecoderThread.writeAudio(pcm);
    }

    @Override
    public void readyToStart(@NotNull Function0<Unit> runnable) {
        if (cocosRecoderThread == null) {
            runnable.invoke();
            return;
        }
        cocosRecoderThread.setFinishCallback(() -> {
            runnable.invoke();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void asrFinish() {
        if (cocosRecoderThread == null) {
            return;
        }
        cocosRecoderThread.sendPing();
    }

    /**
     * Broadcasts the given cid on the download.cid action.
     */
    public static String downloadVideos(String data) {
        Intent intent = new Intent("com.dratavia.abc.huawei.download.cid");
        intent.putExtra("cid", data);
        mActivity.sendBroadcast(intent);
        return "";
    }

    /**
     * Sends the download.clear action.
     */
    public static String pauseDownload() {
        Intent intent = new Intent("com.dratavia.abc.huawei.download.clear");
        mActivity.sendBroadcast(intent);
        return "";
    }

    /**
     * Sends the first pair value as progress and the second as remainTime.
     */
    public static String fetchDownloadProgress(String data) {
        mActivity.runOnUiThread(() -> {
            Pair<Float, Long> progress = DownloadManager.Companion.getInstance().getProgress(data);
            callCocos("onVideoDownloadProgress", new JsonHelper().put("progress", progress.getFirst()).put("remainTime", progress.getSecond()));
        });
        return "";
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.appenderFlush(false);

    }

    @Override
    public void wavPath(@Nullable String path) {
        mActivity.wavPath = path;
    }

    /**
     * Hands the url to the helper and returns at once.
     */
    public static String addFreezingURLRequst(String url)  {
        CourseCameraHelper.INSTANCE.downloadCourseUrl(mActivity, url);
        return "";
    }
}
