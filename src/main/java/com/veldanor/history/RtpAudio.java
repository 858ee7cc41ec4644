/*
 * Streams two-way call audio as RTP over UDP, with RTCP reports, mu-law coding and keypad events.
 * The constructor binds an adjacent RTP/RTCP port pair. The first update() connects both sockets
 * and starts five loops on the pool: capture() queues microphone frames, and transmit() sends one
 * packet every 20 ms through packet(). receive() decodes incoming packets into frames, and
 * playout() takes them out in sequence order for the Pcm. control() exchanges RTCP sender reports,
 * close() stops everything, and errors from any loop go through failure().
 */
package com.veldanor.history;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class RtpAudio {
    interface Pcm {
        int read(short[] output) throws Exception;
        void play(short[] input) throws Exception;
        void answered() throws Exception;
        void close();
    }
    interface Failure { void failed(String message); }

    final Pcm pcm; final Failure errors;
    final DatagramSocket rtp, rtcp;
    /**
     * The pool has five threads, one per loop started in update(); keypad runs one digit sequence
     * at a time so events do not interleave.
     */
    final ExecutorService threads = Executors.newFixedThreadPool(5), keypad = Executors.newSingleThreadExecutor();
    /**
     * Holds at most three frames; capture() drops the oldest when full so sent audio stays close
     * to real time.
     */
    final ArrayBlockingQueue<short[]> microphone = new ArrayBlockingQueue<>(3);
    /**
     * Jitter buffer keyed by extended sequence number, guarded by its own monitor and shared by
     * receive(), playout() and update().
     */
    final TreeMap<Long, short[]> frames = new TreeMap<>();
    volatile boolean closed, answer, muted, started; volatile int event = -1;
    /**
     * base and highest stay -1 until audio arrives, which is how report() decides whether to add a
     * reception block.
     */
    volatile long highest = -1, base = -1, lastSr, lastSrAt, received;
    volatile int remoteSsrc; String remoteHost; int remotePort, remoteRtcp;
    volatile long packetCount, octets; int sequence, ssrc, timestamp;

    RtpAudio(Pcm pcm, Failure errors) throws Exception {
        this.pcm = pcm; this.errors = errors; DatagramSocket a = null, b = null;
        SecureRandom random = new SecureRandom();
        // Even RTP port with the RTCP port right after it.
        for (int attempt = 0; attempt < 50; attempt++) {
            // Gives an even port from 10000 to 59998, so p + 1 is at most 59999.
            int p = 10000 + random.nextInt(25000) * 2;
            // If the odd port is taken, the even socket already bound is closed before the next
            // attempt.
            try { a = new DatagramSocket(p); b = new DatagramSocket(p + 1); break; }
            catch (SocketException ignored) { if (a != null) a.close(); a = null; }
        }
        if (a == null || b == null) throw new IOException("No audio socket");
        // Random starting sequence, SSRC and timestamp, as RTP expects.
        rtp = a; rtcp = b; sequence = random.nextInt(0x10000); ssrc = random.nextInt(); timestamp = random.nextInt();
        // The timeouts make receive() and control() wake periodically to see closed.
        rtp.setSoTimeout(400); rtcp.setSoTimeout(500);
    }

    int port() { return rtp.getLocalPort(); }
    synchronized void update(SipCall.Sdp sdp, boolean accepted) throws Exception {
        if (closed) return;
        // A new remote address invalidates buffered frames and loss counters, since sequence
        // numbers of another stream would not line up.
        if (!sdp.host.equals(remoteHost) || sdp.port != remotePort || sdp.rtcp != remoteRtcp) {
            rtp.connect(InetAddress.getByName(sdp.host), sdp.port);
            rtcp.connect(InetAddress.getByName(sdp.host), sdp.rtcp);
            remoteHost = sdp.host; remotePort = sdp.port; remoteRtcp = sdp.rtcp;
            synchronized (frames) { frames.clear(); base = -1; highest = -1; received = 0; }
        }
        event = sdp.event;
        // pcm.answered() runs once, on the first accepted SDP; until then capture() waits and
        // transmit() sends silence.
        if (accepted && !answer) { pcm.answered(); answer = true; }
        if (!started) {
            started = true;
            threads.execute(new Runnable() { public void run() { capture(); } });
            threads.execute(new Runnable() { public void run() { transmit(); } });
            threads.execute(new Runnable() { public void run() { receive(); } });
            threads.execute(new Runnable() { public void run() { playout(); } });
            threads.execute(new Runnable() { public void run() { control(); } });
        }
    }

    // G.711 mu-law encoding.
    static byte encode(short value) {
        // Adds the 132 bias, clamps to 32767, and counts the doublings of 0xff needed to exceed
        // the value as the segment. The XOR with 0xff or 0x7f inverts the code, leaving bit 7 set
        // only for non-negative input. Example: 0 gives 132, segment 0, mantissa 16 & 15 = 0,
        // result 0xff.
        int sample = value, sign = sample < 0 ? 0x7f : 0xff; if (sample < 0) sample = 0x84 - sample; else sample += 0x84;
        if (sample > 32767) sample = 32767; int exponent = 0, mask = 0xff;
        while (sample > mask && exponent < 7) { exponent++; mask = (mask << 1) | 1; }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ((exponent << 4 | mantissa) ^ sign);
    }

    // G.711 mu-law decoding.
    static short decode(byte value) {
        // Inverts the byte, rebuilds the biased magnitude from mantissa and segment, then removes
        // the bias; 0xff decodes back to 0.
        int b = (~value) & 0xff, magnitude = ((b & 0x0f) << 3) + 0x84; magnitude <<= (b & 0x70) >> 4;
        return (short) ((b & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84);
    }

    synchronized void packet(int payload, int time, boolean marker, byte[] body) throws IOException {
        // 0x80 is version 2 with no padding, extension or CSRCs; the marker is bit 7 of the second
        // byte, and the short cast wraps the sequence at 65536.
        if (closed) return; ByteBuffer data = ByteBuffer.allocate(12 + body.length).order(ByteOrder.BIG_ENDIAN);
        data.put((byte) 0x80).put((byte) (payload | (marker ? 0x80 : 0))).putShort((short) sequence++)
                .putInt(time).putInt(ssrc).put(body); byte[] bytes = data.array();
        rtp.send(new DatagramPacket(bytes, bytes.length)); packetCount++; octets += body.length;
    }

    void capture() {
        try { while (!closed) {
            if (!answer) { Thread.sleep(20); continue; }
            short[] frame = new short[160]; int got = 0;
            while (got < frame.length && !closed) {
                // pcm.read may return fewer samples than asked, so reading continues into the rest
                // of the frame; a non-positive or oversized count ends capture through failure().
                short[] part = new short[frame.length - got]; int read = pcm.read(part);
                if (read <= 0 || read > part.length) throw new IOException("Microphone stopped");
                System.arraycopy(part, 0, frame, got, read); got += read;
            }
            if (!microphone.offer(frame)) { microphone.poll(); microphone.offer(frame); }
        } } catch (Exception error) { failure(); }
    }

    void transmit() {
        byte[] body = new byte[160]; long next = System.nanoTime(); boolean marker = true;
        try { while (!closed) {
            // Mute or an empty queue still sends a packet of encoded zeros, keeping the remote
            // side on a steady 20 ms pace.
            short[] frame = answer ? microphone.poll() : null;
            for (int i = 0; i < 160; i++) body[i] = encode(muted || frame == null ? 0 : frame[i]);
            // Read and advanced under this object's lock because digit() reads the timestamp from
            // the keypad thread.
            int time; synchronized (this) { time = timestamp; timestamp += 160; }
            packet(0, time, marker, body); marker = false; next += 20_000_000L;
            // Sleeps to the next slot of an absolute schedule so delays do not add up; more than
            // 100 ms behind, the schedule restarts instead of sending a burst.
            long delay = next - System.nanoTime(); if (delay > 0) TimeUnit.NANOSECONDS.sleep(delay);
            else if (delay < -100_000_000L) next = System.nanoTime();
        } } catch (Exception error) { failure(); }
    }

    // Start of the payload after the fixed header, CSRC list and header extension, or -1.
    static int audioOffset(byte[] packet, int length) {
        // Requires version 2 and skips four bytes per CSRC. With the extension bit set, its length
        // in 32-bit words sits two bytes into the extension; CSRC count 2 and length 1 give 12 + 8
        // + 4 + 4 = 28.
        if (length < 12 || (packet[0] & 0xc0) != 0x80) return -1; int offset = 12 + (packet[0] & 0x0f) * 4;
        if (offset > length) return -1; if ((packet[0] & 0x10) != 0) {
            if (offset + 4 > length) return -1;
            offset += 4 + (((packet[offset + 2] & 0xff) << 8) | (packet[offset + 3] & 0xff)) * 4;
        }
        return offset <= length ? offset : -1;
    }

    void receive() {
        byte[] packet = new byte[4096];
        try { while (!closed) {
            DatagramPacket datagram = new DatagramPacket(packet, packet.length);
            try { rtp.receive(datagram); } catch (SocketTimeoutException ignored) { continue; }
            int available = datagram.getLength(), offset = audioOffset(packet, available);
            // Only payload type 0 is played; telephone events and other types are skipped.
            if (offset < 0 || (packet[1] & 0x7f) != 0) continue;
            if ((packet[0] & 0x20) != 0) {
                // The last byte counts padding bytes, which must be between 1 and the payload
                // size.
                int padding = packet[available - 1] & 0xff;
                if (padding < 1 || padding > available - offset) continue;
                available -= padding;
            }
            int length = available - offset; if (length < 1 || length > 1600) continue;
            ByteBuffer header = ByteBuffer.wrap(packet, 0, 12).order(ByteOrder.BIG_ENDIAN);
            int sequence = header.getShort(2) & 0xffff, source = header.getInt(8);
            short[] frame = new short[length]; for (int i = 0; i < length; i++) frame[i] = decode(packet[offset + i]);
            synchronized (frames) {
                // The first packet fixes base and the remote SSRC; later packets from any other
                // source are ignored.
                if (base < 0) { base = highest = sequence; remoteSsrc = source; }
                if (source != remoteSsrc) continue;
                // Extend the 16-bit sequence number relative to the highest one seen.
                long extended = highest + (short) (sequence - (int) highest);
                // The signed 16-bit difference picks the nearest extended value, so wraps move
                // forward: highest 65535 and sequence 2 give (short)(2 - 65535) = 3, so 65538.
                if (extended > highest) highest = extended;
                // Drops duplicates and packets over 64 behind the newest; at most 32 frames are
                // kept by evicting the lowest key.
                if (extended < highest - 64 || frames.containsKey(extended)) continue;
                if (frames.size() >= 32) frames.pollFirstEntry();
                frames.put(extended, frame); received++; frames.notifyAll();
            }
        } } catch (Exception error) { failure(); }
    }

    void playout() {
        short[] silence = new short[160]; Long expected = -1L; int misses = 0;
        try { while (!closed) {
            short[] frame;
            synchronized (frames) {
                // At the start or after a resync, playback waits for three buffered frames and
                // begins at the lowest key.
                if (expected < 0) { if (frames.size() < 3) { frames.wait(20); continue; } expected = frames.firstKey(); }
                long current = expected; frame = frames.remove(current); expected++;
                // A missing frame plays silence; the eleventh miss in a row resets expected to -1
                // so buffering starts over.
                if (frame == null) { if (++misses > 10) { misses = 0; expected = -1L; } }
                else misses = 0;
                while (!frames.isEmpty() && frames.firstKey() < expected) frames.pollFirstEntry();
                if (!frames.isEmpty() && frames.firstKey() > expected + 8) expected = frames.firstKey();
            }
            pcm.play(frame == null ? silence : frame);
        } } catch (Exception error) { failure(); }
    }

    // RTCP sender report (with a reception block once audio arrived) followed by an SDES CNAME.
    byte[] report() {
        // The sender report is 28 bytes, or 52 with one 24-byte reception block; the length field
        // is words minus one, 6 or 12.
        boolean remote = base >= 0; int size = remote ? 52 : 28;
        byte[] name = ("itel-" + Integer.toHexString(ssrc)).getBytes(StandardCharsets.US_ASCII);
        // The SDES chunk holds SSRC, item type, item length, name and a terminating zero, rounded
        // up to 4 bytes: a 13-byte name gives (6 + 13 + 1 + 3) & ~3 = 20.
        int sdesSize = (6 + name.length + 1 + 3) & ~3;
        ByteBuffer data = ByteBuffer.allocate(size + 4 + sdesSize).order(ByteOrder.BIG_ENDIAN);
        data.put((byte) (remote ? 0x81 : 0x80)).put((byte) 200).putShort((short) (size / 4 - 1)).putInt(ssrc);
        // The offset moves Unix seconds to the NTP epoch; the fraction scales milliseconds to
        // 1/2^32 s, so 500 ms becomes 2147483648.
        long millis = System.currentTimeMillis(); long ntpSeconds = millis / 1000 + 2208988800L;
        int ntpFraction = (int) ((millis % 1000) * 4294967296L / 1000);
        data.putInt((int) ntpSeconds).putInt(ntpFraction).putInt(timestamp).putInt((int) packetCount).putInt((int) octets);
        if (remote) {
            // Loss is expected minus received, never negative: base 100, highest 149 and 45
            // received give 5. Only 24 bits are sent; fraction lost and jitter go as 0.
            long lost = Math.max(0, highest - base + 1 - received);
            // The delay since the last sender report is in 1/65536 s, so 2 s gives 131072; it
            // stays 0 until one was received.
            data.putInt(remoteSsrc).put((byte) 0).put((byte) (lost >> 16)).put((byte) (lost >> 8)).put((byte) lost)
                    .putInt((int) highest).putInt(0).putInt((int) lastSr)
                    .putInt(lastSr == 0 ? 0 : (int) ((System.nanoTime() - lastSrAt) * 65536L / 1_000_000_000L));
        }
        data.put((byte) 0x81).put((byte) 202).putShort((short) (sdesSize / 4)).putInt(ssrc)
                .put((byte) 1).put((byte) name.length).put(name).put((byte) 0);
        return data.array();
    }

    void control() {
        byte[] buffer = new byte[4096]; long next = 0;
        try { while (!closed) {
            // A report goes out on the first pass and then about every 5 s, late by at most the
            // 500 ms receive timeout.
            if (System.nanoTime() >= next) {
                byte[] data = report(); rtcp.send(new DatagramPacket(data, data.length));
                next = System.nanoTime() + 5_000_000_000L;
            }
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try { rtcp.receive(packet); } catch (SocketTimeoutException ignored) { continue; }
            // Only version-2 sender reports of at least 20 bytes update the timing.
            if (packet.getLength() < 20 || (buffer[0] & 0xc0) != 0x80 || (buffer[1] & 0xff) != 200) continue;
            ByteBuffer data = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN);
            // Middle 32 bits of the sender's NTP timestamp.
            lastSr = (((long) (data.getInt(8) & 0xffff)) << 16) | ((data.getInt(12) >>> 16) & 0xffff);
            // Kept so report() can compute the delay since this report.
            lastSrAt = System.nanoTime();
        } } catch (Exception error) { failure(); }
    }

    // Sends a telephone-event: eight progress packets, then three end packets.
    void digit(char key) {
        // The index in the string is the event code; nothing is sent before an event payload type
        // was offered or the call answered.
        final int code = "0123456789*#ABCD".indexOf(key); if (code < 0 || event < 0 || !answer || closed) return;
        keypad.execute(new Runnable() { public void run() {
            try {
                int time; synchronized (RtpAudio.this) { time = timestamp; }
                for (int packet = 1; packet <= 8 && !closed; packet++) {
                    // All packets share the start timestamp; duration grows by 160 up to 1280,
                    // 0x0a is volume 10 without the end bit, and only the first carries the
                    // marker.
                    int duration = packet * 160;
                    packet(event, time, packet == 1, new byte[] { (byte) code, 0x0a, (byte) (duration >> 8), (byte) duration });
                    Thread.sleep(20);
                }
                // End packets set the end bit (0x8a) and repeat the final duration 1280.
                for (int i = 0; i < 3 && !closed; i++) { packet(event, time, false, new byte[] { (byte) code, (byte) 0x8a, 0x05, 0 }); Thread.sleep(20); }
            } catch (Exception error) { failure(); }
        } });
    }

    synchronized void close() {
        // closed is set first, so errors from loops stopped by the steps below are not reported.
        if (closed) return; closed = true;
        try { byte[] bye = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0x81).put((byte) 203).putShort((short) 1).putInt(ssrc).array();
            rtcp.send(new DatagramPacket(bye, bye.length)); } catch (Exception ignored) { }
        // Closing the sockets unblocks receive() and control(); notifyAll wakes playout() from its
        // wait.
        rtp.close(); rtcp.close(); synchronized (frames) { frames.clear(); frames.notifyAll(); }
        threads.shutdownNow(); keypad.shutdownNow(); pcm.close();
    }
    void failure() { if (!closed) errors.failed(LanguageUi.t("تعذر تشغيل صوت المكالمة")); }
}
