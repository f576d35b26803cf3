/* Stand-in for Cocos2d-x's Cocos2dxActivity: a FragmentActivity laying out the frame and the subclass's GL view, running "GL thread" work on a thread of its own; no Cocos engine or renderer runs. */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class Cocos2dxActivity extends FragmentActivity {

    protected static Cocos2dxActivity sContext;

    public FrameLayout mFrameLayout;
    private Cocos2dxGLSurfaceView glSurfaceView;
    private HandlerThread glThread;
    private Handler glHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        glThread = new HandlerThread("GLThread");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        initView();
    }

    protected void initView() {
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addBackImage(mFrameLayout);
        glSurfaceView = onCreateView();
        mFrameLayout.addView(glSurfaceView);
        setContentView(mFrameLayout);
    }

    protected void addBackImage(FrameLayout layout) {
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        // This posts to the activity's own HandlerThread, not to the GL surface's render thread as
        // Cocos2d-x does, so no EGL context is current for the runnable.
        glHandler.post(runnable);
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets runnables that are already due finish, and anything posted after this is
        // dropped.
        glThread.quitSafely();
        super.onDestroy();
    }

    /** Picks the first config with at least the requested sizes, else the first offered. */
    public static class Cocos2dxEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

        private final int[] attributes;

        public Cocos2dxEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
            attributes = new int[]{redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] count = new int[1];
            egl.eglGetConfigs(display, null, 0, count);
            EGLConfig[] configs = new EGLConfig[count[0]];
            egl.eglGetConfigs(display, configs, count[0], count);
            int[] names = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};
            int[] value = new int[1];
            for (EGLConfig config : configs) {
                boolean fits = true;
                for (int i = 0; i < names.length && fits; i++) {
                    fits = egl.eglGetConfigAttrib(display, config, names[i], value) && value[0] >= attributes[i];
                }
                if (fits) return config;
            }
            return configs.length > 0 ? configs[0] : null;
        }
    }
}
