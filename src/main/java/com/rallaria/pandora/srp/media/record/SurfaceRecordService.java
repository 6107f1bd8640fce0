/*
 * Records rendered frames through a surface-based video encoder and an optional audio encoder,
 * both writing into one muxer. startRecord builds the muxer, encoders and duration timer while
 * holding the shared sSync lock. If any step fails, it reports through mSRListener before calling
 * stopRecord, and a second start while a muxer exists ends the recording instead. onPostRender
 * forwards each frame to the current encoder, and a one-second timer counts seconds up to the
 * minimum duration.
 */
package com.rallaria.pandora.srp.media.record;

import android.content.Intent;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录屏服务 (Surface 编码方式)
 */
public class SurfaceRecordService extends RecordService {
    private static final String TAG = "PSR SurfaceRecordService";

    public SurfaceRecordService() {
        LogUtil.v(TAG, "SurfaceRecordService start");
        // The minimum duration comes from the settings with 2000 passed in; the timer compares
        // whole seconds against it, so a value of 2000 stops the timer after the second tick.
        mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(2000);
    }

    @Override
    public void startRecord(Intent intent) {
        synchronized (sSync) {
            String errorMsg = "";
            // With no muxer the service is idle and this call starts recording; otherwise the call
            // stops the running recording.
            if (mMuxer == null) {
                String videoPath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int videoBitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int videoWidth = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int videoHeight = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                int audioSource = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                mType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);
                logVideoConfig(videoBitRate, videoWidth, videoHeight, videoPath);
                try {
                    LogUtil.v(TAG, "startRecording");
                    mMuxer = new MediaMuxerWrapper(videoPath, mMediaMuxerListener);
                    // The encoder gets only size and bit rate, with no projection or density;
                    // frames reach it later through onPostRender.
                    mMediaEncoder = new MediaSurfaceEncoder(mMuxer, mMediaEncoderListener,
                            videoWidth, videoHeight, videoBitRate);
                    mMediaEncoder.start("GR-SurfaceEncoder");
                    AudioRecorder audioRecorder = null;
                    // Uses the Wwise recorder only when in-game music is supported and both the
                    // source and the engine type equal 2. Otherwise the system recorder is used if
                    // user setting 100027, read with fallback true, allows it.
                    if (DefaultSettings.getInstance().getSupportMusicInGame() &&
                            audioSource == 2 &&
                            audioEngineType == 2) {
                        audioRecorder = new WwiseAudioRecorder();
                        LogUtil.i(TAG, "use wwise audio recorder");
                    }

                    if (UserSettings.getBoolean(100027, true)
                            && audioRecorder == null) {
                        audioRecorder = new SystemAudioRecord();
                    }

                    // A failed init releases the recorder and reports an audio failure through the
                    // listener, while the video side keeps recording.
                    if (audioRecorder != null && audioRecorder.init()) {
                        new MediaAudioEncoder(mMuxer, mMediaEncoderListener, audioRecorder).start("GR-AudioEncoder");
                    } else {
                        if (audioRecorder != null) {
                            audioRecorder.stop();
                            audioRecorder.release();
                        }
                        mMediaEncoderListener.onAudioRecordFail();
                    }
                    // Encoders are attached before prepare, so the muxer knows every track before
                    // it starts.
                    mMuxer.prepare();
                    mMuxer.startRecording();
                    // Ticks once a second after a one-second delay and cancels itself once
                    // mDurationS reaches mDefaultMinDurationMS / 1000.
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
                } catch (IOException e) {
                    errorMsg = e.getMessage();
                    LogUtil.e(TAG, "startSurfaceRecord:", e);
                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    LogUtil.e(TAG, "startSurfaceRecord stop fail:" + e.getMessage());
                } catch (Throwable e) {
                    errorMsg = e.getMessage();
                } finally {
                    // While the flag is false, failure is reported with code 1003 and stopRecord
                    // clears the muxer, the encoder reference and the timer.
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
            // Stops and drops the muxer, drops the encoder reference without stopping the encoder,
            // and cancels the timer if it is still running.
            if (mMuxer != null) {
                mMuxer.stopRecording();
                mMuxer = null;
            }
            if (mMediaEncoder != null) {
                mMediaEncoder = null;
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void pauseRecord() {
        synchronized (sSync) {
            // Does nothing when idle, which is also how resumeRecord behaves.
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

    @Override
    public void onPostRender() {
        // Runs without sSync, so the encoder is read once: stopRecord may drop it meanwhile. Each
        // rendered frame is forwarded to the encoder, and nothing happens while idle.
        MediaEncoder encoder = mMediaEncoder;
        if (encoder != null) {
            encoder.onPostRender();
        }
    }

    /**
     * Empty, because this service's encoder is not given any texture.
     */
    @Override
    public void setCaptureTexture(long textureId, int width, int height) {

    }
}
