/*
 * Generates background music on a daemon thread and streams it as 16-bit mono PCM at 22050 Hz into
 * a streaming AudioTrack. start and stop share the running flag, the track and the worker thread.
 */
package jp.nordavan.decatquest;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class Soundtrack {
    private static final int RATE = 22050;
    private volatile boolean running;
    private AudioTrack track;
    private Thread worker;

    void start() {
        if (running) return;
        int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive size means the query failed, so start returns without playing.
        if (min <= 0) return;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096), AudioTrack.MODE_STREAM);
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            track = null;
            return;
        }
        // running is set before the worker starts so its loop runs, and because it is volatile the
        // worker sees stop clearing it.
        running = true;
        track.play();
        worker = new Thread(() -> synth(track), "decat-local-bgm");
        worker.setDaemon(true);
        worker.start();
    }

    // Arpeggiated 12-chord progression in three sections; the tempo rises at 6 s and 13 s.
    private void synth(AudioTrack out) {
        int[][] chords = {
            {0, 4, 7}, {5, 9, 0}, {7, 11, 2}, {0, 4, 7},
            {9, 0, 4}, {5, 9, 0}, {0, 4, 7}, {7, 11, 2},
            {5, 9, 0}, {7, 11, 2}, {9, 0, 4}, {0, 4, 7}
        };
        short[] pcm = new short[512];
        long sample = 0;
        while (running) {
            for (int i = 0; i < pcm.length; i++, sample++) {
                double t = sample / (double) RATE;
                int section = t < 6.0 ? 0 : t < 13.0 ? 1 : 2;
                double bpm = section == 0 ? 112.0 : section == 1 ? 128.0 : 144.0;
                double beat = t * bpm / 60.0;
                // Each chord lasts two beats and each section uses four chords. For example, beat
                // 5 in section 1 gives 4 + 2 = chord 6.
                int chordIndex = section * 4 + (int) (beat / 2.0) % 4;
                int noteIndex = (int) (beat * 2.0) % 3;
                // Offsets are placed 21 semitones below 440 Hz, so offset 0 is about 130.8 Hz.
                double freq = 440.0 * Math.pow(2.0, (chords[chordIndex][noteIndex] - 21) / 12.0);
                double envelope = 0.45 + 0.55 * Math.max(0.0, Math.sin((beat - Math.floor(beat)) * Math.PI));
                double value = Math.sin(2.0 * Math.PI * freq * t) + 0.28 * Math.sin(4.0 * Math.PI * freq * t);
                pcm[i] = (short) (value * envelope * 900.0);
            }
            // A short write ends the worker loop.
            if (out.write(pcm, 0, pcm.length) != pcm.length) break;
        }
    }

    void stop() {
        running = false;
        if (worker != null) {
            // Waits at most 150 ms for the worker to finish.
            try { worker.join(150); } catch (InterruptedException ignored) {}
            worker = null;
        }
        if (track != null) {
            try {
                track.pause();
                track.flush();
                track.stop();
            } catch (IllegalStateException ignored) {}
            track.release();
            track = null;
        }
    }
}
