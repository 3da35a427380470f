// Stand-in for the push-to-talk talk server: a small in-memory server on 127.0.0.1 that speaks the pttlib client's protocol.
package talkserver;

import com.belletor.pttlib.utils.ServerProto;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TCP over TLS (a self-signed key made at start) carries frames of a 2-byte type (the client's
 * ProtocolMessageType ordinal), a 4-byte length, both big-endian, and the protobuf body; a UDPTunnel
 * frame carries a raw voice packet. UDP on the same port takes the 5-byte ping (0, session), which is
 * echoed, and voice packets. Relayed voice gets the sender's session as a varint after its first byte.
 *
 * Accounts: Register creates one; a Login with an unknown name enrols it with the given password (the
 * app's HTTP backend hands out the talk user ids), a known name with another password is rejected.
 * Channel 0 is the lobby. An EnterChannel to an unknown id below CREATED_BASE opens that channel (the
 * backend hands out those ids too) and makes the user a member; channels made by CreateChannel get
 * ids from CREATED_BASE and are entered by members only (JoinChannel with the password, or an
 * application that the creator accepts). A client sees the channels it is a member of and the
 * users in them. One talker per channel holds the mic; its voice goes to the others in the channel
 * and to members listening to it.
 */
public class TalkServer {
    public static final int CREATED_BASE = 1000000;

    private static final int UDP_TUNNEL = 1, REGISTER = 2, LOGIN = 3, FORGET_PASSWORD = 4, PING = 5, REJECT = 6,
            SERVER_SYNC = 7, CREATE_CHANNEL = 8, REMOVE_CHANNEL = 9, CHANNEL_STATE = 10, USER_STATE = 11,
            ENTER_CHANNEL = 12, PERMISSION_DENIED = 13, APPLY_MIC = 14, USER_TALKING = 15, JOIN_CHANNEL = 16,
            QUIT_CHANNEL = 17, SEARCH_CHANNEL = 19, USER_REMOVE = 20, SEARCH_USER = 21, QUERY_MEMBER = 25,
            STOP_TALK = 26, LISTEN_STATE = 27, APPLY_ORDER = 28, ACCEPT_APPLY_JOIN = 31;
    private static final int REJECT_INVALID_USERNAME = 2, REJECT_WRONG_PASSWORD = 3;
    public static final int DENIED_NO_CHANNEL = 1, DENIED_NOT_MEMBER = 2, DENIED_WRONG_PASSWORD = 3,
            DENIED_APPLY_SENT = 4, DENIED_APPLY_REFUSED = 5, DENIED_NOT_CREATOR = 6, DENIED_BAD_REQUEST = 7;
    private static final int MAX_FRAME = 1 << 20;
    private static final int MAX_QUEUED = 10000;
    private static final int PAGE_SIZE = 50;
    private static final long UDP_FRESH_MS = 60000L;
    private static final byte[] CLOSE = new byte[0];

    private final Map<Integer, Account> accounts = new HashMap<>();
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<Integer, Channel> channels = new TreeMap<>();
    private final Map<Integer, Client> online = new LinkedHashMap<>();
    private final Map<SocketAddress, Client> udpClients = new HashMap<>();
    private final Channel lobby = new Channel(0, "lobby", null);
    private int nextSession = 1;
    private int nextAccountId = 100000;
    private int nextChannelId = CREATED_BASE;
    private ServerSocket tcp;
    private DatagramSocket udp;
    private volatile boolean stopped;

    static final class Account {
        final int id;
        final String name;
        String password;
        String nick;
        ByteString avatar = ByteString.EMPTY;
        int audioSource;
        boolean strongOnline;

        Account(int id, String name, String password, String nick) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.nick = nick;
        }
    }

    static final class Channel {
        final int id;
        String name;
        String password = "";
        boolean searchable, needApply, temporary, allowOrderBg, provisioned;
        final int creatorId;
        final String creatorNick;
        final Set<Integer> members = new LinkedHashSet<>();
        final Map<Integer, String> applications = new LinkedHashMap<>();
        final Map<String, Integer> orderWinners = new HashMap<>();
        Client micHolder;

        Channel(int id, String name, Account creator) {
            this.id = id;
            this.name = name;
            this.creatorId = creator != null ? creator.id : 0;
            this.creatorNick = creator != null ? creator.nick : "";
            if (creator != null) {
                members.add(creator.id);
            }
        }
    }

    final class Client {
        final Socket socket;
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        final Set<Integer> knownChannels = new LinkedHashSet<>();
        final Map<Integer, Integer> knownUsers = new HashMap<>();
        final Set<Integer> quitting = new LinkedHashSet<>();
        final Set<Integer> listens = new LinkedHashSet<>();
        Account account;
        Channel channel = lobby;
        int session;
        int shownChannel;
        boolean synced, talking, closed;
        SocketAddress udpAddress;
        long lastUdp;

        Client(Socket socket) {
            this.socket = socket;
        }

        void read() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (!closed) {
                    int type = in.readUnsignedShort();
                    int length = in.readInt();
                    if (length < 0 || length > MAX_FRAME) {
                        throw new IOException("bad frame length " + length);
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    synchronized (TalkServer.this) {
                        if (!closed) {
                            handle(this, type, body);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (!closed && !stopped) {
                    log("connection " + session + " ends: " + e);
                }
            } finally {
                drop(this);
            }
        }

        void write() {
            try {
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                while (true) {
                    byte[] frame = queue.take();
                    if (frame == CLOSE) {
                        out.flush();
                        break;
                    }
                    out.write(frame);
                    if (queue.isEmpty()) {
                        out.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                drop(this);
            } finally {
                closeQuietly(socket);
            }
        }

        void enqueue(byte[] frame) {
            if (closed) {
                return;
            }
            if (queue.size() > MAX_QUEUED) {
                queue.clear();
                closeQuietly(socket);
                return;
            }
            queue.offer(frame);
        }
    }

    public static TalkServer start(int port) throws IOException {
        TalkServer server = new TalkServer();
        server.open(port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        TalkServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 59638);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Talk server listening on 127.0.0.1:" + server.port() + " (TLS over TCP, and UDP)");
        synchronized (server) {
            while (!server.stopped) {
                server.wait();
            }
        }
    }

    public int port() {
        return tcp.getLocalPort();
    }

    public void stop() {
        List<Client> clients;
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            clients = new ArrayList<>(online.values());
            notifyAll();
        }
        closeQuietly(tcp);
        udp.close();
        for (Client c : clients) {
            drop(c);
            closeQuietly(c.socket);
        }
    }

    private void open(int port) throws IOException {
        SSLContext tls = selfSignedContext();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int attempt = 0; ; attempt++) {
            ServerSocket server = tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
            try {
                udp = new DatagramSocket(new InetSocketAddress(loopback, server.getLocalPort()));
                tcp = server;
                break;
            } catch (IOException e) {
                server.close();
                if (port != 0 || attempt >= 20) {
                    throw e;
                }
            }
        }
        channels.put(0, lobby);
        daemon(this::acceptLoop, "talkserver accept");
        daemon(this::udpLoop, "talkserver udp");
    }

    /** An EC P-256 key and a self-signed X.509 v3 certificate for 127.0.0.1, made in memory at start. */
    private static SSLContext selfSignedContext() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            byte[] ecdsaSha256 = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
            byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}),
                    der(0x0C, "127.0.0.1".getBytes(StandardCharsets.US_ASCII)))));
            SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                    der(0x17, utc.format(new Date(now + 30 * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
            byte[] serial = new byte[9];
            new SecureRandom().nextBytes(serial);
            serial[0] = 0x01;
            byte[] altName = der(0x30, der(0x06, new byte[]{0x55, 0x1D, 0x11}),
                    der(0x04, der(0x30, der(0x87, new byte[]{127, 0, 0, 1}))));
            byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[]{2})), der(0x02, serial), ecdsaSha256, name, validity, name,
                    pair.getPublic().getEncoded(), der(0xA3, der(0x30, altName)));
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(pair.getPrivate());
            signer.update(tbs);
            byte[] signature = signer.sign();
            byte[] bits = new byte[signature.length + 1];
            System.arraycopy(signature, 0, bits, 1, signature.length);
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, ecdsaSha256, der(0x03, bits))));
            char[] pass = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("talkserver", pair.getPrivate(), pass, new Certificate[]{certificate});
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot make the TLS key", e);
        }
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 4);
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        }
        out.write(content.toByteArray(), 0, length);
        return out.toByteArray();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = tcp.accept();
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(120000);
                Client c = new Client(socket);
                daemon(c::read, "talkserver read");
                daemon(c::write, "talkserver write");
            } catch (IOException e) {
                if (!stopped) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void udpLoop() {
        byte[] buffer = new byte[2048];
        while (!stopped) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (packet.getLength() == 0) {
                    continue;
                }
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                SocketAddress from = packet.getSocketAddress();
                synchronized (this) {
                    if ((data[0] >> 5 & 7) == 0 && data.length >= 5) {
                        int session = (data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF;
                        Client c = online.get(session);
                        if (c != null && c.socket.getInetAddress().equals(packet.getAddress())) {
                            if (c.udpAddress != null) {
                                udpClients.remove(c.udpAddress);
                            }
                            c.udpAddress = from;
                            c.lastUdp = System.currentTimeMillis();
                            udpClients.put(from, c);
                            udp.send(new DatagramPacket(data, data.length, from));
                        }
                    } else {
                        Client c = udpClients.get(from);
                        if (c != null && !c.closed) {
                            c.lastUdp = System.currentTimeMillis();
                            relayVoice(c, data);
                        }
                    }
                }
            } catch (IOException e) {
                if (!stopped) {
                    log("udp: " + e);
                }
            }
        }
    }

    private void handle(Client c, int type, byte[] body) throws IOException {
        if (type == PING) {
            send(c, PING, ServerProto.Ping.getDefaultInstance());
            return;
        }
        if (c.account == null) {
            if (type == LOGIN) {
                login(c, ServerProto.LoginMessage.parseFrom(body));
            } else if (type == REGISTER) {
                register(c, ServerProto.RegisterMessage.parseFrom(body));
            } else if (type == FORGET_PASSWORD) {
                forgetPassword(c, ServerProto.ForgetPasswordMessage.parseFrom(body));
            }
            return;
        }
        switch (type) {
            case UDP_TUNNEL:
                relayVoice(c, body);
                break;
            case ENTER_CHANNEL:
                enterChannel(c, ServerProto.EnterChannelMessage.parseFrom(body).getChannelId());
                break;
            case CREATE_CHANNEL:
                createChannel(c, ServerProto.CreateChannelMessage.parseFrom(body));
                break;
            case REMOVE_CHANNEL:
                removeChannel(c, ServerProto.RemoveChannelMessage.parseFrom(body).getChannelId());
                break;
            case CHANNEL_STATE:
                changeChannel(c, ServerProto.ChannelStateMessage.parseFrom(body));
                break;
            case USER_STATE:
                changeUser(c, ServerProto.UserStateMessage.parseFrom(body));
                break;
            case JOIN_CHANNEL:
                joinChannel(c, ServerProto.JoinChannelMessage.parseFrom(body));
                break;
            case ACCEPT_APPLY_JOIN:
                acceptApply(c, ServerProto.AcceptApplyJoinMessage.parseFrom(body));
                break;
            case QUIT_CHANNEL:
                quitChannel(c, ServerProto.QuitChannelMessage.parseFrom(body).getChannelId());
                break;
            case SEARCH_CHANNEL:
                searchChannel(c, ServerProto.SearchChannelMessage.parseFrom(body).getKeyword());
                break;
            case SEARCH_USER:
                searchUser(c, ServerProto.SearchUserMessage.parseFrom(body).getKeyword());
                break;
            case QUERY_MEMBER:
                queryMembers(c, ServerProto.QueryMemberMessage.parseFrom(body));
                break;
            case LISTEN_STATE:
                listen(c, ServerProto.ListenStateMessage.parseFrom(body));
                break;
            case APPLY_MIC:
                applyMic(c, ServerProto.ApplyMicMessage.parseFrom(body));
                break;
            case USER_TALKING:
                userTalking(c, ServerProto.UserTalkingMessage.parseFrom(body));
                break;
            case APPLY_ORDER:
                applyOrder(c, ServerProto.ApplyOrderMessage.parseFrom(body));
                break;
            default:
                break;
        }
    }

    private void login(Client c, ServerProto.LoginMessage m) {
        String name = m.getUsername().trim();
        Account a = findAccount(name);
        if (a == null) {
            if (name.isEmpty() || name.length() > 64 || m.getPassword().isEmpty()) {
                reject(c, REJECT_INVALID_USERNAME, "invalid user name or password");
                return;
            }
            a = createAccount(name, m.getPassword(), name);
            log("enrolled " + name + " as user " + a.id);
        } else if (!a.password.equals(m.getPassword())) {
            reject(c, REJECT_WRONG_PASSWORD, "wrong password");
            return;
        }
        for (Client old : new ArrayList<>(online.values())) {
            if (old.account == a) {
                drop(old);
            }
        }
        c.account = a;
        c.session = nextSession++;
        online.put(c.session, c);
        log("user " + a.id + " (" + a.name + ") logged in, session " + c.session);
        refreshView(c);
        send(c, USER_STATE, userState(c));
        c.shownChannel = c.channel.id;
        send(c, SERVER_SYNC, ServerProto.ServerSyncMessage.newBuilder().setSession(c.session).build());
        send(c, REJECT, ServerProto.Reject.newBuilder().setType(ServerProto.Reject.RejectType.None).build());
        c.synced = true;
        refreshView(c);
        for (Channel ch : channels.values()) {
            if (ch.creatorId == a.id) {
                for (Map.Entry<Integer, String> e : ch.applications.entrySet()) {
                    sendApplication(c, ch, e.getKey(), e.getValue());
                }
            }
        }
    }

    private void register(Client c, ServerProto.RegisterMessage m) {
        String name = m.getUsername().trim();
        ServerProto.RegisterMessage.Builder reply = ServerProto.RegisterMessage.newBuilder();
        if (name.isEmpty() || name.length() > 64 || m.getPassword().isEmpty() || findAccount(name) != null) {
            reply.setSession(0);
        } else {
            Account a = createAccount(name, m.getPassword(), m.getNickname().isEmpty() ? name : m.getNickname());
            reply.setSession(a.id);
            log("registered " + name + " as user " + a.id);
        }
        send(c, REGISTER, reply.build());
        drop(c);
    }

    private void forgetPassword(Client c, ServerProto.ForgetPasswordMessage m) {
        Account a = findAccount(m.getUsername().trim());
        boolean done = a != null && !m.getPassword().isEmpty();
        if (done) {
            a.password = m.getPassword();
        }
        send(c, FORGET_PASSWORD, ServerProto.ForgetPasswordMessage.newBuilder().setResult(done).build());
        drop(c);
    }

    private void reject(Client c, int type, String reason) {
        log("login rejected: " + reason);
        send(c, REJECT, ServerProto.Reject.newBuilder().setTypeValue(type).setReason(reason).build());
        drop(c);
    }

    private Account findAccount(String name) {
        Account a = accountsByName.get(name);
        if (a == null && name.matches("[1-9][0-9]{0,8}")) {
            a = accounts.get(Integer.parseInt(name));
        }
        return a;
    }

    private Account createAccount(String name, String password, String nick) {
        int id;
        if (name.matches("[1-9][0-9]{0,8}") && !accounts.containsKey(Integer.parseInt(name))) {
            id = Integer.parseInt(name);
        } else {
            while (accounts.containsKey(nextAccountId)) {
                nextAccountId++;
            }
            id = nextAccountId++;
        }
        Account a = new Account(id, name, password, nick);
        accounts.put(id, a);
        accountsByName.put(name, a);
        return a;
    }

    private void enterChannel(Client c, int id) {
        Channel ch = channels.get(id);
        if (ch == null) {
            if (id <= 0 || id >= CREATED_BASE) {
                deny(c, DENIED_NO_CHANNEL, "no channel " + id);
                return;
            }
            ch = new Channel(id, String.valueOf(id), c.account);
            ch.provisioned = true;
            channels.put(id, ch);
        } else if (id != 0 && !ch.members.contains(c.account.id)) {
            if (!ch.provisioned) {
                deny(c, DENIED_NOT_MEMBER, "not a member of " + ch.name);
                return;
            }
            ch.members.add(c.account.id);
            memberCountChanged(ch);
        }
        moveTo(c, ch);
        refreshAll();
    }

    private void createChannel(Client c, ServerProto.CreateChannelMessage m) {
        String name = m.getChannelName().trim();
        if (name.isEmpty() && !m.getTemporary()) {
            deny(c, DENIED_BAD_REQUEST, "a channel needs a name");
            return;
        }
        while (channels.containsKey(nextChannelId)) {
            nextChannelId++;
        }
        Channel ch = new Channel(nextChannelId++, name, c.account);
        ch.password = m.getPassword();
        ch.needApply = m.getNeedApply();
        ch.temporary = m.getTemporary();
        ch.searchable = m.getSearchable() && !ch.temporary;
        if (ch.temporary) {
            for (String token : m.getTempPassword().split(",")) {
                if (token.trim().matches("[0-9]{1,9}") && accounts.containsKey(Integer.parseInt(token.trim()))) {
                    ch.members.add(Integer.parseInt(token.trim()));
                }
            }
        }
        channels.put(ch.id, ch);
        log("user " + c.account.id + " created channel " + ch.id + (ch.temporary ? " (temporary) " : " ") + ch.members);
        refreshAll();
    }

    private void removeChannel(Client c, int id) {
        Channel ch = channels.get(id);
        if (ch == null || id == 0) {
            deny(c, DENIED_NO_CHANNEL, "no channel " + id);
        } else if (ch.creatorId != c.account.id) {
            deny(c, DENIED_NOT_CREATOR, "only the creator may delete " + ch.name);
        } else {
            deleteChannel(ch);
            refreshAll();
        }
    }

    private void deleteChannel(Channel ch) {
        channels.remove(ch.id);
        for (Client o : online.values()) {
            o.listens.remove(ch.id);
            if (o.channel == ch) {
                releaseMic(o);
                o.channel = lobby;
            }
        }
        log("channel " + ch.id + " removed");
    }

    private void changeChannel(Client c, ServerProto.ChannelStateMessage m) {
        Channel ch = channels.get(m.getChannelId());
        if (ch == null || ch.id == 0) {
            deny(c, DENIED_NO_CHANNEL, "no channel " + m.getChannelId());
            return;
        }
        if (ch.creatorId != c.account.id) {
            deny(c, DENIED_NOT_CREATOR, "only the creator may change " + ch.name);
            return;
        }
        ServerProto.ChannelStateMessage.Builder update = ServerProto.ChannelStateMessage.newBuilder().setChannelId(ch.id);
        if (m.hasName() && !m.getName().trim().isEmpty()) {
            ch.name = m.getName().trim();
            update.setName(ch.name);
        }
        if (m.hasPassword()) {
            ch.password = m.getPassword();
            update.setPassword(ch.password);
        }
        if (m.hasSearchable()) {
            ch.searchable = m.getSearchable() && !ch.temporary;
            update.setSearchable(ch.searchable);
        }
        if (m.hasNeedApply()) {
            ch.needApply = m.getNeedApply();
            update.setNeedApply(ch.needApply);
        }
        if (m.hasAllowOrderBg()) {
            ch.allowOrderBg = m.getAllowOrderBg();
            update.setAllowOrderBg(ch.allowOrderBg);
        }
        sendToKnowing(ch, CHANNEL_STATE, update.build());
    }

    private void changeUser(Client c, ServerProto.UserStateMessage m) {
        Account a = c.account;
        ServerProto.UserStateMessage.Builder update = ServerProto.UserStateMessage.newBuilder().setSession(c.session);
        boolean changed = false;
        if (m.hasNick() && !m.getNick().trim().isEmpty()) {
            a.nick = m.getNick().trim();
            update.setNick(a.nick);
            changed = true;
        }
        if (m.hasAvatar()) {
            a.avatar = m.getAvatar();
            update.setAvatar(a.avatar);
            changed = true;
        }
        if (m.hasAudioSource()) {
            a.audioSource = m.getAudioSource();
            update.setAudioSource(a.audioSource);
            changed = true;
        }
        if (m.hasUserName() && !m.getUserName().isEmpty()) {
            a.password = m.getUserName();
        }
        if (m.hasFlag()) {
            a.strongOnline = m.getFlag();
        }
        if (changed) {
            for (Client o : online.values()) {
                if (o == c || o.knownUsers.containsKey(c.session)) {
                    send(o, USER_STATE, update.build());
                }
            }
        }
    }

    private void joinChannel(Client c, ServerProto.JoinChannelMessage m) {
        Channel ch = channels.get(m.getChannelId());
        int uid = c.account.id;
        if (ch == null || ch.id == 0 || ch.temporary) {
            deny(c, DENIED_NO_CHANNEL, "no channel " + m.getChannelId());
            return;
        }
        if (ch.members.contains(uid)) {
            return;
        }
        boolean passwordGiven = !ch.password.isEmpty() && ch.password.equals(m.getText());
        if (passwordGiven || ch.password.isEmpty() && !ch.needApply) {
            ch.members.add(uid);
            memberCountChanged(ch);
            refreshAll();
        } else if (ch.needApply) {
            ch.applications.put(uid, m.getText());
            for (Client o : online.values()) {
                if (o.account.id == ch.creatorId) {
                    sendApplication(o, ch, uid, m.getText());
                }
            }
            deny(c, DENIED_APPLY_SENT, "application sent to the creator of " + ch.name);
        } else {
            deny(c, DENIED_WRONG_PASSWORD, "wrong password for " + ch.name);
        }
    }

    private void sendApplication(Client creator, Channel ch, int applicant, String comment) {
        Account a = accounts.get(applicant);
        send(creator, JOIN_CHANNEL, ServerProto.JoinChannelMessage.newBuilder().setChannelId(ch.id)
                .setChannelName(ch.name).setSessionId(applicant).setNick(a != null ? a.nick : String.valueOf(applicant))
                .setText(comment).build());
    }

    private void acceptApply(Client c, ServerProto.AcceptApplyJoinMessage m) {
        Channel ch = channels.get(m.getChannelId());
        if (ch == null || ch.creatorId != c.account.id) {
            deny(c, DENIED_NOT_CREATOR, "only the creator may answer applications");
            return;
        }
        int applicant = m.getSessionId();
        if (ch.applications.remove(applicant) == null || !accounts.containsKey(applicant)) {
            return;
        }
        if (m.getAccept()) {
            ch.members.add(applicant);
            memberCountChanged(ch);
            refreshAll();
        } else {
            for (Client o : online.values()) {
                if (o.account.id == applicant) {
                    deny(o, DENIED_APPLY_REFUSED, "application to " + ch.name + " refused");
                }
            }
        }
    }

    private void quitChannel(Client c, int id) {
        Channel ch = channels.get(id);
        if (id == 0) {
            return;
        }
        if (ch == null || !ch.members.remove(c.account.id)) {
            deny(c, DENIED_NOT_MEMBER, "not a member of channel " + id);
            return;
        }
        c.listens.remove(id);
        if (c.channel == ch) {
            moveTo(c, lobby);
        }
        if (c.knownChannels.contains(id)) {
            c.quitting.add(id);
        }
        if (ch.members.isEmpty() && channels.containsKey(id)) {
            deleteChannel(ch);
        } else {
            memberCountChanged(ch);
        }
        refreshAll();
    }

    private void searchChannel(Client c, String keyword) {
        String key = keyword.trim().toLowerCase(Locale.ROOT);
        int found = 0;
        for (Channel ch : channels.values()) {
            if (ch.id == 0 || ch.temporary || !ch.searchable && !ch.members.contains(c.account.id)) {
                continue;
            }
            if (key.isEmpty() || ch.name.toLowerCase(Locale.ROOT).contains(key) || String.valueOf(ch.id).equals(key)) {
                send(c, SEARCH_CHANNEL, ServerProto.SearchChannelMessage.newBuilder().setChannelId(ch.id)
                        .setChannelName(ch.name).setNeedApply(ch.needApply).setHasPassword(!ch.password.isEmpty())
                        .setOnlineCount(onlineIn(ch)).setMemberCount(ch.members.size()).build());
                if (++found >= PAGE_SIZE) {
                    return;
                }
            }
        }
    }

    private void searchUser(Client c, String keyword) {
        String key = keyword.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return;
        }
        int found = 0;
        for (Account a : accounts.values()) {
            if (a.nick.toLowerCase(Locale.ROOT).contains(key) || a.name.toLowerCase(Locale.ROOT).contains(key)
                    || String.valueOf(a.id).equals(key)) {
                send(c, SEARCH_USER, ServerProto.SearchUserMessage.newBuilder().setUserId(a.id).setUserName(a.name)
                        .setNick(a.nick).setAvatar(a.avatar).build());
                if (++found >= PAGE_SIZE) {
                    return;
                }
            }
        }
    }

    /** Members as "userId:nick:1" (1 online, 0 not) joined by commas, PAGE_SIZE a page, page_id from 0. */
    private void queryMembers(Client c, ServerProto.QueryMemberMessage m) {
        Channel ch = channels.get(m.getChannelId());
        if (ch == null || ch.id == 0 || !ch.members.contains(c.account.id)) {
            deny(c, DENIED_NOT_MEMBER, "not a member of channel " + m.getChannelId());
            return;
        }
        StringBuilder text = new StringBuilder();
        int index = 0;
        int first = m.getSessionId() * PAGE_SIZE;
        for (int uid : ch.members) {
            if (index >= first && index < first + PAGE_SIZE) {
                Account a = accounts.get(uid);
                boolean on = false;
                for (Client o : online.values()) {
                    on |= o.account.id == uid;
                }
                text.append(text.length() > 0 ? "," : "").append(uid).append(':').append(a.nick.replace(',', ' ')
                        .replace(':', ' ')).append(':').append(on ? 1 : 0);
            }
            index++;
        }
        send(c, QUERY_MEMBER, ServerProto.QueryMemberMessage.newBuilder().setChannelId(ch.id)
                .setSessionId(m.getSessionId()).setMembers(text.toString()).build());
    }

    private void listen(Client c, ServerProto.ListenStateMessage m) {
        Channel ch = channels.get(m.getChannelId());
        if (ch == null || ch.id == 0 || !ch.members.contains(c.account.id)) {
            deny(c, DENIED_NOT_MEMBER, "not a member of channel " + m.getChannelId());
            return;
        }
        if (m.getListen()) {
            c.listens.add(ch.id);
        } else {
            c.listens.remove(ch.id);
        }
        send(c, LISTEN_STATE, ServerProto.ListenStateMessage.newBuilder().setChannelId(ch.id).setListen(m.getListen()).build());
    }

    /**
     * An order (nick: the passenger's number) goes to the first member of the channel to apply: every member online
     * hears who got it (session_id: the winner's user id, target_content true); a later applicant hears that it failed
     * (its own id, false).
     */
    private void applyOrder(Client c, ServerProto.ApplyOrderMessage m) {
        Channel ch = channels.get(m.getChannelId());
        if (ch == null || ch.id == 0 || !ch.members.contains(c.account.id)) {
            deny(c, DENIED_NOT_MEMBER, "not a member of channel " + m.getChannelId());
            return;
        }
        boolean first = ch.orderWinners.putIfAbsent(m.getNick(), c.account.id) == null;
        ServerProto.ApplyOrderMessage answer = ServerProto.ApplyOrderMessage.newBuilder().setChannelId(ch.id)
                .setNick(m.getNick()).setSessionId(c.account.id).setTargetContent(first).build();
        for (Client o : online.values()) {
            if (first ? ch.members.contains(o.account.id) : o == c) {
                send(o, APPLY_ORDER, answer);
            }
        }
    }

    private void applyMic(Client c, ServerProto.ApplyMicMessage m) {
        Channel ch = c.channel;
        if (!m.getOpen()) {
            if (ch.micHolder == c) {
                releaseMic(c);
            }
            return;
        }
        boolean granted = false;
        if (ch.id != 0 && m.getChannelId() == ch.id) {
            Client holder = ch.micHolder;
            if (holder != null && holder != c && m.getRandom()) {
                send(holder, STOP_TALK, ServerProto.StopTalkMessage.newBuilder().setChannelId(ch.id).build());
                releaseMic(holder);
                holder = null;
            }
            granted = holder == null || holder == c;
        }
        if (granted) {
            ch.micHolder = c;
        }
        send(c, APPLY_MIC, ServerProto.ApplyMicMessage.newBuilder().setChannelId(m.getChannelId()).setOpen(true)
                .setFlags(granted).build());
    }

    private void userTalking(Client c, ServerProto.UserTalkingMessage m) {
        if (!m.getTalking()) {
            releaseMic(c);
        } else if (c.channel.micHolder == c && !c.talking) {
            c.talking = true;
            broadcastTalking(c, true, m.hasTargetList() && !m.getTargetList().isEmpty() ? m.getTargetList() : null);
        }
    }

    private void releaseMic(Client c) {
        if (c.channel.micHolder == c) {
            c.channel.micHolder = null;
        }
        if (c.talking) {
            c.talking = false;
            broadcastTalking(c, false, null);
        }
    }

    private void broadcastTalking(Client c, boolean talking, String targetList) {
        ServerProto.UserTalkingMessage.Builder b = ServerProto.UserTalkingMessage.newBuilder().setSession(c.session)
                .setTalking(talking);
        if (targetList != null) {
            b.setTargetList(targetList);
        }
        for (Client o : online.values()) {
            if (o == c || o.knownUsers.containsKey(c.session)) {
                send(o, USER_TALKING, b.build());
            }
        }
    }

    private void relayVoice(Client c, byte[] packet) {
        Channel ch = c.channel;
        if (packet.length < 2 || (packet[0] >> 5 & 7) != 1 || ch.id == 0 || ch.micHolder != c) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(packet.length + 5);
        out.write(packet[0]);
        writeVarint(out, c.session);
        out.write(packet, 1, packet.length - 1);
        byte[] relayed = out.toByteArray();
        long now = System.currentTimeMillis();
        for (Client o : online.values()) {
            if (o == c || !o.knownUsers.containsKey(c.session) || o.channel != ch && !o.listens.contains(ch.id)) {
                continue;
            }
            if (o.udpAddress != null && now - o.lastUdp < UDP_FRESH_MS) {
                try {
                    udp.send(new DatagramPacket(relayed, relayed.length, o.udpAddress));
                    continue;
                } catch (IOException e) {
                    log("udp send to " + o.session + " failed: " + e);
                }
            }
            o.enqueue(frame(UDP_TUNNEL, relayed));
        }
    }

    private static void writeVarint(ByteArrayOutputStream out, int value) {
        if (value < 0x80) {
            out.write(value);
        } else if (value < 0x4000) {
            out.write(0x80 | value >> 8);
            out.write(value);
        } else if (value < 0x200000) {
            out.write(0xC0 | value >> 16);
            out.write(value >> 8);
            out.write(value);
        } else if (value < 0x10000000) {
            out.write(0xE0 | value >> 24);
            out.write(value >> 16);
            out.write(value >> 8);
            out.write(value);
        } else {
            out.write(0xF0);
            out.write(value >> 24);
            out.write(value >> 16);
            out.write(value >> 8);
            out.write(value);
        }
    }

    private void moveTo(Client c, Channel ch) {
        Channel old = c.channel;
        if (old == ch) {
            return;
        }
        releaseMic(c);
        c.channel = ch;
        if (old.temporary && onlineIn(old) == 0 && channels.containsKey(old.id)) {
            deleteChannel(old);
        }
    }

    private void memberCountChanged(Channel ch) {
        sendToKnowing(ch, CHANNEL_STATE, ServerProto.ChannelStateMessage.newBuilder().setChannelId(ch.id)
                .setMemberCount(ch.members.size()).build());
    }

    private void refreshAll() {
        for (Client o : online.values()) {
            if (o.synced) {
                refreshView(o);
            }
        }
    }

    /**
     * Brings what a client knows up to date: new channels first, then its own channel, then the
     * users (one that moved is removed and added again, as the client places users only when it
     * first hears of them), and last the channels it may no longer see.
     */
    private void refreshView(Client c) {
        Set<Integer> want = new LinkedHashSet<>();
        want.add(0);
        for (Channel ch : channels.values()) {
            if (ch.members.contains(c.account.id) && (c.synced || !ch.temporary)) {
                want.add(ch.id);
            }
        }
        want.add(c.channel.id);
        for (int id : want) {
            if (c.knownChannels.add(id)) {
                send(c, CHANNEL_STATE, channelState(channels.get(id)));
            }
        }
        if (c.synced && c.shownChannel != c.channel.id) {
            send(c, ENTER_CHANNEL, ServerProto.EnterChannelMessage.newBuilder().setSession(c.session)
                    .setChannelId(c.channel.id).build());
            c.shownChannel = c.channel.id;
        }
        Map<Integer, Integer> users = new LinkedHashMap<>();
        for (Client o : online.values()) {
            if (o != c && o.channel.id != 0 && want.contains(o.channel.id)) {
                users.put(o.session, o.channel.id);
            }
        }
        for (Iterator<Map.Entry<Integer, Integer>> it = c.knownUsers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Integer> e = it.next();
            if (!e.getValue().equals(users.get(e.getKey()))) {
                send(c, USER_REMOVE, ServerProto.UserRemoveMessage.newBuilder().setSession(e.getKey()).build());
                it.remove();
            }
        }
        for (Map.Entry<Integer, Integer> e : users.entrySet()) {
            if (!c.knownUsers.containsKey(e.getKey())) {
                Client o = online.get(e.getKey());
                send(c, USER_STATE, userState(o));
                c.knownUsers.put(e.getKey(), e.getValue());
                if (o.talking) {
                    send(c, USER_TALKING, ServerProto.UserTalkingMessage.newBuilder().setSession(o.session)
                            .setTalking(true).build());
                }
            }
        }
        for (Iterator<Integer> it = c.knownChannels.iterator(); it.hasNext(); ) {
            int id = it.next();
            if (!want.contains(id)) {
                if (c.quitting.contains(id)) {
                    send(c, QUIT_CHANNEL, ServerProto.QuitChannelMessage.newBuilder().setChannelId(id)
                            .setSession(c.session).build());
                } else {
                    send(c, REMOVE_CHANNEL, ServerProto.RemoveChannelMessage.newBuilder().setChannelId(id).build());
                }
                it.remove();
            }
        }
        c.quitting.clear();
    }

    private ServerProto.ChannelStateMessage channelState(Channel ch) {
        ServerProto.ChannelStateMessage.Builder b = ServerProto.ChannelStateMessage.newBuilder().setChannelId(ch.id)
                .setName(ch.name).setSearchable(ch.searchable).setCreatorId(ch.creatorId).setCreatorNick(ch.creatorNick)
                .setPassword(ch.password).setMemberCount(ch.members.size()).setNeedApply(ch.needApply)
                .setAllowOrderBg(ch.allowOrderBg);
        if (ch.temporary) {
            b.setIsTemporary(true);
        }
        return b.build();
    }

    private ServerProto.UserStateMessage userState(Client o) {
        Account a = o.account;
        ServerProto.UserStateMessage.Builder b = ServerProto.UserStateMessage.newBuilder().setSession(o.session)
                .setUserId(a.id).setName(a.name).setNick(a.nick).setChannelId(o.channel.id).setAudioSource(a.audioSource);
        if (!a.avatar.isEmpty()) {
            b.setAvatar(a.avatar);
        }
        return b.build();
    }

    private int onlineIn(Channel ch) {
        int count = 0;
        for (Client o : online.values()) {
            if (o.channel == ch) {
                count++;
            }
        }
        return count;
    }

    private void sendToKnowing(Channel ch, int type, Message m) {
        for (Client o : online.values()) {
            if (o.knownChannels.contains(ch.id)) {
                send(o, type, m);
            }
        }
    }

    private void deny(Client c, int code, String reason) {
        send(c, PERMISSION_DENIED, ServerProto.PermissionDeniedMessage.newBuilder().setReason(reason)
                .setType(ServerProto.PermissionDeniedMessage.ServerEnumType.forNumber(code)).build());
    }

    private void send(Client c, int type, Message m) {
        c.enqueue(frame(type, m.toByteArray()));
    }

    private void drop(Client c) {
        synchronized (this) {
            if (c.closed) {
                return;
            }
            if (c.account != null && online.get(c.session) == c) {
                releaseMic(c);
                moveTo(c, lobby);
                online.remove(c.session);
                if (c.udpAddress != null) {
                    udpClients.remove(c.udpAddress);
                }
                log("session " + c.session + " closed");
                refreshAll();
            }
            c.closed = true;
            c.queue.offer(CLOSE);
        }
    }

    private static byte[] frame(int type, byte[] body) {
        byte[] frame = new byte[6 + body.length];
        frame[0] = (byte) (type >> 8);
        frame[1] = (byte) type;
        frame[2] = (byte) (body.length >> 24);
        frame[3] = (byte) (body.length >> 16);
        frame[4] = (byte) (body.length >> 8);
        frame[5] = (byte) body.length;
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void log(String text) {
        System.out.println("[talkserver] " + text);
    }
}
