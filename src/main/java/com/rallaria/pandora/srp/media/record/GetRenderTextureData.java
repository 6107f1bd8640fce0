/*
 * Feeds rendered frames into an encoder input Surface on a dedicated worker thread, using either
 * an OpenGL ES blit or a Vulkan SDK render path chosen by setting 103202, where 11 means Vulkan.
 * Callers post work by offering longs into mLBQ: onPostRender queues the current texture id after
 * each render, and createEncoderBlitWinSurface, release and shutdown queue negative control codes.
 * The worker takes these items in order, so on the OpenGL path the window surface must be created
 * before any frame can be drawn, and shutdown ends the loop. Setup results are reported through
 * the static encoder listener.
 */
package com.rallaria.pandora.srp.media.record;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class GetRenderTextureData extends GetData{
    /**
     * The three codes form the contiguous range -3..-1, which setCaptureTexture relies on when it
     * keeps control codes and drops everything else from the queue.
     */
    private static final long CREATE_BLIT_WIN_SURFACE = -1;
    private static final long RELEASE = -2;
    private static final long SHUT_DOWN = -3;
    private static final String TAG = "PSR GetRenderTextureData";
    /**
     * Each instance has its own queue, read by its own thread. Negative values are control codes
     * and are tested before the texture-id branch in run(); any other nonzero value is a texture
     * id to draw.
     */
    private final LinkedBlockingQueue<Long> mLBQ = new LinkedBlockingQueue<>();

    private GetDataThread mGetDataThread;
    private Surface mSurface;
    /**
     * Texture id that onPostRender queues; 0 means not yet known, and in that case it is re-read
     * lazily from setting 102202.
     */
    private long mTextureId = 0;
    /**
     * The field is static, which means each new instance replaces the listener for all of them.
     */
    private static MediaEncoder.MediaEncoderListener mListener;

    /**
     * Builds the worker thread but does not start it. On the Vulkan path the SDK is given the
     * codec surface and the render-target image only when the id, width (103204) and height
     * (103205) are all nonzero; otherwise it only logs, and setCaptureTexture repeats the same
     * registration when the id changes.
     */
    public GetRenderTextureData(int width, int height, Surface surface, MediaEncoder.MediaEncoderListener listener) {
        mListener = listener;
        mGetDataThread = new GetDataThread(width,height, surface);
        mTextureId = UserSettings.getLong(102202,0);
        mSurface = surface;
        LogUtil.e(TAG, "===========mTextureId:" + mTextureId);
        int renderInterface = UserSettings.getInt(103202,10);
        // 11 selects the Vulkan path
        if (renderInterface == 11) {
            int texWidth = UserSettings.getInt(103204, 0);
            int texHeight = UserSettings.getInt(103205, 0);
            if (mTextureId == 0 || texWidth == 0 || texHeight == 0) {
                LogUtil.e(TAG,"TextureId:" + mTextureId + " texWidth:" + texWidth + " texHeight:" + texHeight + " not satisfy");
            } else {
                VulkanRTSdk.getInstance().SetCodecSurface(surface);
                VulkanRTSdk.getInstance().SetRTVkImage(mTextureId, texWidth, texHeight);
            }
        }
    }

    /**
     * start the Processing the OGL window display thread.
     */
    public void startGetDataThread() {
        // Thread.start throws if it is called twice on the same thread; that exception is caught
        // and logged here, so a second call has no effect.
        try {
            if(mGetDataThread!=null){
                mGetDataThread.start();
            }
        }catch (Exception e){
            LogUtil.e(TAG,e.getMessage());
        }
    }

    public void pause() {
        // The setting is read on every call, unlike the worker's cached isVulkan, so pause and
        // resume follow the current value; on the OpenGL path they do nothing.
        int renderInterface = UserSettings.getInt(103202,10);
        if (renderInterface == 11) {
            LogUtil.e(TAG, "RenderPause");
            VulkanRTSdk.getInstance().Pause();
        }
    }

    public void resume() {
        int renderInterface = UserSettings.getInt(103202,10);
        if (renderInterface == 11) {
            VulkanRTSdk.getInstance().Resume();
        }
    }

    /**
     * write the message to the LinkedBlockingQueue
     */
    public void release() {
        // Pending frames and control codes are discarded first, so the release runs next instead
        // of after a backlog of stale frames. The worker keeps running afterwards and waits for
        // further items.
        mLBQ.clear();
        mLBQ.offer(RELEASE);
    }

    public void shutdown() {
        // The queue is not cleared first, so shutdown waits behind anything already queued, and
        // items queued after it are never taken.
        mLBQ.offer(SHUT_DOWN);
    }


    public void createEncoderBlitWinSurface() {
        mLBQ.offer(CREATE_BLIT_WIN_SURFACE);
    }

    @Override
    public void onPostRender() {
        // If the id was 0 at construction, each render retries setting 102202; until that yields a
        // nonzero id, nothing is queued and the worker draws nothing.
        if(mTextureId==0){
            mTextureId = UserSettings.getLong(102202, 0);
        }
        if (mTextureId != 0) {
            // One item is queued per render, and offer on this unbounded queue never blocks, so a
            // slow worker lets frames pile up until release or an id change removes them.
            mLBQ.offer(mTextureId);
        }
    }

    public void setCaptureTexture(long id, int width, int height) {
        // This only acts on a change of id. Frames already queued under the old id are dropped;
        // queued control codes stay.
        if (mTextureId != id) {
            mTextureId = id;
            LogUtil.d(TAG, "changeCaptureTexture: mTextureId:" + mTextureId);
            for (Iterator<Long> it = mLBQ.iterator(); it.hasNext(); ) {
                long value = it.next();
                if (value > CREATE_BLIT_WIN_SURFACE || value < SHUT_DOWN) {
                    it.remove();
                }
            }
            // This is the same Vulkan registration as in the constructor, now using the new id and
            // the stored encoder surface.
            int renderInterface = UserSettings.getInt(103202,10);
            if (renderInterface == 11) {
                int texWidth = UserSettings.getInt(103204, 0);
                int texHeight = UserSettings.getInt(103205, 0);
                if (mTextureId == 0 || texWidth == 0 || texHeight == 0) {
                    LogUtil.e(TAG,"TextureId:" + mTextureId + " texWidth:" + texWidth + " texHeight:" + texHeight + " not satisfy");
                } else {
                    VulkanRTSdk.getInstance().SetCodecSurface(mSurface);
                    VulkanRTSdk.getInstance().SetRTVkImage(mTextureId, texWidth, texHeight);
                }
            }
        }
    }

    private class GetDataThread extends Thread {
        /**
         * Set to identity once and never changed, so every OpenGL blit uses the same matrix.
         */
        private final float[] mTmpMatrix = new float[16];
        private WindowSurface mEncoderBlitWinSurface;
        Surface mEncoderSurface;
        int mWidth;
        int mHeight;
        private EglCore mEglCore;
        private OffscreenSurface mOffscreenSurface;
        private FullFrameRect mFullFrameBlit;
        /**
         * Fixed when the thread is constructed, so changing setting 103202 later does not switch
         * this thread's path.
         */
        private boolean isVulkan;

        public GetDataThread(int width, int height, Surface encoderSurface){
            mWidth = width;
            mHeight = height;
            mEncoderSurface = encoderSurface;
            Matrix.setIdentityM(mTmpMatrix, 0);
            isVulkan = UserSettings.getInt(103202,10) == 11;
        }
        @Override
        public void run() {
            try {
                while (true) {
                    // take blocks until an item arrives. The loop ends only on SHUT_DOWN or on an
                    // interrupt, which is caught below and ends run.
                    long value = mLBQ.take();
                    if(value == CREATE_BLIT_WIN_SURFACE){
                        // This resolves to the inner thread's own method, not the outer one that
                        // only enqueues the code, so the setup runs directly on this thread.
                        createEncoderBlitWinSurface();
                    }else if(value == RELEASE) { // if is release message
                        // This also calls the inner thread's own release, which frees GL or Vulkan
                        // resources without leaving the loop; on the OpenGL path mEglCore is null
                        // again afterwards, so a later create code rebuilds everything.
                        release();
                    } else if(value == SHUT_DOWN){
                        break;
                    }else if(value!=0){ // if textureId is 0, no draw
                        drawFrameToEncoderSurface(value);
                    }
                }
            } catch (InterruptedException e) {
                LogUtil.d(TAG, "Error:" + e.getMessage());
            }
        }

        public void release_Vulkan() {
            VulkanRTSdk.getInstance().CleanUp();
        }

        /**
         * The surfaces and the blit program are freed before the EglCore they were created with.
         * Each step is null-checked and nulls its field, so repeated calls are harmless.
         */
        public void release_OpenGL() {
            if (mEncoderBlitWinSurface != null) {
                mEncoderBlitWinSurface.release();
                mEncoderBlitWinSurface = null;
            }
            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }
            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }
            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
        }

        public void release() {
            if (isVulkan) {
                release_Vulkan();
            } else {
                release_OpenGL();
            }
        }

        /**
         * A false return from Init and an exception are reported through different listener
         * callbacks; onStartSuccess is called only when Init returns true.
         */
        public void createEncoderBlitWinSurface_Vulkan() {
            try {
                boolean ret = VulkanRTSdk.getInstance().Init();
                if (!ret) {
                    mListener.onCreateVulkanDisplayFail();
                    return;
                }
            } catch (Exception e) {
                mListener.onCreateWindowSurfaceFail();
                return;
            }
            mListener.onStartSuccess();
        }

        public void createEncoderBlitWinSurface_OpenGL() {
            // An existing EGL core makes a repeated create code a no-op instead of building a
            // second context.
            if (mEglCore != null) {
                return;
            }

            try {
                // The context stored under setting 102201 is shared with the new one, which lets
                // this thread sample the texture ids queued from the render side.
                EGLContext sharedContext = (EGLContext) UserSettings.getObject(102201);
                mEglCore = new EglCore(sharedContext, 3);
                mOffscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
            } catch (Exception e) {
                mListener.onOffScreenSurfaceFail();
                LogUtil.e(TAG, e.getMessage());
                return;
            }

            try {
                // GL objects can only be created while a context is current on this thread, so the
                // offscreen surface is made current before the blit program is built.
                mOffscreenSurface.makeCurrent();
                int renderType = UserSettings.getInt(103206, 12);
                boolean flipY = UserSettings.getBoolean(103207, false);
                // A value of 12 in setting 103206 picks the plain 2D program; any other value
                // picks the gamma-correcting one, and setting 103207 then selects the Y-flipped
                // variant. For example, 13 with flip set to true gives
                // TEXTURE_2D_GAMMA_CORRECTION_YFLIP.
                if (renderType == 12) {
                    if (flipY) {
                        mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_YFLIP));
                    } else {
                        mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
                    }
                } else {
                    if (flipY) {
                        mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_GAMMA_CORRECTION_YFLIP));
                    } else {
                        mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_GAMMA_CORRECTION));
                    }
                }

                mEncoderBlitWinSurface = new WindowSurface(mEglCore, mEncoderSurface, false);
            } catch (Exception e) {
                mListener.onCreateWindowSurfaceFail();
                return;
            }
            mListener.onStartSuccess();
        }

        public void createEncoderBlitWinSurface() {
            if (isVulkan) {
                createEncoderBlitWinSurface_Vulkan();
            } else {
                createEncoderBlitWinSurface_OpenGL();
            }
        }

        /**
         * Rendering goes through the SDK, which draws the image registered by SetRTVkImage in the
         * constructor or in setCaptureTexture.
         */
        public void drawFrameToEncoderSurface_Vulkan(long textureId) {
            VulkanRTSdk.getInstance().Render();
        }

        public void drawFrameToEncoderSurface_OpenGL(long textureId) {
            try {
                // Frames are skipped silently until createEncoderBlitWinSurface_OpenGL succeeds,
                // because the window surface is the last object it creates. The id is narrowed to
                // int for GL, the presentation time comes from the monotonic clock in nanoseconds,
                // and swapBuffers hands the frame to the encoder Surface.
                if (mEncoderBlitWinSurface != null) {
                    mEncoderBlitWinSurface.makeCurrent();
                    GLES20.glViewport(0, 0, mWidth, mHeight);
                    mFullFrameBlit.drawFrame((int) textureId, mTmpMatrix);
                    mEncoderBlitWinSurface.setPresentationTime(System.nanoTime());
                    mEncoderBlitWinSurface.swapBuffers();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }

        public void drawFrameToEncoderSurface(long textureId) {
            if (isVulkan) {
                drawFrameToEncoderSurface_Vulkan(textureId);
            } else {
                drawFrameToEncoderSurface_OpenGL(textureId);
            }
        }
    }
}
