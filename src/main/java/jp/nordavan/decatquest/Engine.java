/*
 * Wraps native calls that build a handle from model bytes, produce float frames by playback time,
 * and free the handle.
 */
package jp.nordavan.decatquest;

final class Engine {
    static {
        System.loadLibrary("decatquest");
    }

    private Engine() {}

    static native long create(byte[] modelData);

    static native float[] frame(long handle, double playbackPositionMs);

    static native void destroy(long handle);
}
