/*
 * Plays radios against listeners bound to HOST on free ports and watches the states they report.
 * listen() swaps in a decoder that records each URL handed to connectStream, and attaches a
 * listener that records every state change. awaitState polls those records while idling
 * Robolectric's main looper, so that callbacks posted to it are delivered. Each listener opened by
 * serveSilence or serveHttp is kept in servers and closed after each test.
 */
package com.brideria.radiostreams.core.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brideria.http.HttpDownloadTask;
import com.brideria.radiostreams.core.parsers.PLSParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MMSRadio and HTTPRadio through the native decoder stand-in, against listeners on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /**
     * Every listener binds to the address this name resolves to, and every URL under test uses the
     * same name, so the name must resolve on the test machine.
     */
    private static final String HOST = "streams.service.example";

    /**
     * These lists may be appended to from callback threads while the test thread reads them, so
     * they are copy-on-write lists.
     */
    private final List<Radio.RadioState> states = new CopyOnWriteArrayList<>();
    private final List<String> connected = new CopyOnWriteArrayList<>();
    /**
     * A ServerSocket is added as it is; an HttpServer is added wrapped in a lambda that calls
     * stop(0).
     */
    private final List<AutoCloseable> servers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    /**
     * This replaces radio.decoder, so it must be called before play(). The override calls super,
     * so the stream is still connected as usual.
     */
    private <T extends Radio> T listen(T radio) {
        radio.decoder = new Decoder(radio) {
            @Override
            public int connectStream(String url) {
                connected.add(url);
                return super.connectStream(url);
            }
        };
        radio.setRadioChangeListener(new Radio.RadioChangeListener() {
            @Override
            public void radioStateChanged(Radio.RadioState radioState) {
                states.add(radioState);
            }

            @Override
            public void radioMetadataChanged(IcyMetadata metadata) {
            }
        });
        return radio;
    }

    private void awaitState(Radio.RadioState state) throws InterruptedException {
        // The loop runs at most 200 rounds of 50 ms, about 10 s, and stops as soon as the state
        // appears. The failure message lists every state that was seen.
        for (int i = 0; i < 200 && !states.contains(state); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(states + " has no " + state, states.contains(state));
    }

    /** A TCP listener that sends silence to whoever connects, as an mms server would send audio. */
    private int serveSilence() throws Exception {
        // Port 0 picks a free port. Only one connection is accepted; the thread writes silence
        // until a write or accept throws, and the exception ends the thread.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(HOST));
        servers.add(server);
        new Thread() {
            @Override
            public void run() {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    byte[] silence = new byte[8192];
                    while (true) {
                        out.write(silence);
                    }
                } catch (Exception ignored) {
                }
            }
        }.start();
        return server.getLocalPort();
    }

    private String serveHttp(String path, final String body) throws Exception {
        // Any path under the context gets the same answer. A length of 0 sends the response
        // chunked: either the body text, or endless silence when body is null. The returned base
        // URL has no path.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 5);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body.getBytes("UTF-8"));
                } else {
                    byte[] silence = new byte[8192];
                    while (true) {
                        out.write(silence);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        servers.add(() -> server.stop(0));
        return "http://" + HOST + ":" + server.getAddress().getPort();
    }

    @Test
    public void mmsStreamConnectsBuffersAndPlays() throws Exception {
        MMSRadio radio = listen(new MMSRadio(new URI("mms://" + HOST + ":" + serveSilence() + "/live")));
        radio.play();
        awaitState(Radio.RadioState.RADIO_STATE_PLAYING);
        radio.shutdown();
        // shutdown() comes first, so the recorded order is checked without racing the radio; the
        // first URL shows an mms URI is first tried as mmst.
        assertEquals(Radio.RadioState.RADIO_STATE_CONNECTING, states.get(0));
        assertEquals(Radio.RadioState.RADIO_STATE_BUFFERING, states.get(1));
        assertTrue(connected.get(0).startsWith("mmst://"));
        assertEquals(Radio.RadioError.RADIO_ERROR_NONE, radio.getRadioError());
    }

    @Test
    public void decodeErrorDropsTheMmsConnectionSoTheNextPlayReconnects() throws Exception {
        MMSRadio radio = listen(new MMSRadio(new URI("mms://" + HOST + ":" + serveSilence() + "/live")));
        // This replaces the decoder set by listen(), so connected is not filled in this test; the
        // state listener still records.
        radio.decoder = new Decoder(radio) {
            @Override
            public void handleAudioData(byte[] data, int length) {
                handleDecodeError(); // on the decoding thread, as the native decoder reports it
            }
        };
        radio.play();
        awaitState(Radio.RadioState.RADIO_STATE_ERROR);
        assertEquals(Radio.RadioError.RADIO_ERROR_DECODING, radio.getRadioError());
        // Clearing makes states.get(0) the first state of the second play. It is read with no
        // waiting, so CONNECTING must already be recorded when shutdown() returns.
        states.clear();
        radio.play();
        radio.shutdown();
        assertEquals(Radio.RadioState.RADIO_STATE_CONNECTING, states.get(0));
    }

    @Test
    public void refusedMmsFallsBackToMmshThenFails() throws Exception {
        // Binding and then closing gives a port with nothing listening, so each connection attempt
        // is refused.
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName(HOST));
        int port = closed.getLocalPort();
        closed.close();
        MMSRadio radio = listen(new MMSRadio(new URI("mms://" + HOST + ":" + port + "/live")));
        radio.play();
        awaitState(Radio.RadioState.RADIO_STATE_ERROR);
        // Two attempts are made, mmst and then mmsh; after both fail, the error is
        // FILE_STREAM_OPEN.
        assertEquals(2, connected.size());
        assertTrue(connected.get(1).startsWith("mmsh://"));
        assertEquals(Radio.RadioError.RADIO_ERROR_FILE_STREAM_OPEN, radio.getRadioError());
    }

    @Test
    public void playlistsNameTheStreamThatPlays() throws Exception {
        String stream = serveHttp("/stream", null) + "/stream";
        // The array holds path and body pairs, stepped by 2. Each playlist gets its own server,
        // and every one names the same endless stream.
        String[] playlists = {
                "/a.m3u", "#EXTM3U\n#EXTINF:-1,Radio\n" + stream + "\n",
                "/a.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\n",
                "/a.xspf", "<?xml version=\"1.0\"?><playlist xmlns=\"http://xspf.org/ns/0/\"><trackList><track><location>"
                        + stream + "</location></track></trackList></playlist>"};
        for (int i = 0; i < playlists.length; i += 2) {
            states.clear();
            HTTPRadio radio = listen(new HTTPRadio(new URI(serveHttp(playlists[i], playlists[i + 1]) + playlists[i])));
            radio.play();
            awaitState(Radio.RadioState.RADIO_STATE_PLAYING);
            radio.pause();
            // connected is not cleared between rounds, so its last entry is this round's
            // connection; it must be the stream URL, not the playlist URL.
            assertEquals(stream, connected.get(connected.size() - 1));
        }
    }

    @Test
    public void plsEntryKeepsItsWholeUrl() {
        // The query string after the path stays in the URL, and an entry with an empty value gives
        // null.
        assertEquals("http://h/s?id=1", String.valueOf(new PLSParser().parseStreamUrl("[playlist]\nFile1=http://h/s?id=1\n")));
        assertNull(new PLSParser().parseStreamUrl("[playlist]\nFile1=\n"));
    }

    @Test
    public void downloadTaskTakesAPlainUrl() throws Exception {
        // The inner call serves the stream, and the outer call serves a PLS whose File1 names it.
        String pls = serveHttp("/a.pls", "[playlist]\nFile1=" + serveHttp("/stream", null) + "/stream\n") + "/a.pls";
        HTTPRadio radio = listen(new HTTPRadio(new URI(pls)));
        // The task is started directly with the playlist URL, without play(); the radio reaching
        // PLAYING shows that the download leads it to the stream.
        new HttpDownloadTask(radio).execute(new URL(pls));
        awaitState(Radio.RadioState.RADIO_STATE_PLAYING);
        radio.pause();
    }

    @Test
    public void playlistNamingNothingIsAParsingError() throws Exception {
        // The playlist has only its header and names no stream.
        HTTPRadio radio = listen(new HTTPRadio(new URI(serveHttp("/empty.m3u", "#EXTM3U\n") + "/empty.m3u")));
        radio.play();
        awaitState(Radio.RadioState.RADIO_STATE_ERROR);
        assertEquals(Radio.RadioError.RADIO_ERROR_PLAYLIST_PARSING, radio.getRadioError());
    }
}
