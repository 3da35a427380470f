/*
 * Runs one connection to the talk server. runConnection resolves the host setting, opens TLS,
 * writes the version frame and one auth frame, opens UDP, starts the sender thread and then reads
 * frames until the stream fails or close is called. send and sendRaw only queue Outgoing items,
 * which the sender thread writes in order. The closed flag, shared by all threads, stops both
 * loops, and closing the sockets unblocks pending reads.
 */
package com.belletor.pttlib.service;

import android.os.Build;
import android.util.Log;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.utils.AppPreferences;
import com.belletor.pttlib.utils.ServerProto;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

/**
 * The link to the talk server. TCP over TLS carries frames of a 2-byte type (the ordinal of
 * InterpttProtocolHandler.ProtocolMessageType), a 4-byte length, both big-endian, and the protobuf
 * body; a UDPTunnel frame carries a raw voice packet instead. The same host and port take UDP
 * datagrams: the 5-byte ping (0, session) and, once the server has echoed it, the voice packets.
 * The host setting may name a port ("host:port"); otherwise LibConstants.HOST_PORT is used.
 * Writes go through one sender thread, so any thread may send.
 */
public class MessageSender {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Largest frame body accepted from the server, 4 MiB; a negative or larger length is treated
     * as a broken stream and ends the connection.
     */
    private static final int MAX_FRAME_SIZE = 4 * 1024 * 1024;
    private static final int MAX_DATAGRAM_SIZE = 2048;
    /**
     * isBlocked reports the UDP path as blocked once no datagram has arrived for longer than this.
     */
    private static final long UDP_SILENCE_MS = 30000L;

    private final InterpttService service;
    private final ServiceHost host;
    private final String appVersion;
    private final String userId;
    private final String password;
    private final String extra;
    private final int mode;
    /**
     * Has no set capacity, so offer does not block the caller; the sender thread is its only
     * consumer, which keeps items in queue order.
     */
    private final BlockingQueue<Outgoing> outgoing = new LinkedBlockingQueue<>();
    private final Object udpLock = new Object();

    /**
     * Only ever set to true, never cleared: after that send and sendRaw drop their data and both
     * loops stop, so one instance serves one connection.
     */
    private volatile boolean closed = false;
    private volatile boolean udpEnabled = false;
    private volatile long lastUdpReceived = 0L;
    private volatile Socket socket;
    private volatile DatagramSocket udpSocket;
    private ReaderThread udpReader;
    private Thread writerThread;

    public MessageSender(InterpttService service, ServiceHost host, String appVersion, String userId,
                         String password, String extra, int mode) {
        this.service = service;
        this.host = host;
        this.appVersion = appVersion;
        this.userId = userId;
        this.password = password;
        this.extra = extra;
        this.mode = mode;
    }

    /**
     * The returned thread ends when runConnection returns; a null handler makes every frame go to
     * host.getProtocolHandler() at the time it arrives.
     */
    public Thread startThread(final InterpttProtocolHandler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(handler);
            }
        }, "pttlib connection");
        thread.start();
        return thread;
    }

    public void send(InterpttProtocolHandler.ProtocolMessageType type, Message.Builder builder) {
        if (closed || builder == null) {
            return;
        }
        outgoing.offer(Outgoing.frame(frame(type.ordinal(), builder.build().toByteArray(), -1)));
    }

    public void sendRaw(byte[] data, int length, boolean ping) {
        if (closed || data == null) {
            return;
        }
        // Copies at most length bytes, capped at the array size, so the queued packet no longer
        // shares the caller's buffer; e.g. length 300 with a 256-byte array queues 256 bytes.
        int size = Math.min(length, data.length);
        byte[] packet = new byte[size];
        System.arraycopy(data, 0, packet, 0, size);
        // Pings always go as datagrams and are marked non-voice, so they are never tunnelled;
        // voice uses UDP only while udpEnabled is set, otherwise it becomes a UDPTunnel frame of
        // size bytes.
        if (ping || udpEnabled) {
            outgoing.offer(Outgoing.datagram(packet, !ping));
        } else {
            outgoing.offer(Outgoing.frame(frame(InterpttProtocolHandler.ProtocolMessageType.UDPTunnel.ordinal(),
                    packet, size)));
        }
    }

    public boolean isBlocked() {
        return udpSocket == null || System.currentTimeMillis() - lastUdpReceived > UDP_SILENCE_MS;
    }

    public void setUdpEnabled(boolean enabled) {
        udpEnabled = enabled;
    }

    public boolean isUdpEnabled() {
        return udpEnabled;
    }

    /**
     * Closing the sockets makes the blocking TCP read and UDP receive fail, the interrupt wakes
     * the sender from take(), and runConnection, seeing closed, reports no error.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        closeSockets();
        Thread writer = writerThread;
        if (writer != null) {
            writer.interrupt();
        }
    }

    private void runConnection(InterpttProtocolHandler handler) {
        // Step 1 is reported before any network work, step 2 once the handshake is written and the
        // sender runs, and step 0 in finally on every exit.
        host.onConnStep(1);
        String error = null;
        try {
            // An empty host setting or an unparsable port throws IOException here and ends as a
            // reported connection error.
            Endpoint endpoint = Endpoint.parse(AppPreferences.getInstance(service).getHost());
            InetSocketAddress address = new InetSocketAddress(endpoint.host, endpoint.port);
            if (address.isUnresolved()) {
                throw new IOException("Unknown host " + endpoint.host);
            }
            Socket tcp = openTls(address);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(tcp.getOutputStream()));
            // Written straight to the stream before the sender thread exists, so no queued frame
            // can go out ahead of the version and auth frames.
            writeHandshake(out);
            openUdp(address, handler);
            startWriter(out);
            host.onConnStep(2);
            DataInputStream in = new DataInputStream(new BufferedInputStream(tcp.getInputStream()));
            while (!closed) {
                // E.g. the bytes 00 03 00 00 00 10 read as type 3 followed by a 16-byte body that
                // readFully waits for in full.
                short type = in.readShort();
                int length = in.readInt();
                if (length < 0 || length > MAX_FRAME_SIZE) {
                    throw new IOException("Bad frame length " + length);
                }
                byte[] body = new byte[length];
                in.readFully(body);
                InterpttProtocolHandler target = handler != null ? handler : host.getProtocolHandler();
                try {
                    target.onMessage(type, body);
                } catch (InvalidProtocolBufferException | RuntimeException e) {
                    Log.e("pttlib", "Failed to handle message type " + type, e);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!closed) {
                error = String.valueOf(e.getMessage());
                Log.w("pttlib", "Connection lost", e);
            }
        } finally {
            closed = true;
            closeSockets();
            Thread writer = writerThread;
            if (writer != null) {
                writer.interrupt();
            }
            // The raw error is only passed on when the host has no disconnect reason of its own,
            // so an earlier, more specific reason is kept.
            if (error != null && !host.hasDisconnectReason()) {
                host.onRawDisconnect(error);
            }
            host.onConnStep(0);
        }
    }

    private Socket openTls(InetSocketAddress address) throws IOException {
        TlsSocketFactory factory;
        try {
            factory = new TlsSocketFactory(null, null);
        } catch (Exception e) {
            throw new IOException("TLS is not available", e);
        }
        Socket tcp = factory.createSocket();
        // Published before connect so a close on another thread can close a socket that is still
        // connecting; the check after it covers a close that ran before this assignment.
        socket = tcp;
        if (closed) {
            throw new IOException("Closed while connecting");
        }
        tcp.setTcpNoDelay(true);
        tcp.connect(address, CONNECT_TIMEOUT_MS);
        // Forcing the handshake here makes certificate failures surface as an IOException before
        // the auth frame is written.
        if (tcp instanceof SSLSocket) {
            ((SSLSocket) tcp).startHandshake();
        }
        return tcp;
    }

    /**
     * Modes other than AUTH_REGISTER and AUTH_FORGET_PWD log in. text() turns null into an empty
     * string because protobuf setters reject null.
     */
    private void writeHandshake(DataOutputStream out) throws IOException {
        ServerProto.VersionMessage.Builder version = ServerProto.VersionMessage.newBuilder()
                .setRelease(text(appVersion))
                .setOs("Android")
                .setOsVersion(text(Build.VERSION.RELEASE));
        out.write(frame(InterpttProtocolHandler.ProtocolMessageType.Version.ordinal(),
                version.build().toByteArray(), -1));
        int clientType = AppPreferences.getInstance(service).getClientType();
        if (mode == LibConstants.AUTH_REGISTER) {
            ServerProto.RegisterMessage.Builder register = ServerProto.RegisterMessage.newBuilder()
                    .setUsername(text(userId))
                    .setPassword(text(password))
                    .setNickname(text(extra))
                    .setClientType(clientType);
            out.write(frame(InterpttProtocolHandler.ProtocolMessageType.Register.ordinal(),
                    register.build().toByteArray(), -1));
        } else if (mode == LibConstants.AUTH_FORGET_PWD) {
            ServerProto.ForgetPasswordMessage.Builder forget = ServerProto.ForgetPasswordMessage.newBuilder()
                    .setUsername(text(userId))
                    .setPassword(text(password));
            out.write(frame(InterpttProtocolHandler.ProtocolMessageType.ForgetPassword.ordinal(),
                    forget.build().toByteArray(), -1));
        } else {
            ServerProto.LoginMessage.Builder login = ServerProto.LoginMessage.newBuilder()
                    .setUsername(text(userId))
                    .setPassword(text(password))
                    .setClientType(clientType);
            out.write(frame(InterpttProtocolHandler.ProtocolMessageType.Login.ordinal(),
                    login.build().toByteArray(), -1));
        }
        out.flush();
    }

    private void openUdp(InetSocketAddress address, final InterpttProtocolHandler handler) {
        try {
            final DatagramSocket datagrams = new DatagramSocket();
            // Connected to the same address as TCP, so send needs no destination and receive only
            // accepts packets from that address.
            datagrams.connect(address);
            udpSocket = datagrams;
            udpReader = new ReaderThread(udpLock, "pttlib udp") {
                private final byte[] buffer = new byte[MAX_DATAGRAM_SIZE];

                @Override
                protected void readNext() throws IOException {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    datagrams.receive(packet);
                    lastUdpReceived = System.currentTimeMillis();
                    byte[] data = new byte[packet.getLength()];
                    System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                    InterpttProtocolHandler target = handler != null ? handler : host.getProtocolHandler();
                    try {
                        target.handleUdpPacket(data, data.length);
                    } catch (RuntimeException e) {
                        Log.e("pttlib", "Failed to handle a UDP packet", e);
                    }
                }
            };
            udpReader.start();
        } catch (IOException e) {
            Log.w("pttlib", "No UDP path, voice goes through TCP", e);
            udpSocket = null;
        }
    }

    private void startWriter(final DataOutputStream out) {
        writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!closed) {
                        Outgoing item = outgoing.take();
                        if (item.datagram) {
                            sendDatagram(item, out);
                        } else {
                            out.write(item.data);
                        }
                        // Flushes only once the queue is drained, so a burst goes out together;
                        // e.g. three queued frames cause three writes and one flush.
                        if (outgoing.isEmpty()) {
                            out.flush();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.i("pttlib", "Sender stopped");
                } catch (IOException e) {
                    // Closing the sockets on a write error also makes the reader's next read fail,
                    // which ends the connection and reports it.
                    if (!closed) {
                        Log.w("pttlib", "Send failed", e);
                        closeSockets();
                    }
                }
            }
        }, "pttlib sender");
        writerThread.start();
    }

    /**
     * Tries UDP first; a send error asks the host for a ping. Voice then falls back to a UDPTunnel
     * frame, while a ping is dropped.
     */
    private void sendDatagram(Outgoing item, DataOutputStream out) throws IOException {
        DatagramSocket datagrams = udpSocket;
        if (datagrams != null) {
            try {
                datagrams.send(new DatagramPacket(item.data, item.data.length));
                return;
            } catch (IOException e) {
                Log.w("pttlib", "UDP send failed", e);
                host.onPingDue();
            }
        }
        if (item.voice) {
            out.write(frame(InterpttProtocolHandler.ProtocolMessageType.UDPTunnel.ordinal(), item.data, -1));
            if (outgoing.isEmpty()) {
                out.flush();
            }
        }
    }

    /**
     * Called from close, runConnection's cleanup and the sender after a write error; it never sets
     * closed. udpSocket is nulled before closing so sendDatagram falls back at once.
     */
    private void closeSockets() {
        ReaderThread reader = udpReader;
        if (reader != null) {
            reader.running = false;
        }
        DatagramSocket datagrams = udpSocket;
        udpSocket = null;
        if (datagrams != null) {
            datagrams.close();
        }
        Socket tcp = socket;
        if (tcp != null) {
            try {
                tcp.close();
            } catch (IOException e) {
                Log.w("pttlib", "Error closing the connection", e);
            }
        }
    }

    /**
     * Big-endian header of 2 type bytes and 4 length bytes; length -1 means the whole body. E.g.
     * type 2 with a 5-byte body gives 00 02 00 00 00 05 and the body, 11 bytes.
     */
    private static byte[] frame(int type, byte[] body, int length) {
        int size = length < 0 ? body.length : length;
        byte[] frame = new byte[6 + size];
        frame[0] = (byte) (type >> 8);
        frame[1] = (byte) type;
        frame[2] = (byte) (size >> 24);
        frame[3] = (byte) (size >> 16);
        frame[4] = (byte) (size >> 8);
        frame[5] = (byte) size;
        System.arraycopy(body, 0, frame, 6, size);
        return frame;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * datagram picks the UDP path in the sender; voice says whether a failed datagram may be
     * resent as a tunnel frame. A frame item already holds its full header.
     */
    private static final class Outgoing {
        final byte[] data;
        final boolean datagram;
        final boolean voice;

        private Outgoing(byte[] data, boolean datagram, boolean voice) {
            this.data = data;
            this.datagram = datagram;
            this.voice = voice;
        }

        static Outgoing frame(byte[] data) {
            return new Outgoing(data, false, false);
        }

        static Outgoing datagram(byte[] data, boolean voice) {
            return new Outgoing(data, true, voice);
        }
    }

    private static final class Endpoint {
        final String host;
        final int port;

        private Endpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }

        static Endpoint parse(String value) throws IOException {
            if (value == null || value.trim().isEmpty()) {
                throw new IOException("No server host set");
            }
            String text = value.trim();
            int scheme = text.indexOf("://");
            if (scheme >= 0) {
                text = text.substring(scheme + 3);
            }
            int slash = text.indexOf('/');
            if (slash >= 0) {
                text = text.substring(0, slash);
            }
            String name = text;
            int port = LibConstants.HOST_PORT;
            int colon = text.lastIndexOf(':');
            if (colon > 0 && text.indexOf(':') == colon || text.startsWith("[") && text.contains("]:")) {
                String portText = text.substring(colon + 1);
                try {
                    port = Integer.parseInt(portText);
                    name = text.substring(0, colon);
                } catch (NumberFormatException e) {
                    throw new IOException("Bad port in " + value);
                }
            }
            if (name.startsWith("[") && name.endsWith("]")) {
                name = name.substring(1, name.length() - 1);
            }
            return new Endpoint(name, port);
        }
    }
}
