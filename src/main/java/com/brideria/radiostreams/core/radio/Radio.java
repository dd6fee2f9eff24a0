/*
 * Runs the playback side of a radio stream. Decoded PCM arrives through handleAudioData and is
 * queued as AudioPackets. play() starts a thread that runs run(). That loop creates an AudioTrack
 * and asks bufferingNeeded whether enough audio is queued, then either sleeps or writes the next
 * packet to the track. pause() stops the decoder, resets the byte counters and joins that thread.
 * State changes go through setState, which notifies the optional listener and resets playerState
 * when entering the error state.
 */
package com.brideria.radiostreams.core.radio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Radio implements Runnable {

    public class StreamInfo {

        int sampleRate;              /* in Hz */
        int bitsPerChannel;
        int channelsPerFrame;
        int bytesPerFrame;
        int bytesPerPacket;
        int framesPerPacket;
    }

    public class PlayerState {

        StreamInfo streamInfo = new StreamInfo();
        long totalBytes;            /* bytes written to the audio track */
        boolean started;
        boolean playing;            /* in playing state */
        boolean buffering;          /* in buffering state */
        boolean paused;             /* in paused state */
        float gain;                 /* volume gain 0.0 - 1.0 */
        int bufferSize;
    }

    public enum RadioState {
        RADIO_STATE_STOPPED,
        RADIO_STATE_CONNECTING,
        RADIO_STATE_BUFFERING,
        RADIO_STATE_PLAYING,
        RADIO_STATE_ERROR,
    }

    public enum RadioError {
        RADIO_ERROR_NONE,
        RADIO_ERROR_PLAYLIST_PARSING,
        RADIO_ERROR_FILE_STREAM_OPEN,
        RADIO_ERROR_DECODING,
        RADIO_ERROR_NETWORK_ERROR,
    }

    public enum RadioConnectionType {
        RADIO_CONNECTION_TYPE_NONE,
        RADIO_CONNECTION_TYPE_WWAN,
        RADIO_CONNECTION_TYPE_WIFI,

    }

    /**
     * handleAudioData adds to this queue and run() takes from it, on different threads; setupQueue
     * swaps in a fresh empty queue.
     */
    protected BlockingQueue<AudioPacket> audioQueue = new LinkedBlockingQueue<>();

    protected URI uri;

    protected RadioConnectionType connectionType;
    protected int audioStreamID;
    protected boolean connected;
    protected boolean shutdown_;
    protected boolean connectionError;
    protected boolean waitingForReconnection;
    protected boolean decodeError;
    protected int bufferInSeconds;
    protected int bufferFailures;
    protected RadioError radioError;
    protected RadioState radioState;
    protected IcyMetadata icyMetadata = new IcyMetadata();
    protected PlayerState playerState = new PlayerState();

    public interface RadioChangeListener {
        void radioStateChanged(RadioState radioState);

        void radioMetadataChanged(IcyMetadata metadata);
    }

    private RadioChangeListener listener = null;

    protected Decoder decoder = new Decoder(this);

    private AudioTrack audioTrack = null;
    private Thread thread = null;

    public boolean isPlaying() {
        return playerState.playing;
    }

    public boolean isPaused() {
        return playerState.paused;
    }

    public boolean isBuffering() {
        return playerState.buffering;
    }

    /**
     * Clamps to 3..30 seconds, so 1 becomes 3 and 60 becomes 30.
     */
    public void setBufferInSeconds(int bufferInSeconds) {
        if (bufferInSeconds > 30)
            bufferInSeconds = 30;
        if (bufferInSeconds < 3)
            bufferInSeconds = 3;

        this.bufferInSeconds = bufferInSeconds;
    }

    /**
     * Clamps to 0.0..1.0 and applies the value to both channels of a live track; the gain is kept
     * so a track created later in run() starts at it.
     */
    public void setVolume(float volume) {
        if (volume < 0.0f)
            volume = 0.0f;
        if (volume > 1.0)
            volume = 1.0f;

        playerState.gain = volume;
        if (null != audioTrack)
            audioTrack.setStereoVolume(volume, volume);
    }

    public void setRadioChangeListener(Radio.RadioChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Resets to defaults: half gain, 5 s of buffer, buffering and paused set, no error, stopped
     * state.
     */
    protected void initWithURI(URI uri) {
        this.uri = uri;
        playerState.started = false;
        playerState.playing = false;
        playerState.buffering = true;
        playerState.paused = true;
        playerState.gain = 0.5f;

        playerState.totalBytes = 0;
        setBufferInSeconds(5);

        radioState = RadioState.RADIO_STATE_STOPPED;
        radioError = RadioError.RADIO_ERROR_NONE;
        shutdown_ = false;
        waitingForReconnection = false;
        connectionError = false;
        bufferFailures = 0;
        this.connectionType = RadioConnectionType.RADIO_CONNECTION_TYPE_NONE;
    }

    /**
     * Only a real change is reported, and the listener sees the new state before radioState is
     * assigned and before the error reset below runs.
     */
    protected void setState(RadioState state) {
        if (state != radioState) {
            if (null != listener)
                listener.radioStateChanged(state);

            radioState = state;
            if (radioState == RadioState.RADIO_STATE_ERROR) {
                playerState.playing = false;
                playerState.paused = true;
                playerState.buffering = false;
                playerState.started = false;
                playerState.totalBytes = 0;
            }
        }
    }

    public RadioError getRadioError() {
        return radioError;
    }

    public boolean bufferingNeeded() {
        // Seconds of audio queued but not yet written. Queued bytes minus written bytes are
        // divided by bytes per second; at 44100 Hz with 4-byte frames, 882000 pending bytes give
        // 882000 / 176400 = 5.0 s.
        float buffer = (float) (int) (AudioPacket.getTotalBytes() - playerState.totalBytes) / (playerState.streamInfo.sampleRate * playerState.streamInfo.bytesPerFrame);

        // Hysteresis: buffering ends once at least bufferInSeconds are queued (5.0 against 5 ends
        // it), and only starts again below 0.025 s, which is 4410 bytes at the rate above.
        if (playerState.buffering) {
            if (Float.compare(buffer, (float) bufferInSeconds) != -1) {
                playerState.buffering = false;
            }
        } else {
            if (Float.compare(buffer, 0.025f) == -1) {
                playerState.buffering = true;
            }
        }

        return playerState.buffering;
    }

    public void handleAudioData(byte[] data, int length) {
        try {
            // The queue is unbounded, so put does not wait for space; if interrupted, the packet
            // is dropped after the stack trace is printed.
            audioQueue.put(new AudioPacket(data, length));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * pause() runs first so decoding and the playback thread stop; setState then reports the error
     * and resets playerState.
     */
    public void handleDecodeError() {
        decodeError = true;
        pause();
        radioError = RadioError.RADIO_ERROR_DECODING;
        setState(RadioState.RADIO_STATE_ERROR);
    }

    public void handleMetadata(IcyMetadata icyMetadata) {
        this.icyMetadata = icyMetadata;
        if (null != listener)
            listener.radioMetadataChanged(icyMetadata);
    }

    protected void startDecoding() {
        decoder.startDecoding(audioStreamID);
    }

    protected void setupQueue() {
        audioQueue = new LinkedBlockingQueue<>();
    }

    /**
     * Clearing playing before the interrupt makes run() leave its loop once the interrupt wakes
     * its sleep or take. Resetting both byte counters keeps bufferingNeeded's difference at zero
     * for the next start.
     */
    public void pause() {
        decoder.stopDecoding();

        playerState.paused = true;
        playerState.playing = false;
        playerState.buffering = true;
        playerState.totalBytes = 0;

        AudioPacket.resetTotalBytes();
        try {
            // No playback thread exists before the first play()
            if (null != thread) {
                thread.interrupt();
                thread.join();
            }
        } catch (InterruptedException e) {
        }
    }

    public void play() {
        if (playerState.playing && !playerState.paused) {

            // Each start resets both byte counters and computes the stereo 16-bit minimum buffer
            // size, which run() uses as the track buffer size.
            playerState.bufferSize = AudioTrack.getMinBufferSize(playerState.streamInfo.sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            AudioPacket.resetTotalBytes();
            playerState.totalBytes = 0;
            playerState.playing = true;

            thread = new Thread(this);
            thread.start();
        }
    }

    /*
    *    Playback thread: feeds queued packets to the audio track
    */
    @Override
    public void run() {

        int writeResult = 0;

        // The track is mono unless the stream reports two channels per frame, and it always uses
        // 16-bit PCM.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, playerState.streamInfo.sampleRate, (playerState.streamInfo.channelsPerFrame == 2) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, playerState.bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(playerState.gain, playerState.gain);
        audioTrack.play();

        // Each pass either waits 250 ms while buffering or plays one packet, and then checks
        // playing again.
        while (playerState.playing) {
            if (bufferingNeeded()) {
                setState(RadioState.RADIO_STATE_BUFFERING);
                try {
                    Thread.sleep(250, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                continue;
            }

            AudioPacket packet = null;
            try {
                // Blocks until a packet arrives; an interrupt leaves packet null so the loop only
                // checks playing again.
                packet = audioQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (null != packet) {
                setState(RadioState.RADIO_STATE_PLAYING);
                byte[] data = packet.getSamples();
                int sizeInBytes = packet.getLength();
                int offset = 0;

                // write may accept fewer bytes than asked, so this loop advances the offset until
                // the packet is fully written. Written bytes are added to totalBytes, which feeds
                // bufferingNeeded. A negative result drops the rest of the packet.
                do {
                    writeResult = audioTrack.write(data, offset, sizeInBytes);
                    if (writeResult < 0)
                        break;

                    playerState.totalBytes += writeResult;
                    sizeInBytes -= writeResult;
                    offset += writeResult;
                } while (sizeInBytes > 0);
            }
        }

        // The field is set to null after release so setVolume leaves the released track alone.
        audioTrack.stop();
        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;

        playerState.paused = true;
    }
}
