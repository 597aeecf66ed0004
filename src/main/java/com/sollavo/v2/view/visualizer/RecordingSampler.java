/*
 * Captures microphone audio at 44.1 kHz mono 16-bit on a background thread. The sampling loop
 * reads buffers and appends them to base.pcm while the recording flag is on. It also posts a peak
 * level to the main thread at most once per sampling interval, for the volume listener and the
 * linked VisualizerView. Callers set the path, call initFile to empty the raw file, then
 * startRecording; setIsRecording switches saving on and off without stopping the loop.
 * generateWaveFromRecorded or getCutWavAudio then turns raw PCM into base.wav, and the former also
 * draws the take.
 */
package com.sollavo.v2.view.visualizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples the microphone (mono, 16-bit PCM): every sampling interval the loudness goes to the
 * volume listener and the linked waveform; while recording, the samples are appended to
 * &lt;base&gt;.pcm. A take (or its cut) is written as &lt;base&gt;.wav for playing and sending.
 */
public class RecordingSampler {

    public interface CalculateVolumeListener {
        void onCalculateVolume(int volume);
    }

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * readAll skips exactly this many bytes when drawing from a WAV, matching the header that
     * writeWav produces.
     */
    private static final int WAV_HEADER_LENGTH = 44;

    /**
     * Listener and view callbacks are posted here because the sampling thread runs off the main
     * thread and must not touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int bufferSize;
    private AudioRecord audioRecord;
    private CalculateVolumeListener volumeListener;
    private VisualizerView visualizerView;
    private int samplingInterval = 100;
    private String basePath;
    /**
     * Both flags are volatile because the sampling thread reads them while another thread writes
     * them. isSampling keeps the loop alive, and isRecording decides whether buffers are saved.
     */
    private volatile boolean isRecording;
    private volatile boolean isSampling;
    private Thread samplingThread;

    public RecordingSampler() {
        // getMinBufferSize can return a negative error code. Taking the max keeps the buffer at
        // least 4096 bytes, which is 2048 samples or about 46 ms at 44100 Hz.
        bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), 4096);
        try {
            // If construction throws, audioRecord stays null. isInitialized then returns false and
            // startRecording does nothing.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        } catch (RuntimeException e) {
            Logger.logE("RecordingSampler: no recorder", e);
        }
    }

    public boolean isInitialized() {
        return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public void setVolumeListener(RecordingSampler.CalculateVolumeListener listener) {
        volumeListener = listener;
    }

    public void setSamplingInterval(int intervalMs) {
        samplingInterval = intervalMs;
    }

    public void link(VisualizerView view) {
        visualizerView = view;
    }

    /**
     * @param basePath the take's file name without suffix
     */
    public void setPath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Starts the take's raw file empty.
     */
    public void initFile() throws IOException {
        File pcm = new File(basePath + ".pcm");
        if (pcm.getParentFile() != null) {
            pcm.getParentFile().mkdirs();
        }
        // Opening with append false creates or truncates the file, so a new take starts empty.
        // sample() later opens the same file in append mode.
        new FileOutputStream(pcm, false).close();
    }

    public void startRecording() {
        // A second start while sampling, or a recorder that did not initialize, is ignored.
        if (isSampling || !isInitialized()) {
            return;
        }
        isSampling = true;
        audioRecord.startRecording();
        samplingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sample();
            }
        }, "RecordingSampler");
        samplingThread.start();
    }

    public void stopRecording() {
        if (!isSampling) {
            return;
        }
        // Clearing the flag ends the loop after its current read. The join waits at most one
        // second for the thread before the recorder is stopped.
        isSampling = false;
        try {
            samplingThread.join(1000);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt status, so it is set
            // again here.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public void release() {
        stopRecording();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    public int getSamplerate() {
        return SAMPLE_RATE;
    }

    public int getAudioEncoder() {
        return ENCODING;
    }

    /**
     * Draws the whole take and writes &lt;base&gt;.wav.
     *
     * @param suffix ".pcm": from the raw take (whose WAV is written); ".wav": from the written WAV
     */
    public void generateWaveFromRecorded(String suffix) throws IOException {
        File source = new File(basePath + suffix);
        // A .wav source skips the 44 header bytes so only samples are drawn; a .pcm source is read
        // whole.
        byte[] data = readAll(source, ".wav".equals(suffix) ? WAV_HEADER_LENGTH : 0);
        if (".pcm".equals(suffix)) {
            // Only a raw source writes a new WAV; drawing from the WAV leaves it untouched.
            writeWav(data, new File(basePath + ".wav"));
        }
        if (visualizerView != null) {
            // The bar count is read on the caller's thread and the list is built here. The main
            // thread then only swaps the list into the view.
            final List<Float> wave = wave(data, visualizerView.getBarCount());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    visualizerView.setWave(wave);
                }
            });
        }
    }

    /**
     * Writes &lt;base&gt;.wav from a cut raw file.
     */
    public void getCutWavAudio(String pcmPath) {
        try {
            // Errors are logged and not thrown.
            writeWav(readAll(new File(pcmPath), 0), new File(basePath + ".wav"));
        } catch (IOException e) {
            Logger.logE("RecordingSampler: cannot write the cut", e);
        }
    }

    private void sample() {
        byte[] buffer = new byte[bufferSize];
        long lastReport = 0;
        OutputStream out = null;
        try {
            while (isSampling) {
                // read blocks until data arrives. A zero or negative result skips this pass
                // without ending the loop.
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n <= 0) {
                    continue;
                }
                if (isRecording) {
                    // The file is opened lazily in append mode on the first recorded buffer and
                    // closed when recording pauses. Paused and resumed stretches therefore join
                    // into one raw file.
                    if (out == null) {
                        out = new FileOutputStream(basePath + ".pcm", true);
                    }
                    out.write(buffer, 0, n);
                } else if (out != null) {
                    out.close();
                    out = null;
                }
                // lastReport starts at 0, so the first buffer always reports. With 46 ms buffers
                // and the default 100 ms interval, about every third buffer's peak is posted.
                long now = System.currentTimeMillis();
                if (now - lastReport >= samplingInterval) {
                    lastReport = now;
                    report(peak(buffer, n));
                }
            }
        } catch (IOException e) {
            Logger.logE("RecordingSampler: cannot write the take", e);
        } finally {
            // Closes a file left open when the loop ends mid-recording or stops on a write error.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.logW("RecordingSampler: closing the take", e);
                }
            }
        }
    }

    private void report(final float peak) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (volumeListener != null) {
                    // A peak of 0.5 reaches the listener as 50; the full range is 0 to 100.
                    volumeListener.onCalculateVolume((int) (peak * 100));
                }
                // isRecording is read when the post runs, not when the peak was measured.
                if (visualizerView != null && isRecording) {
                    visualizerView.addAmplitude(peak);
                }
            }
        });
    }

    /**
     * The loudest sample of the 16-bit little-endian PCM, 0..1.
     */
    private static float peak(byte[] pcm, int length) {
        int max = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            // Joins the low and high bytes into a signed short, and the loop condition skips an
            // odd trailing byte. For example, bytes 0x00, 0x80 give -32768, whose absolute value
            // 32768 divided by 32768f is 1.0.
            max = Math.max(max, Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8)));
        }
        return max / 32768f;
    }

    private static List<Float> wave(byte[] pcm, int bars) {
        List<Float> wave = new ArrayList<Float>();
        int samples = pcm.length / 2;
        if (samples == 0) {
            return wave;
        }
        // Samples per bar are rounded down. 10000 samples over 300 bars give 33 per bar and 304
        // bars, the last holding the single leftover sample.
        int perBar = Math.max(1, samples / bars);
        for (int start = 0; start < samples; start += perBar) {
            int length = Math.min(perBar, samples - start) * 2;
            byte[] part = new byte[length];
            System.arraycopy(pcm, start * 2, part, 0, length);
            wave.add(peak(part, length));
        }
        return wave;
    }

    private static byte[] readAll(File file, int skip) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The length is the file size minus the skipped header, clamped at zero. A file
            // shorter than the header gives an empty array.
            int length = (int) Math.max(0, file.length() - skip);
            byte[] data = new byte[length];
            long skipped = in.skip(skip);
            int read = 0;
            // The loop also stops at end of file, leaving any unread tail of the array as zeros.
            while (skipped == skip && read < length) {
                int n = in.read(data, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * A RIFF/WAVE file of the mono 16-bit PCM.
     */
    private static void writeWav(byte[] pcm, File file) throws IOException {
        int byteRate = SAMPLE_RATE * 2;
        byte[] header = new byte[WAV_HEADER_LENGTH];
        putAscii(header, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
        // plus the data.
        putInt(header, 4, 36 + pcm.length);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        // A fmt chunk of 16 bytes, format 1 (PCM), one channel, the rate, byte rate 88200 (44100 ×
        // 2 bytes), block align 2 and 16 bits per sample.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, 1);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, 2);
        putShort(header, 34, 16);
        putAscii(header, 36, "data");
        putInt(header, 40, pcm.length);
        OutputStream out = new FileOutputStream(file, false);
        try {
            out.write(header);
            out.write(pcm);
        } finally {
            out.close();
        }
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Writes little-endian, low 16 bits first, as RIFF stores integers.
     */
    private static void putInt(byte[] b, int at, int value) {
        putShort(b, at, value & 0xffff);
        putShort(b, at + 2, value >>> 16);
    }

    private static void putShort(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }
}
