/*
 * Places one outbound voice call over SIP on a single connected UDP socket. run registers with
 * digest authentication, sends an INVITE with a PCMU offer and acknowledges the final answer. It
 * then stays in a receive loop answering in-dialog requests until hangup, a peer BYE or a time
 * cap, and sends BYE when the local side ends the call. transact drives one client transaction
 * with retransmission and CANCEL, while incoming answers server requests and caches the replies.
 * Progress, media descriptions and the outcome reach the caller through Listener; hangup only sets
 * a volatile flag that the loops poll.
 */
package com.veldanor.history;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SipCall {
    static final class Sdp {
        final String host; final int port, rtcp, event;
        Sdp(String host, int port, int rtcp, int event) { this.host=host; this.port=port; this.rtcp=rtcp; this.event=event; }
        /**
         * Only the first audio m-line counts: a later m= line ends the scan. It must use RTP/AVP
         * and list payload 0, so "m=audio 4000 RTP/AVP 0 101" gives port 4000 and ok=true. A c=
         * line anywhere before that stop overwrites ip, so a media-level address after the
         * session-level one wins. event stays -1 without a telephone-event rtpmap.
         */
        static Sdp parse(String body, String fallbackHost) throws IOException {
            String[] lines = body.split("\\r?\\n");
            boolean audio=false, ok=false; int port=0, rtcp=0, event=-1; String ip=null;
            for (String line : lines) {
                if (line.startsWith("m=")) {
                    if (audio) break;
                    String[] f = line.substring(2).trim().split(" +");
                    if (f[0].equals("audio")) {
                        if (f.length < 4 || !f[2].equals("RTP/AVP")) throw new IOException("Unsupported audio");
                        try { port = Integer.parseInt(f[1].split("/")[0]); } catch (Exception e) { throw new IOException("Invalid audio port"); }
                        audio = true;
                        for (int i=3;i<f.length;i++) if (f[i].equals("0")) ok=true;
                    }
                } else if (line.startsWith("c=IN IP4 ")) ip = line.substring(9).trim().split("/")[0];
                else if (audio && line.startsWith("a=rtcp:")) try { rtcp = Integer.parseInt(line.substring(7).split(" ")[0]); } catch (Exception ignored) {}
                else if (audio && line.matches("a=rtpmap:[0-9]+ telephone-event/8000.*")) event = Integer.parseInt(line.substring(9, line.indexOf(' ')));
            }
            if (!audio || !ok || port < 1 || port > 65534 || ip == null) throw new IOException("Unsupported audio");
            InetAddress addr = InetAddress.getByName(ip);
            // Wildcard, loopback and private addresses can't be reached from here, so the
            // signalling host passed as fallbackHost is used instead.
            String host = addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isSiteLocalAddress() ? fallbackHost : ip;
            // A missing or out-of-range a=rtcp falls back to port+1, for example 4000 gives 4001;
            // this is why the port check above stops at 65534.
            if (rtcp < 1 || rtcp > 65535) rtcp = port + 1;
            return new Sdp(host, port, rtcp, event);
        }
    }
    /**
     * Phases used by this class are 0 while registering or dialling, 1 when ringing and 2 once
     * connected. media's early flag is false for provisional answers and true for the final answer
     * or re-offers after connect.
     */
    interface Listener {
        void state(String text, int phase);
        void media(Sdp sdp, boolean early) throws Exception;
        void ended(String text, int code);
    }
    /**
     * Header names are stored lowercase, and repeated headers keep their arrival order in one
     * list. header returns the first value, or "" when absent, so callers can compare with equals
     * without null checks.
     */
    static final class Message {
        String first, method, body; int code;
        final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        String header(String n) { List<String> v = headers.get(n.toLowerCase(Locale.ROOT)); return v == null ? "" : v.get(0); }
        List<String> all(String n) { List<String> v = headers.get(n.toLowerCase(Locale.ROOT)); return v == null ? Collections.<String>emptyList() : v; }
        static Message parse(byte[] data, int len) throws IOException {
            if (len > 64_000) throw new IOException("Oversized SIP message");
            String text = new String(data, 0, len, StandardCharsets.UTF_8);
            int split = text.indexOf("\r\n\r\n"); int sep = 4;
            if (split < 0) { split = text.indexOf("\n\n"); sep = 2; }
            if (split < 0) throw new IOException("Invalid SIP message");
            // Folded continuation lines (newline followed by space or tab) are joined onto the
            // previous header before splitting.
            String head = text.substring(0, split).replaceAll("\r?\n[ \\t]+", " ");
            String[] lines = head.split("\\r?\\n"); Message m = new Message(); m.first = lines[0]; m.body = text.substring(split + sep);
            // Only status lines set code; requests leave it 0, which is how every caller tells
            // requests from responses.
            if (m.first.startsWith("SIP/2.0 ")) try { m.code = Integer.parseInt(m.first.split(" +", 3)[1]); } catch (Exception caught) { throw new IOException("Invalid status"); }
            else m.method = m.first.split(" +", 3)[0];
            for (int i = 1; i < lines.length; i++) {
                // Lines with no colon, or a colon in first position, are skipped rather than
                // rejected.
                int colon = lines[i].indexOf(':'); if (colon < 1) continue;
                String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
                // Compact header forms are mapped to full names, so lookups like header("call-id")
                // work whichever form the peer sent.
                if (name.equals("v")) name = "via"; else if (name.equals("f")) name = "from";
                else if (name.equals("t")) name = "to"; else if (name.equals("i")) name = "call-id";
                else if (name.equals("m")) name = "contact"; else if (name.equals("l")) name = "content-length";
                List<String> list = m.headers.get(name);
                if (list == null) { list = new ArrayList<String>(); m.headers.put(name, list); }
                list.add(lines[i].substring(colon + 1).trim());
            }
            return m;
        }
    }
    /**
     * Holds the most recent authentication challenge; count is the nonce count, so it must survive
     * across requests that reuse the same nonce.
     */
    static final class Digest {
        final String realm, nonce, opaque, algorithm, qop; final boolean proxy; int count;
        Digest(String header, boolean proxy) throws IOException {
            if (!header.regionMatches(true, 0, "Digest ", 0, 7)) throw new IOException("Unsupported authentication");
            // Quoted values are taken between the quotes with backslash escapes left as written;
            // unquoted values end at a comma or whitespace.
            Map<String, String> v = new HashMap<>(); Matcher m = Pattern.compile("([a-zA-Z-]+)\\s*=\\s*(?:\"((?:\\\\.|[^\"])*)\"|([^,\\s]+))").matcher(header.substring(7));
            while (m.find()) v.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) == null ? m.group(3) : m.group(2));
            realm=v.get("realm"); nonce=v.get("nonce"); opaque=v.get("opaque"); algorithm=v.containsKey("algorithm")?v.get("algorithm"):"MD5";
            String offered=v.get("qop"); String chosen=null;
            // If the server offers qop, "auth" must be among the offered values, otherwise the
            // challenge is refused. With no qop offered, the legacy form without nc and cnonce is
            // used.
            if (offered!=null) { for (String q:offered.split(",")) if(q.trim().equalsIgnoreCase("auth")) chosen="auth"; if(chosen==null) throw new IOException("Unsupported authentication"); }
            qop=chosen; this.proxy=proxy;
            if(realm==null||nonce==null||!algorithm.equalsIgnoreCase("MD5")) throw new IOException("Unsupported authentication");
        }
        /**
         * HA1 is md5(user:realm:pass) and HA2 is md5(method:uri). With qop the response is
         * md5(HA1:nonce:nc:cnonce:auth:HA2), else md5(HA1:nonce:HA2). count is incremented first,
         * so the first header carries nc=00000001. The result is a complete header line ending in
         * CRLF, prefixed Proxy- when the challenge came from a 407.
         */
        String authorization(String user,String pass,String method,String uri) throws Exception {
            String ha1=md5(user+":"+realm+":"+pass), ha2=md5(method+":"+uri), cnonce=SipCall.random();
            String nc=String.format(Locale.US,"%08x",++count); String response=md5(ha1+":"+nonce+":"+(qop==null?"":nc+":"+cnonce+":"+qop+":")+ha2);
            return (proxy?"Proxy-Authorization: ":"Authorization: ")+"Digest username=\""+user+"\", realm=\""+realm+"\", nonce=\""+nonce+"\", uri=\""+uri+"\", response=\""+response+"\", algorithm=MD5"+(qop==null?"":", qop=auth, nc="+nc+", cnonce=\""+cnonce+"\"")+(opaque==null?"":", opaque=\""+opaque+"\"")+"\r\n";
        }
    }
    /**
     * wire keeps the serialized request, so retransmissions resend identical bytes.
     */
    static final class Tx { String method, uri, to, callId, from, branch, wire; int sequence; }

    /**
     * callId and tag are random per call and identify the INVITE dialog; the REGISTER gets its own
     * random Call-ID in run.
     */
    final String host, user, password, number, callId = SipCall.random(), tag = SipCall.random();
    final int port, mediaPort; final Listener listener;
    /**
     * localIp, contact and from are filled by run before any message is built. digest is reused
     * for every later request including BYE.
     */
    String localIp, contact, from, target, lastAck, remoteUri, dialogTo; volatile DatagramSocket socket; Digest digest; int sequence = 100;
    volatile boolean cancelled; boolean connected, cancelSent, provisional; Tx invite;
    /**
     * replies is a cache of the last 16 responses sent, keyed by Call-ID and CSeq; when full, the
     * oldest insertion is evicted.
     */
    final List<String> routes = new ArrayList<>(); final Map<String,String> replies = new LinkedHashMap<String,String>();
    SipCall(String host, int port, String user, String password, String number, int mediaPort, Listener listener) { this.host=host; this.port=port; this.user=user; this.password=password; this.number=number; this.mediaPort=mediaPort; this.listener=listener; }
    void hangup() { cancelled = true; }
    /**
     * 12 random bytes give a 24-character lowercase hex string.
     */
    static String random() { byte[] b = new byte[12]; new SecureRandom().nextBytes(b); return hex(b); }
    static String hex(byte[] b) { StringBuilder s=new StringBuilder(); for(byte x:b) s.append(String.format(Locale.US,"%02x",x&255)); return s.toString(); }
    static String md5(String v) throws Exception { return hex(MessageDigest.getInstance("MD5").digest(v.getBytes(StandardCharsets.UTF_8))); }
    /**
     * Takes the URI between angle brackets when present; otherwise it takes the text before the
     * first parameter semicolon.
     */
    static String uri(String contact) { int a=contact.indexOf('<'), b=contact.indexOf('>'); if(a>=0&&b>a) return contact.substring(a+1,b); return contact.split(";",2)[0].trim(); }
    /**
     * Codes not listed fall to the generic message, which includes the numeric code.
     */
    static String error(int code){if(code==401||code==403||code==407)return LanguageUi.t("رفض الاتصال: الجلسة أو صلاحية المكالمات تحتاج تحديثًا (")+code+")";if(code==404||code==484)return LanguageUi.t("رقم غير صحيح؛ اكتب كود الدولة (")+code+")";if(code==486||code==600)return LanguageUi.t("الرقم مشغول");if(code==408||code==480)return LanguageUi.t("الرقم غير متاح أو لم يرد");if(code==487)return LanguageUi.t("تم إلغاء الاتصال");if(code==488)return LanguageUi.t("تعذر الاتفاق على الصوت (488)");if(code==402)return LanguageUi.t("الرصيد المتاح للمكالمة غير كافٍ");if(code==503)return LanguageUi.t("خدمة الاتصال غير متاحة مؤقتًا (503)");return LanguageUi.t("تعذر إكمال المكالمة (")+code+")";}
    /**
     * Offers PCMU (payload 0) and telephone-event (101) at 20 ms packets on mediaPort; it depends
     * on localIp, so it is valid only after run has set it.
     */
    String sdp() { long id=System.currentTimeMillis(); return "v=0\r\no=itel "+id+" "+id+" IN IP4 "+localIp+"\r\ns=iTel call\r\nc=IN IP4 "+localIp+"\r\nt=0 0\r\nm=audio "+mediaPort+" RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-16\r\na=ptime:20\r\na=sendrecv\r\n"; }
    /**
     * auth adds a digest header only once a challenge has been stored, and routeSet adds the
     * dialog Route headers for in-dialog ACK and BYE. Content-Length counts UTF-8 bytes of the
     * body, not characters.
     */
    String wire(Tx tx,String body,boolean auth,boolean routeSet) throws Exception {
        StringBuilder b=new StringBuilder(tx.method+" "+tx.uri+" SIP/2.0\r\nVia: SIP/2.0/UDP "+localIp+":"+socket.getLocalPort()+";branch="+tx.branch+";rport\r\nMax-Forwards: 70\r\nFrom: "+tx.from+"\r\nTo: "+tx.to+"\r\nCall-ID: "+tx.callId+"\r\nCSeq: "+tx.sequence+" "+tx.method+"\r\nContact: "+contact+"\r\nUser-Agent: iTel-Mobile-Switch/9.18\r\n");
        if(routeSet)for(String route:routes)b.append("Route: ").append(route).append("\r\n"); if(auth&&digest!=null)b.append(digest.authorization(user,password,tx.method,tx.uri)); if(tx.method.equals("REGISTER"))b.append("Expires: 120\r\n"); if(tx.method.equals("INVITE"))b.append("Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, UPDATE, INFO\r\nSession-Expires: 1800;refresher=uas\r\n"); if(body.length()>0)b.append("Content-Type: application/sdp\r\n");
        b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body); return b.toString();
    }
    Tx tx(String method,String uri,String to,String callId,String from,int seq,String branch){Tx t=new Tx();t.method=method;t.uri=uri;t.to=to;t.callId=callId;t.from=from;t.sequence=seq;t.branch=branch;return t;}
    void send(String data) throws IOException { byte[] b=data.getBytes(StandardCharsets.UTF_8); socket.send(new DatagramPacket(b,b.length)); }
    /**
     * Returns null on the 250 ms socket timeout, on datagrams shorter than 8 bytes (such as
     * keepalives) and on unparseable messages. Callers therefore treat null simply as "nothing
     * this round".
     */
    Message receive() throws IOException { byte[] b=new byte[65507]; DatagramPacket p=new DatagramPacket(b,b.length); try{socket.receive(p);}catch(SocketTimeoutException e){return null;} if(p.getLength()<8)return null; try{return Message.parse(b,p.getLength());}catch(IOException bad){return null;} }
    /**
     * A response belongs to a transaction only if Call-ID matches, the CSeq text is exactly
     * "number method", and the first Via carries its branch.
     */
    boolean match(Message m,Tx t){return m.code>0&&m.header("call-id").equals(t.callId)&&m.header("cseq").equals(t.sequence+" "+t.method)&&m.header("via").contains("branch="+t.branch);}
    /**
     * fresh=true acknowledges a 2xx: new branch, target taken from the Contact, route set applied,
     * and the text kept in lastAck for replay when the 200 is retransmitted. fresh=false
     * acknowledges a non-2xx final response inside the INVITE transaction, reusing its branch and
     * request URI.
     */
    void ack(Message response,Tx tx,boolean fresh)throws Exception{String uri=fresh&&!response.header("contact").isEmpty()?uri(response.header("contact")):tx.uri;String data=wire(tx("ACK",uri,response.header("to"),tx.callId,tx.from,tx.sequence,fresh?"z9hG4bK"+random():tx.branch),"",false,fresh);send(data);if(fresh)lastAck=data;}
    /**
     * All Via values are copied back in order so the reply retraces the request path. The reply is
     * cached, so a retransmitted request is answered identically.
     */
    void response(Message request,int code,String reason,String body)throws Exception{StringBuilder b=new StringBuilder("SIP/2.0 "+code+" "+reason+"\r\n");for(String via:request.all("via"))b.append("Via: ").append(via).append("\r\n");b.append("From: ").append(request.header("from")).append("\r\nTo: ").append(request.header("to")).append("\r\nCall-ID: ").append(request.header("call-id")).append("\r\nCSeq: ").append(request.header("cseq")).append("\r\nContact: ").append(contact).append("\r\n");if(body.length()>0)b.append("Content-Type: application/sdp\r\n");b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);String reply=b.toString();send(reply);if(replies.size()>=16)replies.remove(replies.keySet().iterator().next());replies.put(request.header("call-id")+"|"+request.header("cseq"),reply);}
    /**
     * Returns true only for a BYE of this call. A cached reply is replayed first, and OPTIONS is
     * answered for any Call-ID. Other foreign Call-IDs get 481, except ACK. A re-INVITE or UPDATE
     * offer goes to the listener and is answered 200 with a fresh offer, or 488 if parsing or the
     * listener fails.
     */
    boolean incoming(Message message)throws Exception{if(message==null||message.code>0)return false;String key=message.header("call-id")+"|"+message.header("cseq");String old=replies.get(key);if(old!=null){send(old);return false;}if(message.method.equals("OPTIONS")){response(message,200,"OK","");return false;}if(!message.header("call-id").equals(callId)){if(!message.method.equals("ACK"))response(message,481,"Call Does Not Exist","");return false;}if(message.method.equals("BYE")){response(message,200,"OK","");return true;}if(message.method.equals("INVITE")||message.method.equals("UPDATE")){try{if(!message.body.isEmpty())listener.media(Sdp.parse(message.body,host),connected);response(message,200,"OK",sdp());}catch(Exception e){response(message,488,"Not Acceptable Here","");}return false;}if(message.method.equals("INFO"))response(message,200,"OK","");else if(!message.method.equals("ACK"))response(message,405,"Method Not Allowed","");return false;}
    /**
     * Retransmission starts at 500 ms and doubles up to 4 s, so sends go at 0, 0.5, 1.5, 3.5 and
     * 7.5 s, then every 4 s. An INVITE stops retransmitting after any 1xx and gives up after 32 s
     * without one. On hangup, a non-INVITE returns at once. An INVITE waits for a provisional,
     * then sends CANCEL with the same branch and CSeq number, resends it after 0.5 s and then
     * every 2 s, and cuts the deadline to 8 s to await the 487.
     */
    Message transact(Tx tx,long timeout,boolean invite)throws Exception{long start=System.nanoTime(),deadline=start+timeout*1_000_000L,resendTime=0,cancelResend=0,interval=500_000_000L;while(System.nanoTime()<deadline){long now=System.nanoTime();if(invite&&!provisional&&now-start>=32_000_000_000L)return null;if(cancelled&&!invite)return null;if(cancelled&&invite&&provisional&&!cancelSent){Tx c=tx("CANCEL",tx.uri,tx.to,tx.callId,tx.from,tx.sequence,tx.branch);c.wire=wire(c,"",false,false);send(c.wire);cancelSent=true;cancelResend=now+500_000_000L;deadline=Math.min(deadline,now+8_000_000_000L);}if(cancelSent&&now>=cancelResend){send(wire(tx("CANCEL",tx.uri,tx.to,tx.callId,tx.from,tx.sequence,tx.branch),"",false,false));cancelResend=now+2_000_000_000L;}if(now>=resendTime&&(!invite||!provisional)){send(tx.wire);resendTime=now+interval;interval=Math.min(4_000_000_000L,interval*2);}Message m=receive();if(m==null)continue;if(m.code==0){if(incoming(m))return null;continue;}if(!match(m,tx))continue;if(m.code>=200)return m;if(invite){provisional=true;if(m.code==180)listener.state(LanguageUi.t("بيرن…"),1);if(!m.body.isEmpty())try{listener.media(Sdp.parse(m.body,host),false);}catch(Exception bad){}}}return null;}
    /**
     * Up to three attempts, each with a new CSeq and branch and carrying the digest from the
     * previous challenge. For an INVITE, any final response of 300 or more, including 401 and 407,
     * is ACKed before retrying. It returns null on timeout or hangup, throws AUTH_REJECTED after
     * the third challenge, and an unsupported challenge throws from Digest.
     */
    Message authenticateTransaction(String method,String uri,String to,String callId,String from,String body,boolean isInvite)throws Exception{for(int attempt=0;attempt<3;attempt++){Tx tx=tx(method,uri,to,callId,from,++sequence,"z9hG4bK"+random());tx.wire=wire(tx,body,true,false);if(isInvite){invite=tx;provisional=false;cancelSent=false;}Message m=transact(tx,isInvite?90_000:12_000,isInvite);if(m==null)return null;if(isInvite&&m.code>=300)ack(m,tx,false);if(m.code!=401&&m.code!=407)return m;if(cancelled)return null;digest=new Digest(m.header(m.code==407?"proxy-authenticate":"www-authenticate"),m.code==407?true:false);}throw new IOException("AUTH_REJECTED");}
    /**
     * Does nothing without a dialog. Each of up to two attempts sends the BYE every 800 ms for 4 s
     * with a new CSeq. A matching response ends it, except a 401 or 407, which stores the new
     * challenge and starts the second attempt; a window with no answer also moves to the second
     * attempt. A retransmitted 200 for the INVITE is re-ACKed meanwhile.
     */
    void bye()throws Exception{if(remoteUri==null)return;for(int attempt=0;attempt<2;attempt++){Tx bye=tx("BYE",remoteUri,dialogTo,callId,from,++sequence,"z9hG4bK"+random());bye.wire=wire(bye,"",true,true);long end=System.nanoTime()+4_000_000_000L,next=0;while(System.nanoTime()<end){if(System.nanoTime()>=next){send(bye.wire);next=System.nanoTime()+800_000_000L;}Message m=receive();if(m==null)continue;if(m.code==0){if(incoming(m))return;continue;}if(m.code==200&&m.header("cseq").equals(invite.sequence+" INVITE")&&lastAck!=null){send(lastAck);continue;}if(!match(m,bye))continue;if(m.code==401||m.code==407){digest=new Digest(m.header(m.code==407?"proxy-authenticate":"www-authenticate"),m.code==407?true:false);break;}return;}}}
    void run(){
        String reason = LanguageUi.t("انتهت المكالمة");
        int code = 200;
        try {
            socket = new DatagramSocket();
            // Connecting the socket fixes the peer, so send needs no address, and lets the OS
            // choose the local address read on the next lines.
            socket.connect(InetAddress.getByName(host), port);
            // The 250 ms timeout is the polling step that bounds how late cancel checks and
            // retransmissions can run.
            socket.setSoTimeout(250);
            localIp = socket.getLocalAddress().getHostAddress();
            contact = "<sip:" + user + "@" + localIp + ":" + socket.getLocalPort() + ">";
            from = "<sip:" + user + "@" + host + ">;tag=" + tag;
            String registrar = "sip:"+host+":"+port, aor="<sip:"+user+"@"+host+">";
            listener.state(LanguageUi.t("جاري التحقق من اتصال المكالمات…"),0);
            // The cancel check comes before the null check, so a hangup during registration
            // reports cancellation rather than a gateway timeout.
            Message response=authenticateTransaction("REGISTER",registrar,aor,random(),from,"",false); if(cancelled){reason=LanguageUi.t("تم إلغاء الاتصال");return;} if(response==null)throw new IOException("GATEWAY_TIMEOUT"); if(response.code>=300){code=response.code;reason=error(code);return;}
            target = "sip:"+number+"@"+host+":"+port; listener.state(LanguageUi.t("جاري توصيل المكالمة…"),0);
            // The INVITE transaction may last up to 90 s, since ringing can take long after a
            // provisional stops the 32 s limit.
            response=authenticateTransaction("INVITE",target,"<"+target+">",callId,from,sdp(),true); if(response==null){reason=cancelled?LanguageUi.t("تم إلغاء الاتصال"):LanguageUi.t("لم تصل استجابة للمكالمة؛ راجع اتصال الإنترنت");code=408;return;}
            // The remote target falls back to the dialled URI without a Contact; the To value
            // keeps the remote tag that the BYE must repeat.
            if(response.code>=300){code=response.code;reason=error(code);return;} remoteUri=response.header("contact").isEmpty()?target:uri(response.header("contact")); dialogTo=response.header("to");
            // Record-Route values are reversed so the route set runs from the nearest proxy. The
            // ACK is sent before connected is set, and a failure in it reaches the catch with no
            // BYE.
            routes.addAll(response.all("record-route")); Collections.reverse(routes); ack(response,invite,true); connected=true;
            // A hangup that raced the answer still gets a BYE, since the dialog now exists. An
            // unparseable answer SDP throws into the catch, which sends BYE because connected is
            // already set.
            if(cancelled){bye();reason=LanguageUi.t("تم إلغاء الاتصال");return;} listener.media(Sdp.parse(response.body,host),true); listener.state(LanguageUi.t("متصل"),2);
            // A CRLF keepalive goes out every 15 s. The call is capped at 1850 s, just past the
            // 1800 s Session-Expires offered in the INVITE.
            long nextPing=System.nanoTime()+15_000_000_000L,maxEnd=System.nanoTime()+1_850_000_000_000L;
            // Retransmitted 200s for the INVITE mean the ACK was lost, so the stored ACK is
            // resent; a peer BYE, already answered in incoming, breaks the loop.
            while(!cancelled&&System.nanoTime()<maxEnd){Message m=receive(); if(m!=null){if(m.code==0){if(incoming(m))break;}else if(m.code==200&&m.header("call-id").equals(callId)&&m.header("cseq").equals(invite.sequence+" INVITE")&&lastAck!=null)send(lastAck);} if(System.nanoTime()>=nextPing){send("\r\n\r\n");nextPing=System.nanoTime()+15_000_000_000L;}}
            // BYE is sent only when this side ends the call, not after a peer BYE.
            if(cancelled||System.nanoTime()>=maxEnd)bye();
        } catch (Exception e) {
            // Every exception reports code 503; the reason is chosen by the marker message thrown
            // earlier, or by cancellation.
            code = 503;
            if (cancelled) reason = LanguageUi.t("تم إلغاء الاتصال"); else if("AUTH_REJECTED".equals(e.getMessage()))reason=LanguageUi.t("تعذر تأكيد جلسة المكالمات؛ سجّل الدخول مرة أخرى"); else if("GATEWAY_TIMEOUT".equals(e.getMessage()))reason=LanguageUi.t("تسجيل الدخول نجح، لكن اتصال المكالمات لا يصل للبوابة. جرّب شبكة أخرى"); else reason = LanguageUi.t("تعذر تشغيل اتصال المكالمة أو الصوت؛ راجع الإنترنت وإذن الميكروفون");
            // BYE errors are swallowed here so the listener is still notified.
            try{if(connected)bye();}catch(Exception ignored){}
        } finally {
            // Early returns inside the try also pass through here, so the socket is closed and
            // ended receives whatever reason and code were last set.
            if (socket != null) socket.close();
            listener.ended(reason, code);
        }
    }
}
