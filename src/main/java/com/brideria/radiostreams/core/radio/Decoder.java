/*
 * Bridges Java to the native "radiostreams" library. The public methods forward to the av*
 * natives, and the native side calls the handle* methods, which relay to the owning Radio. The
 * expected order is connectStream, which returns a stream id, then startDecoding, which runs the
 * blocking native loop on a new thread, then stopDecoding, which asks the loop to end and waits
 * for it.
 */
package com.brideria.radiostreams.core.radio;

public class Decoder implements IDecoder, Runnable {

    /**
     * Static, so avInitialize runs only for the first Decoder constructed in the process.
     */
    private static boolean libInitialized;

    static {
        System.loadLibrary("radiostreams");
        libInitialized = false;
    }

    private boolean decoding;
    private int audioStreamID;
    private Radio radio;

    private Thread thread;

    public Decoder(Radio radio) {

        decoding = false;
        this.radio = null;
        thread = null;

        if (!libInitialized) {
            libInitialized = true;
            initialize();
        }
        this.radio = radio;
    }

    public native void avInitialize();
    public native int avConnectStream(String url);
    public native void avStartDecoding(int audioStreamID);
    public native void avStopDecoding();
    public native void avGetStreamInfo(Radio.StreamInfo streamInfo);

    @Override
    public void initialize() {
        avInitialize();
    }

    @Override
    public int connectStream(String url) {
        return avConnectStream(url);
    }

    @Override
    public void startDecoding(int audioStreamID) {
        // This guard stops a second thread from starting while one is decoding; run clears it when
        // the native loop returns.
        if (!decoding) {
            this.audioStreamID = audioStreamID;
            decoding = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public void stopDecoding() {
        // The stop request must come before join, or join would wait on a loop that never ends.
        avStopDecoding();
        try {
            if (thread != Thread.currentThread()) { // a decode error pauses the radio from the decoding thread
                thread.join();
            }
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void handleAudioData(byte[] data, int length) {
        radio.handleAudioData(data, length);
    }

    @Override
    public void handleMetadata(IcyMetadata metadata) {
        radio.handleMetadata(metadata);
    }

    @Override
    public void handleDecodeError() {
        radio.handleDecodeError();
    }

    @Override
    public void run() {
        // This blocks for the whole decode, and the handle* callbacks arrive on this thread.
        avStartDecoding(audioStreamID);
        decoding = false;
    }
}
