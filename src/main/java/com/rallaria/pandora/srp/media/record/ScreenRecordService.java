/*
 * Records the screen through a MediaProjection built from the result code and data carried in the
 * start intent, feeding a screen video encoder and an optional audio encoder into one muxer.
 * startRecord builds the projection, muxer, encoders and duration timer while holding the shared
 * sSync lock. If any step fails, it reports through mSRListener and then tears down with
 * stopRecord. stopRecord, pauseRecord and resumeRecord act on the same muxer under that lock, and
 * a projection callback reports a stop that comes from outside.
 */
package com.rallaria.pandora.srp.media.record;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenRecordService extends RecordService {
    private static final String TAG = "PSR ScreenRecordService";
    /**
     * Projection from the latest startRecord; it outlives stopRecord and is stopped and replaced
     * only when the next start runs.
     */
    private MediaProjection mProjection;
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Held as Object and cast to MediaProjection.Callback at each use; it is set when registered
     * and set back to null when unregistered, so a new callback is made for each new projection.
     */
    private Object mMediaProjectionCB;
    /**
     * Wall-clock time of the latest projection request; onStop compares against it to ignore stops
     * that arrive within 500 ms of a start.
     */
    private long mStartTime = 0L;

    /**
     * Gets the projection manager from the given context straight away rather than waiting for
     * onCreate.
     */
    public ScreenRecordService(Context context) {
        super(context);
        LogUtil.v(TAG, "ScreenRecordService start");
        mMediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Leaves mMediaProjectionManager null until onCreate fills it, so startRecord must not run
     * before onCreate.
     */
    public ScreenRecordService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void startRecord(Intent intent) {
        synchronized (sSync) {
            // The notification channel is created first only when the target SDK is above 28 and
            // the device runs API 34 or later.
            if (SRCommon.getTargetSdkVer() > 28) {
                if (Build.VERSION.SDK_INT >= 34) {
                    super.createNotificationChannel();
                }
            }
            String errorMsg = "";
            // With no muxer the service is idle and this call starts recording; with a muxer
            // already present, the call ends the running recording instead.
            if (mMuxer == null) {
                // The result code and this same intent are both passed to getMediaProjection
                // below, so the intent must carry the projection grant data.
                int resultCode = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", 0);
                String videoPath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int videoBitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int videoWidth = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int videoHeight = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                int audioSource = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                mType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);
                logVideoConfig(videoBitRate, videoWidth, videoHeight, videoPath);
                try {
                    // A projection left from an earlier session has its callback detached before
                    // it is stopped, so its stop cannot be reported as an interruption of the new
                    // recording.
                    if (mProjection != null) {
                        if (mMediaProjectionCB != null) {
                            mProjection.unregisterCallback((MediaProjection.Callback) mMediaProjectionCB);
                            mMediaProjectionCB = null;
                        }
                        mProjection.stop();
                        mProjection = null;
                        LogUtil.i(TAG, "mProjection is closed!");
                    }

                    mProjection = mMediaProjectionManager.getMediaProjection(resultCode, intent);

                    mStartTime = System.currentTimeMillis();
                    if (mProjection != null) {
                        if (mMediaProjectionCB == null) {
                            // Reports an outside stop only after 500 ms of recording. For example,
                            // a stop 300 ms after the start is ignored, while one 2000 ms after
                            // reports result 2 with code 1006.
                            mMediaProjectionCB = new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    super.onStop();
                                    long duration = System.currentTimeMillis() - mStartTime;
                                    if (mSRListener != null && duration > 500) {
                                        mSRListener.onRecordResult(2, 1006, "interrupted by other recorder");
                                    }
                                }
                            };
                            mProjection.registerCallback((MediaProjection.Callback) mMediaProjectionCB, null);
                        }
                        // Screen density from the app context goes to the screen encoder along
                        // with the requested width, height and bit rate.
                        int density = SRCommon.getContext().getResources().getDisplayMetrics().densityDpi;
                        LogUtil.v(TAG, "startRecording:");
                        // The video encoder and any audio encoder are attached to the muxer before
                        // prepare and startRecording are called on it.
                        mMuxer = new MediaMuxerWrapper(videoPath, mMediaMuxerListener);
                        mMediaEncoder = new MediaScreenEncoder(mMuxer, mMediaEncoderListener,
                                mProjection, videoWidth, videoHeight, density, videoBitRate);
                        mMediaEncoder.start("GR-ScreenEncoder");
                        AudioRecorder audioRecorder = null;
                        // Chooses the Wwise recorder only when in-game music is supported and both
                        // the audio source and the engine type equal 2. Otherwise the system
                        // recorder is used if user setting 100027, read with fallback true, allows
                        // it.
                        if (DefaultSettings.getInstance().getSupportMusicInGame() &&
                                audioSource == 2 &&
                                audioEngineType == 2) {
                            audioRecorder = new WwiseAudioRecorder();
                            LogUtil.i(TAG, "use wwise audio recorder");
                        }

                        if (UserSettings.getBoolean(100027, true)
                                && audioRecorder == null
                        ) {
                            audioRecorder = new SystemAudioRecord();
                        }

                        // The audio encoder starts only if init succeeds. A recorder that failed
                        // init is stopped and released, and the listener is told audio failed
                        // while video recording goes on.
                        if (audioRecorder != null && audioRecorder.init()) {
                            new MediaAudioEncoder(mMuxer, mMediaEncoderListener, audioRecorder).start("GR-AudioEncoder");
                        } else {
                            if (audioRecorder != null) {
                                audioRecorder.stop();
                                audioRecorder.release();
                            }
                            mMediaEncoderListener.onAudioRecordFail();
                        }
                        mMuxer.prepare();
                        mMuxer.startRecording();
                        // The counter restarts at 0 and ticks once a second after a one-second
                        // delay. The task cancels its own timer once mDurationS reaches
                        // mDefaultMinDurationMS / 1000 in integer division, so 3000 or 3500 ms
                        // both stop it after the third tick.
                        mDurationS = 0;
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (sSync) {
                                    mDurationS++;
                                    if (mDurationS >= mDefaultMinDurationMS / 1000 && mTimer != null) {
                                        mTimer.cancel();
                                        mTimer = null;
                                    }
                                }
                            }
                        }, 1000, 1000);
                        mIsMuxerSuccess = true;
                    }
                } catch (IOException e) {
                    errorMsg = e.getMessage();
                    LogUtil.e(TAG, "startScreenRecord:", e);

                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    LogUtil.e(TAG, "mMediaProjection stop fail:" + e.getMessage());
                } catch (Throwable e) {
                    errorMsg = e.getMessage();
                } finally {
                    // While the flag is false, failure is reported with code 1003 and stopRecord
                    // undoes whatever part of the setup was built.
                    if (!mIsMuxerSuccess) {
                        if (mSRListener != null) {
                            mSRListener.onRecordResult(1, 1003, errorMsg);
                        }
                        stopRecord();
                    }
                }
            } else {
                stopRecord();
            }
        }
    }

    @Override
    public void stopRecord() {
        synchronized (sSync) {
            // Only the callback is detached here; the projection stays open until the next
            // startRecord stops it.
            if (mProjection != null && mMediaProjectionCB != null) {
                mProjection.unregisterCallback((MediaProjection.Callback) mMediaProjectionCB);
                mMediaProjectionCB = null;
            }
            if (mMuxer != null) {
                mMuxer.stopRecording();
                mMuxer = null;
            }
            if (mMediaEncoder != null) {
                // The encoder reference is only dropped here; it is never stopped directly.
                mMediaEncoder = null;
            }
            // Cancels the duration timer if it has not already cancelled itself.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void pauseRecord() {
        synchronized (sSync) {
            // Does nothing when no muxer exists, which is also how resumeRecord behaves.
            if (mMuxer != null) {
                mMuxer.pauseRecording();
            }
        }
    }

    @Override
    public void resumeRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.resumeRecording();
            }
        }
    }

    /**
     * Empty, because this service does not take rendered frames or textures; the projection is
     * handed to the screen encoder instead.
     */
    @Override
    public void onPostRender() {

    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {

    }
}
