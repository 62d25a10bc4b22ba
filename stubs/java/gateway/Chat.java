/*
 * Stand-in for the chat service behind the ChatApp gateway (see Gateway.java): master accounts, the network
 * logins linked to them, rosters, presence, messages, contact requests, rooms, offline messages and files.
 * It holds every user itself: the set of held logins of a network is that network. Answers the e_actions of
 * unnamed.ServerConnection and pushes the events of the gateway protocol's event catalogue. In memory only.
 */
package gateway;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

final class Chat {
    static final Object LOCK = new Object();
    static final String NETWORKS = "MSN,YAHOO,AIM,GTALK,ICQ,FACEBOOK";
    static final String[][] BANNERS = {
        {"ChatApp Plus: no ads, more chats", "http://127.0.0.1/plus"},
        {"Invite your friends to ChatApp", "http://127.0.0.1/invite"},
        {"All your networks, one messenger", "http://127.0.0.1/networks"}};
    static final String[] TIPS = {
        "You can be signed in to several networks at once: add them under Accounts.",
        "Sign in silently to appear offline to everybody.",
        "Invite a contact to a conference from an open chat.",
        "Block a contact to appear offline to it."};
    static final String[] BLACKLIST = {"admin", "administrator", "root", "support", "chatapp"};
    static final Set<String> FREE = new HashSet<>(Arrays.asList("check", "ea_availability", "ea_create", "ea_login",
        "recover", "ping", "request_dyk", "network_support", "request_survey", "get_banner", "proxy", "retrieve_file",
        "screen", "feature_log", "logout"));

    static long seq = 100;      // event cursor, the "time" of every event line
    static int counter;         // rotates banners and tips
    static Set<String> paid = new HashSet<>();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Login> logins = new LinkedHashMap<>();     // "NET/user" -> login
    static final Map<String, Session> sessions = new HashMap<>();       // cookie -> session
    static final Map<String, Session> retired = new HashMap<>();        // cookie -> HTTP session replaced by a new sign-in
    static final Map<String, Room> rooms = new HashMap<>();             // "NET/room" -> room
    static final Map<String, byte[]> files = new HashMap<>();
    static final Map<String, Long> typing = new HashMap<>();
    static final Timer timer = new Timer(true);

    static final class Account {
        String user, password, email = "", gender = "", dob = "", newsletter = "false", uuid, profile = "",
            status = "NLN", message = "", picture;
        boolean paid, surveyed;
        final List<Login> logins = new ArrayList<>();
        Session session;
    }

    static final class Login {
        final String net, user;
        String password, initial = "NLN", status, message = "", hash;
        boolean signin = true;
        Account owner;
        Session session;
        final Map<String, String> groups = new LinkedHashMap<>();       // id -> name
        final Map<String, String[]> buddies = new LinkedHashMap<>();    // key -> {user, group id}
        final Set<String> blocked = new HashSet<>();
        final Map<String, String[]> pending = new LinkedHashMap<>();    // key -> {user, message}
        final List<String[]> offline = new ArrayList<>();               // {user, message, time}

        Login(String net, String user, String password) {
            this.net = net; this.user = user; this.password = password;
            groups.put("0", "Contacts");
        }
    }

    static final class Room {
        final String net, name;
        final Set<Login> members = new LinkedHashSet<>();
        final Map<Login, Login> invited = new HashMap<>();             // invitee -> inviter
        Room(String net, String name) { this.net = net; this.name = name; }
    }

    static final class Session {
        final String cookie = "SID=" + token(), hash;
        final Account acc;
        boolean http;
        Gateway.Conn conn;
        long lastSeen = System.currentTimeMillis(), sent;
        final List<Object[]> log = new ArrayList<>();                   // {Long seq, String line}
        final Map<String, Login> online = new HashMap<>();              // network hash -> login

        Session(Account acc, String hash) { this.acc = acc; this.hash = hash; }

        synchronized void push(int cmd, String f2, String f3, String[] kv) {
            long n = ++seq;
            String line = Gateway.eventLine(cmd, n, f2, f3, kv);
            System.out.println("   => " + acc.user + (conn == null ? " (queued) " : " ") + line);
            log.add(new Object[] {n, line});
            notifyAll();
            if (conn != null && !conn.busy) flush();
        }

        synchronized void flush() {
            for (Object[] e : log) {
                if ((Long) e[0] <= sent) continue;
                if (conn == null || !conn.send(e[1] + "\n")) return;
                sent = (Long) e[0];
            }
        }

        synchronized void ack(long t) {
            for (Iterator<Object[]> i = log.iterator(); i.hasNext(); ) if ((Long) i.next()[0] <= t) i.remove();
        }

        synchronized String after(long t, long wait) {
            long end = System.currentTimeMillis() + wait;
            StringBuilder b = new StringBuilder();
            while (true) {
                for (Object[] e : log) if ((Long) e[0] > t) b.append(e[1]).append('\n');
                long left = end - System.currentTimeMillis();
                if (b.length() > 0 || left <= 0) return b.toString();
                try { wait(left); } catch (InterruptedException e) { return ""; }
            }
        }
    }

    static final class Reply {
        final Map<String, String> fields = new LinkedHashMap<>();
        byte[] data;                    // binary after the answer (retrieve_file, proxy)
        boolean none, quiet;            // none: HTTP answer without e_result; quiet: no events in the HTTP body
        Session session;
        final List<String> direct = new ArrayList<>();   // event lines for a caller without a session

        void ok(String... kv) { fields.put("e_result", "OK"); for (int i = 0; i < kv.length; i += 2) fields.put(kv[i], kv[i + 1]); }
        void ko(String error) { fields.put("e_result", "KO"); fields.put("e_error", error); }
    }

    static Reply handle(Map<String, String> q, Gateway.Conn conn, String cookie) {
        synchronized (LOCK) {
            try {
                return act(q, conn, cookie);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
                Reply r = new Reply();
                r.ko("SERVER_ERROR");
                return r;
            }
        }
    }

    static Reply act(Map<String, String> q, Gateway.Conn conn, String cookie) {
        Reply r = new Reply();
        String a = str(q, "e_action");
        Session s = conn != null ? conn.session : null;
        if (s == null && cookie != null) s = sessions.get(cookie);
        if (s == null && cookie != null && retired.containsKey(cookie)) {   // its last events (21) ride on this answer
            r.session = retired.remove(cookie);
            r.ok();
            return r;
        }
        r.session = s;
        if (s != null) {
            s.lastSeen = System.currentTimeMillis();
            if (q.get("e_time") != null) s.ack(num(q.get("e_time")));
        }
        if (s == null && !FREE.contains(a)) {
            if (conn == null) r.none = true; else r.ko("NOT_LOGGED_IN");
            return r;
        }
        Account acc = s != null ? s.acc : null;
        Login me = s != null ? me(s, q) : null;
        if (me == null && q.get("e_hash") != null && !"MASTER".equals(q.get("e_network")) && !FREE.contains(a)) {
            s.push(20, "MASTER", acc.user, new String[] {"message", "Not signed in to " + q.get("e_network"), "fatal", "false"});
            if (a.equals("add_contact")) r.ko("NOT_SIGNED_IN"); else r.ok();
            return r;
        }
        String user = str(q, "e_user"), key = key(user);
        Login to = me != null ? logins.get(me.net + "/" + key) : null;
        Room room = me != null ? rooms.get(me.net + "/" + str(q, "e_room")) : null;
        // MSN: a chat that took in more people is the room named after its contact; the requests the client
        // goes on sending in that chat (send_message, typing, buzz, leave) reach the whole room
        Room chat = to != null ? rooms.get(me.net + "/" + user) : null;
        if (chat != null && chat.members.contains(me) && chat.members.contains(to)
            && Arrays.asList("send_message", "typing", "buzz", "leave").contains(a)) {
            room = chat;
            a = a.equals("leave") ? "leave_room" : a + "_room";
        }
        switch (a) {
        case "check":
            r.ok("e_server", conn != null ? "127.0.0.1" : Gateway.resourceBase().substring(7),
                "e_port", String.valueOf(conn != null ? conn.port : Gateway.socketPorts[0]), "e_status", "0");
            break;
        case "ping": case "poll": case "leave": case "screen": case "feature_log":
            r.ok();
            break;
        case "ea_availability": {
            String err = nameError(user);
            if (err == null) r.ok("e_available", "yes"); else r.ko(err);
            break;
        }
        case "ea_create": {
            String err = nameError(user), pw = str(q, "e_password");
            if (err == null && (pw.length() < 6 || pw.length() > 16)) err = "PASSWORD_INVALID";
            if (err == null && str(q, "e_email").indexOf('@') < 1) err = "EMAIL_INVALID";
            if (err == null && !"true".equals(q.get("e_terms"))) err = "TERMS_NOT_ACCEPTED";
            if (err != null) { r.ko(err); break; }
            Account n = new Account();
            n.user = user; n.password = pw; n.email = str(q, "e_email"); n.gender = str(q, "e_gender");
            n.dob = str(q, "e_dob"); n.newsletter = str(q, "e_newsletter"); n.paid = paid.contains(key);
            accounts.put(key, n);
            signIn(n, q, conn, r, new Session(n, token()));
            break;
        }
        case "ea_login": {
            Account n = accounts.get(key);
            if (n == null || !n.password.equals(q.get("e_password"))) { r.ko("Wrong user name or password"); break; }
            signIn(n, q, conn, r, new Session(n, token()));
            break;
        }
        case "recover": {
            Session old = null;
            for (Session x : sessions.values()) if (x.hash.equals(q.get("e_hash"))) old = x;
            if (old != null) {
                if (old.conn != null && old.conn != conn) old.conn.session = null;
                bind(old, conn, r);
                old.sent = num(q.get("e_time"));
                old.ack(old.sent);
                r.ok("set-cookie", old.cookie);
                r.quiet = true;
                break;
            }
            Account n = accounts.get(key);
            if (n == null || !n.password.equals(q.get("e_password"))) { r.ko("Session expired"); break; }
            signIn(n, q, conn, r, new Session(n, str(q, "e_hash")));
            break;
        }
        case "logout":
            if (s != null && "MASTER".equals(q.get("e_network"))) endSession(s);
            else if (me != null) logoutLogin(me, true);
            r.ok();
            break;
        case "ea_login_network": {
            Login l = linked(acc, q.get("e_service"), user);
            if (l == null) s.push(1, up(q.get("e_service")), user, new String[] {"state", "failed", "error", "Not linked to your account"});
            else netLogin(s, l, str(q, "e_status"));
            r.ok();
            break;
        }
        case "ea_add_login": {
            Login l = link(s, up(q.get("e_service")), user, str(q, "e_password"));
            if (l != null) {
                if (q.get("e_initial") != null) l.initial = q.get("e_initial");
                l.signin = !"false".equals(q.get("e_signin"));
                s.push(19, "MASTER", acc.user, linkPairs(l));
                if (l.signin) netLogin(s, l, acc.status.equals("HDN") ? "HDN" : l.initial);
            }
            r.ok();
            break;
        }
        case "ea_update_login": {
            Login l = linked(acc, q.get("e_service"), user);
            String nu = q.get("e_newuser"), pw = q.get("e_password");
            if (l != null && q.get("e_signin") != null) l.signin = "true".equals(q.get("e_signin"));
            if (l != null && nu != null && !key(nu).equals(key(l.user))) {
                Login n = link(s, l.net, nu, pw != null ? pw : l.password);
                if (n != null) {
                    unlink(l);
                    n.signin = l.signin; n.initial = l.initial;
                    s.push(19, "MASTER", acc.user, linkPairs(n));
                }
            } else if (l != null && pw != null) l.password = pw;
            r.ok();
            break;
        }
        case "ea_remove_login": {
            Login l = linked(acc, q.get("e_service"), user);
            if (l != null) unlink(l);
            r.ok();
            break;
        }
        case "ea_get_profile":
            s.push(18, "MASTER", acc.user, new String[] {"email", acc.email, "newsletter", acc.newsletter, "name", acc.user});
            for (Login l : acc.logins) s.push(19, "MASTER", acc.user, linkPairs(l));
            r.ok();
            break;
        case "ea_update_profile":
            if (q.get("e_password") != null) acc.password = q.get("e_password");
            if (q.get("e_email") != null) acc.email = q.get("e_email");
            if (q.get("e_newsletter") != null) acc.newsletter = q.get("e_newsletter");
            r.ok();
            break;
        case "save_profile":
            acc.profile = str(q, "e_profile");
            r.ok();
            break;
        case "status":
            if ("MASTER".equals(q.get("e_network"))) {
                acc.status = str(q, "e_status");
                acc.message = str(q, "e_message");
                for (Login l : acc.logins) if (l.session != null) setStatus(l, acc.status, acc.message);
            } else if (me != null) setStatus(me, str(q, "e_status"), str(q, "e_message"));
            r.ok();
            break;
        case "send_message":
            deliver(me, to, user, str(q, "e_message"));
            r.ok();
            break;
        case "typing":
            if (to != null && to.session != null && !to.blocked.contains(key(me.user))) {
                final Login from = me, peer = to;
                if (q.get("e_mode") != null) toLogin(peer, 7, "user", nameIn(peer, from), "mode", q.get("e_mode"));
                else typing(from.net + "/" + key(from.user) + ">" + key,
                    () -> toLogin(peer, 7, "user", nameIn(peer, from), "mode", "on"),
                    () -> toLogin(peer, 7, "user", nameIn(peer, from), "mode", "off"));
            }
            r.ok();
            break;
        case "buzz":
            if (to != null && !to.blocked.contains(key(me.user))) toLogin(to, 8, "user", nameIn(to, me));
            r.ok();
            break;
        case "invite_contact": {
            String name = str(q, "e_room");
            // a new room named after a contact is the chat with that contact (MSN): the contact is in it already
            Login with = room == null ? logins.get(me.net + "/" + key(name)) : null;
            if (room == null) rooms.put(me.net + "/" + name, room = new Room(me.net, name));
            if (with != null && with != to && with.session != null) room.members.add(with);
            room.members.add(me);
            if (to == null || to.session == null) {
                toLogin(me, 20, "message", user + " is offline and cannot be invited to " + name, "fatal", "false");
            } else {
                room.invited.put(to, me);
                toLogin(to, 10, "room", name, "user", nameIn(to, me), "message", str(q, "e_message"));
            }
            r.ok();
            break;
        }
        case "accept_invitation":
            if (room == null || room.invited.remove(me) == null) {
                toLogin(me, 20, "message", "The conference " + str(q, "e_room") + " has ended", "fatal", "false");
            } else {
                for (Login m : room.members) {
                    toLogin(m, 11, "room", room.name, "user", nameIn(m, me), "name", me.user);
                    toLogin(me, 11, "room", room.name, "user", nameIn(me, m), "name", m.user);
                }
                room.members.add(me);
            }
            r.ok();
            break;
        case "decline_invitation": {
            Login inviter = room != null ? room.invited.remove(me) : null;
            if (inviter != null) toLogin(inviter, 20, "message", me.user + " declined the invitation to " + room.name
                + ": " + str(q, "e_message"), "fatal", "false");
            r.ok();
            break;
        }
        case "leave_room":
            if (room != null) leave(room, me);
            r.ok();
            break;
        case "send_message_room": case "typing_room": case "buzz_room":
            if (room != null && room.members.contains(me)) {
                final Room rm = room;
                final Login from = me;
                if (a.equals("send_message_room")) roomcast(rm, from, 13, "message", str(q, "e_message"));
                else if (a.equals("buzz_room")) roomcast(rm, from, 15);
                else typing(rm.net + "/" + rm.name + ">" + key(from.user),
                    () -> roomcast(rm, from, 14, "mode", "on"), () -> roomcast(rm, from, 14, "mode", "off"));
            }
            r.ok();
            break;
        case "add_contact": {
            if (key.isEmpty() || key.equals(key(me.user))) { r.ko("INVALID_BUDDY"); break; }
            me.buddies.put(key, new String[] {user, group(me, str(q, "e_group"))});
            roster(me, key);
            if (to != null && !to.buddies.containsKey(key(me.user)) && !to.blocked.contains(key(me.user))) {
                to.pending.put(key(me.user), new String[] {me.user, ""});
                toLogin(to, 9, "user", me.user, "name", me.user, "message", "");
            }
            r.ok();
            break;
        }
        case "delete_contact":
            me.buddies.remove(key);
            toLogin(me, 4, "user", user);
            r.ok();
            break;
        case "accept_contact":
            me.pending.remove(key);
            if ("true".equals(q.get("e_add"))) {
                if (!me.buddies.containsKey(key)) me.buddies.put(key, new String[] {user, group(me, "")});
                roster(me, key);
            }
            if ("true".equals(q.get("e_block"))) block(me, key, to, true);
            r.ok();
            break;
        case "block_contact": case "unblock_contact":
            block(me, key, to, a.equals("block_contact"));
            r.ok();
            break;
        case "request_picture":
            if (to != null && to.owner != null && to.owner.picture != null && !to.blocked.contains(key(me.user)))
                toLogin(me, 16, "user", user, "url", to.owner.picture);
            r.ok();
            break;
        case "set_picture": {
            byte[] data = base64(str(q, "e_data"));
            if (data == null || data.length == 0) { r.ko("FILE_INVALID"); break; }
            acc.picture = store(data);
            s.push(16, "MASTER", acc.user, new String[] {"user", "", "url", acc.picture});
            for (Login l : acc.logins)
                for (Login w : watchers(l)) if (visible(l, w)) toLogin(w, 16, "user", nameIn(w, l), "url", acc.picture);
            r.ok();
            break;
        }
        case "send_file": {
            String data = str(q, "e_data");
            if (data.length() != num(q.get("e_length"))) { r.ko("FILE_TRANSFER_SIZE_MISMATCH"); break; }
            byte[] bytes = base64(data);
            if (bytes == null || bytes.length == 0) { r.ko("FILE_INVALID"); break; }
            deliver(me, to, user, "#file " + store(bytes));
            r.ok();
            break;
        }
        case "retrieve_file": case "proxy": {
            byte[] data = fetch(str(q, "e_url"));
            if (a.equals("proxy") && conn == null) r.ko("PROXY_UNAVAILABLE");
            else if (data == null || data.length == 0) r.ko("NOT_FOUND");
            else { r.ok("e_length", String.valueOf(data.length)); r.data = data; }
            break;
        }
        case "get_banner": {
            if (acc != null && acc.paid) { r.ko("PAID"); break; }
            List<String[]> all = new ArrayList<>(Arrays.asList(BANNERS));
            File[] images = new File(Gateway.www, "banners").listFiles();
            if (conn != null && images != null) for (File f : images)
                if (f.getName().endsWith(".png") && pngWidth(f) <= num(q.get("e_width")))
                    all.add(new String[] {"ChatApp", "http://127.0.0.1/plus", Gateway.resourceBase() + "/banners/" + f.getName()});
            String[] b = all.get(counter++ % all.size());
            String[] kv = b.length == 2 ? new String[] {"text", b[0], "link", b[1]}
                : new String[] {"text", b[0], "link", b[1], "url", b[2]};
            r.ok("e_timeout", "60000");
            if (s != null) s.push(17, "MASTER", acc.user, kv);
            else r.direct.add(Gateway.eventLine(17, ++seq, "MASTER", "", kv));
            break;
        }
        case "request_survey":
            if (acc != null && !acc.surveyed) {
                acc.surveyed = true;
                r.ok("e_enabled", "true", "e_url", Gateway.resourceBase() + "/survey.html", "e_name", "ChatApp survey");
            } else r.ok("e_enabled", "false");
            break;
        case "request_dyk":
            r.ok("e_dyk", TIPS[counter++ % TIPS.length]);
            break;
        case "network_support":
            r.ok("e_networks", NETWORKS);
            break;
        default:
            r.ko("UNKNOWN_ACTION");
        }
        return r;
    }

    static void signIn(Account acc, Map<String, String> q, Gateway.Conn conn, Reply r, Session s) {
        Session old = acc.session;
        if (old != null) {
            old.push(21, "MASTER", acc.user, new String[] {"reason", "Signed in from another place"});
            endSession(old);
            if (old.http) retired.put(old.cookie, old);
        }
        acc.status = "HDN".equals(q.get("e_status")) ? "HDN" : "NLN";
        bind(s, conn, r);
        s.sent = seq;
        r.ok("e_hash", s.hash, "e_paid", String.valueOf(acc.paid), "e_time", String.valueOf(seq), "set-cookie", s.cookie);
        r.quiet = true;
        if (!q.get("e_action").equals("recover")) {
            if (q.get("e_phone_uuid") != null) acc.uuid = q.get("e_phone_uuid");
            else r.fields.put("e_phone_uuid", acc.uuid = UUID.randomUUID().toString());
            for (Login l : acc.logins) s.push(19, "MASTER", acc.user, linkPairs(l));
        }
        for (Login l : acc.logins) if (l.signin) netLogin(s, l, acc.status.equals("HDN") ? "HDN" : l.initial);
    }

    static void bind(Session s, Gateway.Conn conn, Reply r) {
        sessions.put(s.cookie, s);
        s.acc.session = s;
        s.http = conn == null;
        s.conn = conn;
        if (conn != null) conn.session = s;
        s.lastSeen = System.currentTimeMillis();
        r.session = s;
    }

    static void endSession(Session s) {
        for (Login l : new ArrayList<>(s.online.values())) logoutLogin(l, false);
        sessions.remove(s.cookie);
        if (s.acc.session == s) s.acc.session = null;
        if (s.conn != null && s.conn.session == s) s.conn.session = null;
        System.out.println("gateway: session of " + s.acc.user + " ended");
    }

    static void reap() {
        synchronized (LOCK) {
            for (Session s : new ArrayList<>(sessions.values()))
                if ((s.conn == null || s.conn.closed) && System.currentTimeMillis() - s.lastSeen > 120000) endSession(s);
        }
    }

    static void netLogin(Session s, Login l, String status) {
        if (l.session != null && l.session != s) logoutLogin(l, true);
        if (l.hash == null) l.hash = token();
        l.session = s;
        s.online.put(l.hash, l);
        l.status = status.isEmpty() ? "NLN" : status;
        toLogin(l, 1, "state", "online", "hash", l.hash, "status", l.status, "message", l.message);
        for (Map.Entry<String, String> g : l.groups.entrySet()) toLogin(l, 2, "id", g.getKey(), "name", g.getValue());
        for (String k : l.buddies.keySet()) roster(l, k);
        for (String[] m : l.offline) toLogin(l, 6, "user", m[0], "message", m[1], "time", m[2], "name", m[0]);
        l.offline.clear();
        for (String[] p : l.pending.values()) toLogin(l, 9, "user", p[0], "name", p[0], "message", p[1]);
        fanout(l);
    }

    static void logoutLogin(Login l, boolean notify) {
        for (Room rm : new ArrayList<>(rooms.values())) {
            rm.invited.remove(l);
            if (rm.members.contains(l)) leave(rm, l);
        }
        if (notify) toLogin(l, 1, "state", "offline");
        l.session.online.remove(l.hash);
        l.session = null;
        l.status = null;
        l.hash = null;
        fanout(l);
    }

    static void setStatus(Login l, String status, String message) {
        l.status = status;
        l.message = message;
        fanout(l);
    }

    static Login link(Session s, String net, String user, String password) {
        Login l = logins.get(net + "/" + key(user));
        String err = l == null ? null : l.owner != null && l.owner != s.acc ? "This login belongs to another account"
            : !l.password.equals(password) ? "Wrong password" : null;
        if (err != null) {
            s.push(1, net, user, new String[] {"state", "failed", "error", err});
            return null;
        }
        if (l == null) logins.put(net + "/" + key(user), l = new Login(net, user, password));
        l.owner = s.acc;
        if (!s.acc.logins.contains(l)) s.acc.logins.add(l);
        return l;
    }

    static void unlink(Login l) {
        if (l.session != null) logoutLogin(l, true);
        l.owner.logins.remove(l);
        l.owner = null;
    }

    static Login linked(Account acc, String net, String user) {
        for (Login l : acc.logins) if (l.net.equals(up(net)) && key(l.user).equals(key(user))) return l;
        return null;
    }

    static String[] linkPairs(Login l) {
        return new String[] {"service", l.net, "user", l.user, "signin", String.valueOf(l.signin), "initial", l.initial};
    }

    static Login me(Session s, Map<String, String> q) {
        Login l = s.online.get(str(q, "e_hash"));
        if (l == null) for (Login x : s.online.values()) if (x.net.equals(q.get("e_network"))) l = x;
        return l;
    }

    static void deliver(Login me, Login to, String user, String text) {
        if (to == null) toLogin(me, 20, "message", user + " is not known on " + me.net + ": message not delivered", "fatal", "false");
        else if (to.blocked.contains(key(me.user))) return;
        else if (to.session != null) toLogin(to, 6, "user", nameIn(to, me), "message", text, "name", me.user);
        else to.offline.add(new String[] {me.user, text, String.valueOf(System.currentTimeMillis())});
    }

    static void roster(Login w, String k) {
        String[] b = w.buddies.get(k);
        Login l = logins.get(w.net + "/" + k);
        boolean v = visible(l, w);
        toLogin(w, 3, "user", b[0], "name", b[0], "group", b[1], "status", v ? l.status : "FLN",
            "message", v ? l.message : "", "blocked", String.valueOf(w.blocked.contains(k)));
    }

    static void block(Login me, String k, Login other, boolean on) {
        if (on) me.blocked.add(k); else me.blocked.remove(k);
        if (me.buddies.containsKey(k)) roster(me, k);
        if (other != null && watchers(me).contains(other)) presence(me, other);
    }

    static boolean visible(Login l, Login w) {
        return l != null && l.session != null && l.status != null && !l.status.equals("HDN") && !l.status.equals("FLN")
            && !l.blocked.contains(key(w.user));
    }

    static List<Login> watchers(Login l) {
        List<Login> out = new ArrayList<>();
        for (Login w : logins.values())
            if (w != l && w.net.equals(l.net) && w.session != null && w.buddies.containsKey(key(l.user))) out.add(w);
        return out;
    }

    static void presence(Login l, Login w) {
        boolean v = visible(l, w);
        toLogin(w, 5, "user", nameIn(w, l), "status", v ? l.status : "FLN", "message", v ? l.message : "", "name", l.user);
    }

    static void fanout(Login l) {
        for (Login w : watchers(l)) presence(l, w);
    }

    static void leave(Room rm, Login l) {
        rm.members.remove(l);
        for (Login m : rm.members) toLogin(m, 12, "room", rm.name, "user", nameIn(m, l));
        if (rm.members.isEmpty() && rm.invited.isEmpty()) rooms.remove(rm.net + "/" + rm.name);
    }

    static void roomcast(Room rm, Login from, int cmd, String... kv) {
        for (Login m : rm.members) {
            if (m == from) continue;
            String[] all = new String[kv.length + 4];
            all[0] = "room"; all[1] = rm.name; all[2] = "user"; all[3] = nameIn(m, from);
            System.arraycopy(kv, 0, all, 4, kv.length);
            toLogin(m, cmd, all);
        }
    }

    static void typing(String k, Runnable on, Runnable off) {
        if (typing.put(k, System.currentTimeMillis()) == null) on.run();
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (LOCK) {
                    Long t = typing.get(k);
                    if (t != null && System.currentTimeMillis() - t >= 6900) { typing.remove(k); off.run(); }
                }
            }
        }, 7000);
    }

    static String group(Login l, String g) {
        if (l.groups.containsKey(g)) return g;
        if (g.isEmpty()) return l.groups.keySet().iterator().next();
        for (Map.Entry<String, String> e : l.groups.entrySet()) if (e.getValue().equalsIgnoreCase(g)) return e.getKey();
        String id = String.valueOf(l.groups.size());
        l.groups.put(id, g);
        toLogin(l, 2, "id", id, "name", g);
        return id;
    }

    static void toLogin(Login l, int cmd, String... kv) {
        if (l.session != null) l.session.push(cmd, l.net, l.user, kv);
    }

    static String nameIn(Login w, Login l) {   // l's id as w's roster spells it
        String[] b = w.buddies.get(key(l.user));
        return b != null ? b[0] : l.user;
    }

    static String nameError(String user) {
        if (user.length() < 5 || user.length() > 20 || !user.matches("[A-Za-z0-9._-]+")) return "LOGINNAME_INVALID";
        for (String b : BLACKLIST) if (key(user).contains(b)) return "BLACKLISTED";
        return accounts.containsKey(key(user)) ? "USERNAME_TAKEN" : null;
    }

    static String store(byte[] data) {
        String id = String.valueOf(files.size() + 1);
        files.put(id, data);
        return "http://127.0.0.1/file/" + id;
    }

    static byte[] fetch(String url) {
        int i = url.indexOf("/file/");
        if (i >= 0) return files.get(url.substring(i + 6));
        i = url.indexOf("/banners/");
        return i >= 0 ? Gateway.wwwFile(url.substring(i)) : null;
    }

    static int pngWidth(File f) {
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            return (b[16] & 255) << 24 | (b[17] & 255) << 16 | (b[18] & 255) << 8 | b[19] & 255;
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    static byte[] base64(String text) {
        try { return Base64.getMimeDecoder().decode(text); } catch (IllegalArgumentException e) { return null; }
    }

    static String token() {
        return Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36).toUpperCase();
    }

    static String str(Map<String, String> q, String k) { return q.get(k) == null ? "" : q.get(k); }
    static String key(String user) { return user == null ? "" : user.trim().toLowerCase(); }
    static String up(String net) { return net == null ? "" : net.toUpperCase(); }
    static long num(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; } }
}
