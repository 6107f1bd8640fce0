/*
 * Takes frames written into a SurfaceTexture-backed Surface and redraws them onto an encoder's
 * input surface, thinned to a target frame rate and with a watermark drawn on top. All GL work
 * runs on one Looper thread: startGetDataThread starts it and waits for its handler, after which
 * createVirtualDisplay, release and shutdown post messages that the thread handles in order.
 * createVirtualDisplay builds the EGL context, an external texture and its SurfaceTexture, exposes
 * a Surface through the static mSurface, and wakes any waiters on mSyncLock. Each available frame
 * then passes through frameAvailableSoon, which either drops it or blits it.
 */
package com.rallaria.pandora.srp.media.record;

import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

/**
 * 处理屏幕录制的线程
 */
public class GetScreenData {

    private static final String TAG = "PSR GetScreenData";
    private static final boolean DEBUG = false;
    private GetDataThread mGetDataThread;
    /**
     * Notified at the end of every createVirtualDisplay attempt, whether it succeeded or not, so a
     * thread waiting on it is woken in either case.
     */
    public static final Object mSyncLock = new Object();
    /**
     * Static, so getSurface on any instance returns the Surface made by the most recent
     * createVirtualDisplay. It is null before that call and after release.
     */
    private static Surface mSurface;
    /**
     * The minimum interval between kept frames in microseconds.
     */
    private static int mFrameInterval = 30;
    public static boolean dropFrame = false;

    public Surface getSurface(){
        return mSurface;
    }

    public GetScreenData(MediaProjection mediaProjection,int width, int height, int dpi, Surface encoderSurface, MediaEncoder.MediaEncoderListener listener) {
        // Creates the worker thread without starting it.
        mGetDataThread = new GetDataThread(mediaProjection,width, height, dpi, encoderSurface,listener);
        int expectFrameRate = UserSettings.getInt(100025,30);
        // Microseconds per frame: setting 100025 defaults to 30, which gives 1000000/30 = 33333
        // µs. Because the field is static, the last constructed instance sets it for every
        // instance.
        mFrameInterval = 1000*1000/expectFrameRate;
    }
    /**
     * start the processing the OGL display thread.
     */
    public void startGetDataThread() {
        if(mGetDataThread!=null){
            // waitUntilReady blocks until run has built the handler, so the posting methods below
            // can call getHandler without hitting the "not ready" exception.
            mGetDataThread.start();
            mGetDataThread.waitUntilReady();
        }
    }

    public void createVirtualDisplay(){
        LogUtil.d(TAG, "createVirtualDisplay");
        // This only posts a message; the setup runs later on the worker thread, and mSyncLock is
        // notified when it finishes.
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_CREATE_VIRTUAL_DISPLAY));
    }


    public void release(){
        LogUtil.d(TAG, "release");
        // Cleared at once on the caller's thread, while the GL teardown itself runs later on the
        // worker thread.
        dropFrame = false;
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_RELEASE));
    }

    public void shutdown(){
        LogUtil.d(TAG, "shutdown");
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_SHUTDOWN));
        // join waits for the looper to quit and run to return. Resources are freed only by
        // release, which is handled first only if it was posted before shutdown.
        try {
            mGetDataThread.join();
        } catch (InterruptedException ie) {
            LogUtil.w(TAG, "Encoder thread join() was interrupted", ie);
        }
    }

    private static class GetDataThread extends Thread {

        MediaProjection mMediaProjection;
        int mWidth;
        int mHeight;
        int mDensity;
        Surface mInputSurface;
        protected final MediaEncoder.MediaEncoderListener mListener;

        private final Object mLock = new Object();
        private VirtualDisplay mDisplay;
        private EglCore mEglCore;
        private OffscreenSurface mOffscreenSurface;
        private SurfaceTexture mSurfaceTexture;
        private WaterMarkTexture mWaterMarkTexture;
        private FullFrameRect mFullFrameBlit;
        private int mTextureId;
        private WindowSurface mEncoderSurface;
        private GetDataHandler mHandler;
        /**
         * Also guarded by mLock. It is set only after mHandler exists, so a true value means the
         * handler can be used.
         */
        private volatile boolean mReady = false;
        private final float[] mTmpMatrix = new float[16];
        private long mLastFrameTime = 0L;
        private boolean hasDropFirst = true;
        /**
         * Tolerance in µs used by the frame-rate filter in frameAvailableSoon.
         */
        private static final long TIME_RANGE = 20000L;


        public GetDataThread(MediaProjection mediaProjection,int width, int height, int dpi, Surface encoderSurface, MediaEncoder.MediaEncoderListener listener){
            mListener = listener;
            mMediaProjection = mediaProjection;
            mWidth = width;
            mHeight = height;
            mDensity = dpi;
            mInputSurface = encoderSurface;
        }

        /**
         * thread entry point.
         */
        public void run() {
            Looper.prepare();
            // The handler is created after Looper.prepare on this thread, so every message, and
            // therefore every GL call, runs here where the EGL context is current.
            mHandler = new GetDataHandler(this);
            LogUtil.d(TAG, "thread ready");
            synchronized (mLock) {
                mReady = true;
                mLock.notify();
            }
            Looper.loop();
            // After the looper quits, getHandler throws again, so no further messages can be
            // posted through it.
            synchronized (mLock) {
                mReady = false;
                mHandler = null;
            }
            LogUtil.d(TAG, "looper quit");
        }

        /**
         * waits for the handler to be initialized
         */
        public void waitUntilReady() {
            synchronized (mLock) {
                while (!mReady) {
                    try {
                        // An interrupt is ignored and the wait resumes, so this returns only once
                        // mReady is true.
                        mLock.wait();
                    } catch (InterruptedException ie) { /* not expected */ }
                }
            }
        }

        public GetDataHandler getHandler() {
            synchronized (mLock) {
                if (!mReady) {
                    throw new RuntimeException("not ready");
                }
            }
            return mHandler;
        }

        void shutdown() {
            LogUtil.d(TAG, "shutdown");
            // quit drops any messages still queued behind this one; loop then returns and run
            // ends.
            Looper.myLooper().quit();
        }

        /**
         * Prepares window surface and GL state.
         */
        public void createVirtualDisplay() {

            final int width = mWidth;
            final int height = mHeight;

            try {
                try {
                    // No shared context is passed, because the only texture sampled here is
                    // created on this thread.
                    mEglCore = new EglCore(null, 1);
                    mOffscreenSurface = new OffscreenSurface(mEglCore, width, height);
                } catch (Exception e) {
                    mListener.onOffScreenSurfaceFail();
                    LogUtil.e(TAG,"new OffscreenSurface Exception"+e.getMessage());
                    return;
                }
                // The context must be current before the blit program and the texture below are
                // created.
                mOffscreenSurface.makeCurrent();
                mFullFrameBlit = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();
                mSurfaceTexture = new SurfaceTexture(mTextureId);
                // Producers writing into mSurface get buffers at the encode size.
                mSurfaceTexture.setDefaultBufferSize(width, height);
                mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        frameAvailableSoon();
                    }
                });
                //后续录制可能会用到的Surface
                mSurface = new Surface(mSurfaceTexture);

                try {
                    mEncoderSurface = new WindowSurface(mEglCore, mInputSurface, false);

                    // A failure here, like a failure creating the window surface, reports
                    // onCreateWindowSurfaceFail and leaves onStartSuccess uncalled.
                    mWaterMarkTexture = new WaterMarkTexture(width, height);
                } catch (Exception e) {
                    mListener.onCreateWindowSurfaceFail();
                    LogUtil.e(TAG,"new WindowSurface Exception"+e.getMessage());
                    return;
                }

                mListener.onStartSuccess();
            } finally {
                // Runs on every exit path, including both early returns.
                synchronized (mSyncLock) {
                    try {
                        mSyncLock.notify();
                    } catch (Exception e) {
                        LogUtil.e(TAG,"syncLock error"+e.getMessage());
                    }
                }
            }
        }



        public void frameAvailableSoon() {
            // After release sets mSurfaceTexture to null, late callbacks return here instead of
            // touching freed objects.
            if(mSurfaceTexture == null){
                LogUtil.w(TAG, "frameAvailableSoon, released already.");
                return;
            }

            boolean skipFrame = false;

            // Each kept frame takes the next slot, mFrameInterval µs after the last one, and the
            // slot never trails the frame by more than TIME_RANGE µs. A frame is kept once it
            // comes less than TIME_RANGE before its slot, and the first frame is always kept. For
            // example, a 60 fps source (about 16667 µs apart) with a 33333 µs interval keeps every
            // second frame, also when jitter brings it a little early.
            final long  curusec = System.nanoTime() / 1000;
            if (mLastFrameTime == 0) {
                mLastFrameTime = curusec;
            } else {
                final long delta = curusec - mLastFrameTime;

                if (delta < mFrameInterval - TIME_RANGE) {
                    skipFrame = true;
                }else {
                    // For example, with a 33333 µs interval, if the last slot was 100000 and a
                    // frame arrives at 300000 after a stall, the slot becomes max(133333, 280000)
                    // = 280000. It catches up at once instead of keeping a burst of frames until
                    // the slot reaches the present.
                    mLastFrameTime = Math.max(mLastFrameTime + mFrameInterval, curusec - TIME_RANGE);
                }
            }



            // Called even for a skipped frame, because the SurfaceTexture must consume each buffer
            // to latch the newest one and keep frames arriving.
            mSurfaceTexture.updateTexImage();
            if(skipFrame){
                return;
            }

            try {
                // The blit uses the SurfaceTexture's own transform, and its timestamp rather than
                // the wall clock becomes the presentation time, so encoded timing follows the
                // producer.
                mSurfaceTexture.getTransformMatrix(mTmpMatrix);

                // 使用录制用的WindowSurface
                WindowSurface encoderSurface = mEncoderSurface;
                encoderSurface.makeCurrent();
                GLES20.glViewport(0, 0, mWidth, mHeight);

                mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
                // Drawn after the frame so the watermark lands on top.
                mWaterMarkTexture.draw();
                encoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());
                encoderSurface.swapBuffers();
            }catch (Exception e){
                LogUtil.e(TAG,"frameAvailableSoon exception");
            }
        }


        public void release() {

            LogUtil.d(TAG, "release");

            // Objects drawn on the context go first, then the Surface and SurfaceTexture, the
            // texture id is marked invalid with -1, then the blit program, and last the offscreen
            // surface and EglCore that everything else was created on. Each step is null-checked,
            // so a second release is harmless.
            if (mWaterMarkTexture != null) {
                mWaterMarkTexture.release();
                mWaterMarkTexture = null;
            }

            if (mDisplay != null) {
                mDisplay.release();
                mDisplay = null;
            }

            if (mEncoderSurface != null) {
                mEncoderSurface.release();
                mEncoderSurface = null;
            }

            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }

            mTextureId = -1;

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
        }

        /**
         * Handles encoder state change requests.  The handler is created on the encoder thread.
         */
        private static class GetDataHandler extends Handler {
            public static final int MSG_SHUTDOWN = 4;
            public static final int MSG_RELEASE = 3;
            public static final int MSG_CREATE_VIRTUAL_DISPLAY = 2;
            /**
             * Weak so that a queued message does not keep a finished thread reachable; if the
             * thread has been collected, messages are dropped with a warning.
             */
            private WeakReference<GetScreenData.GetDataThread > mWeakThread;

            public GetDataHandler(GetScreenData.GetDataThread thread) {
                mWeakThread = new WeakReference<GetScreenData.GetDataThread>(thread);
            }

            @Override  // runs on encoder thread
            public void handleMessage(Message msg) {
                int what = msg.what;

                GetScreenData.GetDataThread encoder = mWeakThread.get();
                if (encoder == null) {
                    LogUtil.w(TAG, "handleMessage:z weak ref is null");
                    return;
                }
                switch (what) {
                    case MSG_CREATE_VIRTUAL_DISPLAY:
                        encoder.createVirtualDisplay();
                        break;
                    case MSG_RELEASE:
                        encoder.release();
                        break;
                    case MSG_SHUTDOWN:
                        encoder.shutdown();
                        break;
                    default:
                        // An unknown code throws on the worker thread itself.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }

    }
}
