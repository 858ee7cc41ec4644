/*
 * Two polling threads started by the constructor run the peer: one reads SIP on an ephemeral
 * loopback port and replies, the other echoes RTP on the first free even and odd port pair from
 * 40000 upward. Both wake every 200 ms to check whether stop has cleared the running flag. A
 * request whose Call-ID and CSeq match a reply already sent gets that same reply again, without
 * being recorded a second time. The last answered INVITE and its sender are kept for reinvite, so
 * reinvite needs an answered call first.
 */
package sip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SIP gateway and the far end of managed calls (the provider's can't be had
 * here), on 127.0.0.1 over UDP: it asks REGISTER and INVITE for digest authentication (MD5,
 * qop=auth) and checks the answer, rings and answers an INVITE with an SDP offer of PCMU and
 * telephone events (or gives the error code set with answerWith), echoes the RTP audio it gets,
 * notes the keypad digits (telephone events), answers BYE and can send a re-INVITE without a
 * body in the answered call, keeping the answer it gets.
 */
public class SipPeer {

    private final DatagramSocket sip;
    private final DatagramSocket rtp;
    private final DatagramSocket rtcp;
    private final String user;
    private final String password;
    private final String nonce = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> sent = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final StringBuilder digits = new StringBuilder();
    private volatile int errorCode = 0;
    private volatile int audioPackets = 0;
    private volatile int lastEventTimestamp = -1;
    private volatile boolean running = true;
    private volatile Map<String, String> answered;
    private volatile SocketAddress caller;
    private volatile String reinviteAnswer;

    public SipPeer(String user, String password) throws SocketException, IOException {
        this.user = user;
        this.password = password;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        sip = new DatagramSocket(0, loopback);
        DatagramSocket media = null;
        DatagramSocket control = null;
        for (int port = 40000; media == null && port < 40200; port += 2) {
            try {
                media = new DatagramSocket(port, loopback);
                control = new DatagramSocket(port + 1, loopback);
            } catch (SocketException busy) {
                if (media != null) {
                    media.close();
                }
                media = null;
            }
        }
        rtp = media;
        rtcp = control;
        sip.setSoTimeout(200);
        rtp.setSoTimeout(200);
        new Thread(this::signalling, "sip-peer").start();
        new Thread(this::media, "sip-peer-rtp").start();
    }

    public int port() {
        return sip.getLocalPort();
    }

    /** Answers the next INVITEs with this final code instead of the call (0: answer). */
    public void answerWith(int code) {
        errorCode = code;
    }

    /** The methods received, in order ("REGISTER", "INVITE", "ACK", "BYE", ...), with their authorization: "+auth". */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public synchronized String getDigits() {
        return digits.toString();
    }

    public int getAudioPackets() {
        return audioPackets;
    }

    /** Sends an in-dialog re-INVITE without a body to the caller of the answered call. */
    public void reinvite() throws IOException {
        String message = "INVITE " + answered.get("contact").replaceAll("[<>]", "") + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort()
                + ";branch=z9hG4bKpeer" + System.nanoTime() + "\r\nFrom: " + answered.get("to") + ";tag=peer" + Math.abs(answered.get("call-id").hashCode())
                + "\r\nTo: " + answered.get("from") + "\r\nCall-ID: " + answered.get("call-id") + "\r\nCSeq: 1 INVITE\r\nContent-Length: 0\r\n\r\n";
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        sip.send(new DatagramPacket(data, data.length, caller));
    }

    /** The caller's answer to the re-INVITE, or null until it comes. */
    public String getReinviteAnswer() {
        return reinviteAnswer;
    }

    public void stop() {
        running = false;
        sip.close();
        rtp.close();
        rtcp.close();
    }

    private void signalling() {
        byte[] buffer = new byte[65507];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                sip.receive(packet);
                handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getSocketAddress());
            } catch (java.net.SocketTimeoutException idle) {
                // Poll again until stopped.
            } catch (Exception stopped) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private static Map<String, String> headers(String head) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.putIfAbsent(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String md5(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Whether the request carries a right digest answer to this peer's challenge. */
    private boolean authorized(String method, String authorization) throws Exception {
        if (authorization == null) {
            return false;
        }
        Map<String, String> values = new HashMap<>();
        Matcher m = Pattern.compile("([a-zA-Z-]+)=\"?([^\",]*)\"?").matcher(authorization.substring(authorization.indexOf(' ') + 1));
        while (m.find()) {
            values.put(m.group(1), m.group(2));
        }
        String ha1 = md5(user + ":stub:" + password);
        String ha2 = md5(method + ":" + values.get("uri"));
        String expected = md5(ha1 + ":" + nonce + ":" + values.get("nc") + ":" + values.get("cnonce") + ":auth:" + ha2);
        return user.equals(values.get("username")) && nonce.equals(values.get("nonce")) && expected.equals(values.get("response"));
    }

    private void reply(Map<String, String> request, SocketAddress to, int code, String reason, String extra, String body) throws IOException {
        String toHeader = request.get("to");
        if (code > 100 && !toHeader.contains("tag=")) {
            toHeader += ";tag=peer" + Math.abs(request.get("call-id").hashCode());
        }
        String message = "SIP/2.0 " + code + " " + reason + "\r\nVia: " + request.get("via") + "\r\nFrom: " + request.get("from")
                + "\r\nTo: " + toHeader + "\r\nCall-ID: " + request.get("call-id") + "\r\nCSeq: " + request.get("cseq")
                + "\r\nContact: <sip:peer@127.0.0.1:" + sip.getLocalPort() + ">\r\n" + extra
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        sip.send(new DatagramPacket(data, data.length, to));
        sent.put(request.get("call-id") + "|" + request.get("cseq"), message);
    }

    private void handle(String text, SocketAddress from) throws Exception {
        int end = text.indexOf("\r\n\r\n");
        if (end < 0 || text.startsWith("SIP/2.0")) {
            if (text.startsWith("SIP/2.0 200")) {
                reinviteAnswer = text;
            }
            return;
        }
        String method = text.substring(0, text.indexOf(' '));
        Map<String, String> request = headers(text.substring(0, end));
        String key = request.get("call-id") + "|" + request.get("cseq");
        if (sent.containsKey(key) && !method.equals("ACK")) {
            byte[] again = sent.get(key).getBytes(StandardCharsets.UTF_8);
            sip.send(new DatagramPacket(again, again.length, from));
            return;
        }
        boolean auth = authorized(method, request.get("authorization"));
        requests.add(method + (auth ? "+auth" : ""));
        String challenge = "WWW-Authenticate: Digest realm=\"stub\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5\r\n";
        switch (method) {
            case "REGISTER":
                if (auth) {
                    reply(request, from, 200, "OK", "Expires: 120\r\n", "");
                } else {
                    reply(request, from, 401, "Unauthorized", challenge, "");
                }
                break;
            case "INVITE":
                if (!auth) {
                    reply(request, from, 401, "Unauthorized", challenge, "");
                } else if (errorCode != 0) {
                    reply(request, from, errorCode, "Failed", "", "");
                } else {
                    // Ringing and OK each go out once, right away, and the OK is sent again only
                    // when the INVITE itself repeats, whereas a SIP user agent keeps resending its
                    // 2xx to an INVITE until the ACK arrives.
                    reply(request, from, 180, "Ringing", "", "");
                    String sdp = "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=peer\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp.getLocalPort()
                            + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";
                    reply(request, from, 200, "OK", "Content-Type: application/sdp\r\n", sdp);
                    answered = request;
                    caller = from;
                }
                break;
            case "BYE":
                reply(request, from, 200, "OK", "", "");
                break;
            case "OPTIONS":
                reply(request, from, 200, "OK", "", "");
                break;
            // Other methods, CANCEL among them, get no reply here, whereas a SIP user agent
            // answers a method it does not support with an error response.
            default:
                break;
        }
    }

    /** Echoes audio (payload 0) to its sender and notes telephone events (payload 101). */
    private void media() {
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                rtp.receive(packet);
                int payload = buffer[1] & 0x7f;
                if (payload == 0) {
                    audioPackets++;
                    rtp.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
                } else if (payload == 101 && packet.getLength() >= 16) {
                    int timestamp = ((buffer[4] & 0xff) << 24) | ((buffer[5] & 0xff) << 16) | ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff);
                    synchronized (this) {
                        if (timestamp != lastEventTimestamp) {
                            lastEventTimestamp = timestamp;
                            digits.append("0123456789*#ABCD".charAt(buffer[12] & 0x0f));
                        }
                    }
                }
            } catch (java.net.SocketTimeoutException idle) {
                // Poll again until stopped.
            } catch (IOException stopped) {
                if (!running) {
                    return;
                }
            }
        }
    }
}
