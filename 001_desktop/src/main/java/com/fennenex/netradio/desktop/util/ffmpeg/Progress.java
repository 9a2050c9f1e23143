/*
 * Listens on a loopback TCP port for ffmpeg's -progress output and exposes the latest out_time_ms
 * value as a JavaFX property. The constructor binds the socket and builds the tcp URI that is
 * handed to ffmpeg. Running the task accepts connections and parses lines until ffmpeg reports the
 * end or the socket closes. done runs on completion or cancellation and closes the server socket,
 * which also ends a pending accept.
 */
package com.fennenex.netradio.desktop.util.ffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Progress extends FutureTask<Void> {

    private final ProgressCallable callable;

    protected Progress(ProgressCallable callable) {
        super(callable);
        this.callable = callable;
    }

    public static Progress newInstance() throws IOException, URISyntaxException {
        return new Progress(new ProgressCallable());
    }

    /**
     * Closing the socket here is what lets cancel stop call, because a thread blocked in accept
     * does not respond to interruption but fails once the socket closes.
     */
    @Override
    protected void done() {
        super.done();
        try {
            this.callable.getServer().close();
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    public URI getUri() {
        return this.callable.getUri();
    }

    public ReadOnlyDoubleProperty outTimeMicroSecondProperty() {
        return this.callable.getOutTimeMicroSecond();
    }

    protected static class ProgressCallable implements Callable<Void> {

        @Getter(AccessLevel.PUBLIC)
        private final ServerSocket server;

        @Getter(AccessLevel.PUBLIC)
        private final URI uri;

        /**
         * Set on the listener thread, so its change listeners run on that thread.
         */
        @Getter(AccessLevel.PUBLIC)
        private final DoubleProperty outTimeMicroSecond;

        protected ProgressCallable() throws IOException, URISyntaxException {
            // Port 0 lets the system choose a free port, and backlog 0 uses the default; binding
            // to loopback accepts only local connections.
            this.server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
            this.uri = new URI("tcp", null, InetAddress.getLoopbackAddress().getHostAddress(), this.server.getLocalPort(), null, null, null);
            this.outTimeMicroSecond = new SimpleDoubleProperty();
        }

        @Override
        public Void call() throws Exception {
            log.trace("start FFmpeg progress");
            Boolean isContinue = true;
            // If a connection closes without progress=end, the loop accepts the next one.
            while (!this.server.isClosed() && isContinue) {
                try (Socket socket = this.server.accept(); InputStream stream = socket.getInputStream();) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line = null;
                    while (Objects.nonNull(line = reader.readLine())) {
                        // For example, out_time_ms=1500000 splits into two parts and sets
                        // 1500000.0; a line with nothing after = gives one part and is skipped.
                        if (line.startsWith("out_time_ms=")) {
                            String[] split = line.split("=");
                            if (split.length == 2) {
                                try {
                                    outTimeMicroSecond.set(Double.valueOf(split[1]));
                                } catch (NumberFormatException ex) {
                                    log.error(ex.getMessage(), ex);
                                }
                            }
                        } else if (line.startsWith("progress=end")) {
                            // break leaves the reader loop; try-with-resources then closes the
                            // socket, and the outer loop ends.
                            isContinue = false;
                            break;
                        }
                    }
                } catch (IOException | CancellationException ex) {
                    // Closing the server from done makes accept fail with the message Socket
                    // closed, and that expected case is not logged.
                    if (!ex.getMessage().contains("Socket closed") && !this.server.isClosed()) {
                        log.error(ex.getMessage(), ex);
                    }
                }
            }
            log.trace("finish FFmpeg progress");
            return null;
        }
    }

}
