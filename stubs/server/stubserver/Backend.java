// Stand-in for the app's backend: the server side state and rules, in memory (accounts, tokens, e-mail links,
// profile, preferences, features and credits, CRM connector, groups, calls, notes, notifications and the transaction
// log between devices). StandInServer carries it over Socket.IO and plain HTTP; callers hold its lock.
package stubserver;

import com.corundumstudio.socketio.SocketIOClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

class Backend {
    static final ObjectMapper JSON = new ObjectMapper();
    static final long DAY = 86_400_000L;
    static final int PAGE = 50;

    static class User {
        String email, password, firstname = "", lastname = "", name = "", number = "", picture = "";
        boolean verified, paid;
        int credits;
        Map<String, Object> notifications = m("call", 1, "call_shared", 1, "call_comment", 1, "call_flag_assigned", 1, "call_flag_reminder", 3, "group_add", 1);
        Map<String, Object> connector;
        Map<String, Object> features = new LinkedHashMap<>();
        List<Object> crmContacts = new ArrayList<>();
    }

    static class Link { String email, kind; long expires; boolean used; }

    static class Call {
        String id, owner, direction, number, userNumber, contactId, contactName, contactEmail, disposition, group;
        int duration;
        long start;
        Double lat, lon;
        Integer rating;
        List<Object> tags = new ArrayList<>();
        Map<String, Object> flag;
        Set<String> connectors = new LinkedHashSet<>();
        ScheduledFuture<?> reminder;
    }

    static class Note { String id, call, by, group, connector, text; Map<String, Object> author; long createdAt, modifiedAt; }

    static class Group { String id, name, createdBy; Map<String, String> members = new LinkedHashMap<>(); }

    static class Tx { long id; String origin, callId, type, action, details; Set<String> to; }

    static class Session { String user, device; Map<String, List<Object>> snapshot; long snapshotHead; }

    record Answer(int status, Map<String, Object> body) { }

    final Map<String, User> users = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Link> links = new HashMap<>();
    final Map<String, String> lastLinks = new HashMap<>();
    final Map<String, String> mails = new HashMap<>();
    final Map<String, Call> calls = new LinkedHashMap<>();
    final Map<String, Note> notes = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, List<Object>> notifications = new HashMap<>();
    final Map<String, Map<String, Object>> contacts = new HashMap<>();
    final List<Tx> log = new ArrayList<>();
    final Map<String, Long> received = new HashMap<>();
    final List<Object> trackings = new ArrayList<>();
    final Map<SocketIOClient, Session> sessions = new ConcurrentHashMap<>();
    final Set<String> touched = new HashSet<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in flag reminders");
        t.setDaemon(true);
        return t;
    });
    String linkBase = "http://127.0.0.1";

    //region JSON helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    /** A JSON object given as a Map or as JSON text (transaction_details); anything else gives an empty map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        try {
            if (o instanceof String && ((String) o).trim().startsWith("{")) return JSON.readValue((String) o, Map.class);
        } catch (IOException e) {
            return new LinkedHashMap<>();
        }
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String str(Map<String, Object> d, String k) {
        Object o = d.get(k);
        return o == null ? "" : o.toString();
    }

    static long num(Map<String, Object> d, String k) {
        if (d.get(k) instanceof Number) return ((Number) d.get(k)).longValue();
        try {
            return Long.parseLong(str(d, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String email(Object o) {
        return o == null ? "" : o.toString().trim().toLowerCase(Locale.ROOT);
    }

    static Map<String, Object> fail(String message) {
        return m("success", false, "message", message);
    }

    static Map<String, Object> ok() {
        return m("success", true);
    }

    /** A deep copy, taken under the lock, so that replies are serialised later without sharing live state. */
    static Object copy(Object o) {
        try {
            return o == null ? null : JSON.readValue(JSON.writeValueAsBytes(o), Object.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    //endregion

    //region Accounts, tokens and e-mail links ("/")

    User addUser(String address, String password) {
        User u = new User();
        u.email = email(address);
        u.password = password;
        users.put(u.email, u);
        return u;
    }

    String newToken(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.email);
        return token;
    }

    /** The reply that signs a device in: a new token, the user object, credits and features. */
    Map<String, Object> session(User u) {
        return m("success", true, "token", newToken(u), "username", u.email, "user", userObject(u),
                "credits", m("transcriptions", u.credits), "features", u.features);
    }

    Map<String, Object> userObject(User u) {
        Map<String, Object> preferences = m("notifications", u.notifications);
        if (u.connector != null) preferences.put("connectors", u.connector);
        return m("id", u.email, "firstname", u.firstname, "lastname", u.lastname, "name", u.name, "username", u.email,
                "email_verified", u.verified ? 1 : 0, "preferences", preferences);
    }

    /** "Sends" an e-mail with a link of this kind (validate_user or forgot_password): kept as the address's last mail. */
    void mail(User u, String kind) {
        Link l = new Link();
        l.email = u.email;
        l.kind = kind;
        l.expires = now() + DAY;
        String token = UUID.randomUUID().toString().replace("-", "");
        links.put(token, l);
        lastLinks.put(kind + ":" + u.email, token);
        mails.put(u.email, linkBase + "/x/" + kind + "/" + token);
    }

    Map<String, Object> signup(Map<String, Object> d) {
        String address = email(d.get("username"));
        User u = users.get(address);
        if (u != null && u.verified) return m("success", false, "messages", List.of("An account with that email already exists"));
        if (u != null) {
            // Not verified yet: the link is sent again and no session given ("check your e-mail")
            mail(u, "validate_user");
            return m("success", true, "token", com.fasterxml.jackson.databind.node.NullNode.getInstance());
        }
        if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || str(d, "password").isEmpty())
            return m("success", false, "messages", List.of("An email address and a password are required"));
        u = addUser(address, str(d, "password"));
        mail(u, "validate_user");
        return session(u);
    }

    Map<String, Object> login(Map<String, Object> d) {
        User u = users.get(email(d.get("username")));
        if (u == null || !u.password.equals(str(d, "password"))) return fail("Incorrect username or password");
        return session(u);
    }

    Map<String, Object> verifyEmail(Map<String, Object> d) {
        Link l = links.get(str(d, "token"));
        if (l == null || !l.kind.equals("validate_user")) return fail("Verify email token is not valid");
        if (l.used) return fail("Verify email token has already been used");
        User u = users.get(l.email);
        if (l.expires < now()) {
            mail(u, "validate_user");
            return fail("Verify email token has expired");
        }
        l.used = true;
        u.verified = true;
        emit(u.email, "userInfoUpdate", null);
        return session(u);
    }

    Map<String, Object> requestVerifyEmail(Map<String, Object> d) {
        User u = users.get(email(d.get("username")));
        if (u == null || u.verified) return fail(u == null ? "Unknown user" : "Email address already verified");
        mail(u, "validate_user");
        return ok();
    }

    Map<String, Object> forgotPassword(Map<String, Object> d) {
        User u = users.get(email(d.get("username")));
        if (u == null) return m("success", false);
        mail(u, "forgot_password");
        return ok();
    }

    Map<String, Object> resetPassword(Map<String, Object> d) {
        Link l = links.get(str(d, "token"));
        if (l == null || !l.kind.equals("forgot_password") || l.used || l.expires < now()) return fail("This password reset link is no longer valid");
        if (str(d, "password").isEmpty()) return fail("A password is required");
        l.used = true;
        User u = users.get(l.email);
        u.password = str(d, "password");
        return session(u);
    }

    Map<String, Object> trackSignup(Map<String, Object> d) {
        trackings.add(d);
        return m("success", true, "message", String.valueOf(trackings.size()));
    }

    //endregion

    //region Signed-in requests ("/private")

    /** Token authentication of one /private socket; its state is kept per namespace socket. */
    void authenticate(SocketIOClient client, Map<String, Object> d) {
        String address = tokens.get(str(d, "token"));
        if (address == null) {
            sessions.remove(client);
            client.sendEvent("unauthorized", fail("Invalid token"));
            return;
        }
        Session s = new Session();
        s.user = address;
        sessions.put(client, s);
        client.sendEvent("authenticated", m("username", address));
    }

    Map<String, Object> changePassword(User u, Map<String, Object> d) {
        if (!u.password.equals(str(d, "oldPassword"))) return fail("The current password is not correct");
        if (str(d, "newPassword").isEmpty() || !str(d, "newPassword").equals(str(d, "confirmPassword"))) return fail("The new passwords do not match");
        u.password = str(d, "newPassword");
        return m("success", true, "message", "Password changed");
    }

    Map<String, Object> updatePreferences(Session s, User u, Map<String, Object> d) {
        Map<String, Object> n = map(d.get("notifications"));
        if (n.isEmpty()) return fail("No notification preferences given");
        u.notifications.putAll(n);
        tx(Set.of(u.email), s.device, "", "user", "updatePreferences", m("notifications", u.notifications));
        return ok();
    }

    Map<String, Object> updateUserName(Session s, User u, Map<String, Object> d) {
        String name = str(d, "name").trim();
        if (name.isEmpty()) return fail("A name is required");
        int space = name.indexOf(' ');
        u.name = name;
        u.firstname = space < 0 ? name : name.substring(0, space);
        u.lastname = space < 0 ? "" : name.substring(space + 1).trim();
        Set<String> to = new HashSet<>(Set.of(u.email));
        for (Group g : groups.values()) if (g.members.containsKey(u.email)) to.addAll(g.members.keySet());
        tx(to, s.device, "", "user", "updateUserName", m("username", u.email, "newName", name));
        emit(u.email, "userInfoUpdate", null);
        return ok();
    }

    Map<String, Object> updatePhoneNumber(User u, Map<String, Object> d) {
        String number = str(d, "number").trim();
        if (!number.matches("\\+[1-9][0-9]{6,14}")) return fail("Not a valid phone number");
        u.number = number;
        return ok();
    }

    /** Stores a thumbnail (longest side at most 200 px, PNG) of the uploaded picture as the profile picture. */
    Map<String, Object> uploadProfilePicture(User u, Map<String, Object> d) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(str(d, "profile_picture"))));
            if (image == null) return fail("Not an image");
            double scale = Math.min(1, 200.0 / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage thumbnail = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = thumbnail.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumbnail, "png", out);
            u.picture = Base64.getEncoder().encodeToString(out.toByteArray());
            return m("success", true, "result", m("thumbnail", u.picture));
        } catch (IOException | IllegalArgumentException e) {
            return fail("Not an image");
        }
    }

    /** A trial grants the CRM feature for 14 days, once. An upgrade is a purchase: unpaid unless a test set the user paid. */
    Map<String, Object> requestConnector(User u, Map<String, Object> d, boolean trial) {
        if (!"zoho-welnelor".equals(str(d, "product_code"))) return fail("Unknown product");
        if (trial) {
            if (u.features.containsKey("zoho")) return fail("A trial was already granted");
            u.features.put("zoho", m("is_trial", true, "expire_date", now() + 14 * DAY));
        } else if (!u.paid) {
            return fail("Payment required");
        }
        return m("success", true, "features", u.features);
    }

    void setPaid(User u, boolean paid) {
        u.paid = paid;
        if (paid || u.features.containsKey("zoho")) u.features.put("zoho", m("is_trial", false, "expire_date", paid ? now() + 365 * DAY : now()));
        touched.add(u.email);
    }

    boolean crmActive(User u) {
        Map<String, Object> zoho = map(u.features.get("zoho"));
        return !zoho.isEmpty() && num(zoho, "expire_date") > now();
    }

    /** The end of the CRM sign-in (OAuth) flow: links the CRM account and tells the user's devices. */
    boolean connectCrm(String userId, String crmUsername) {
        User u = users.get(email(userId));
        if (u == null || crmUsername == null || crmUsername.isBlank() || !crmActive(u)) return false;
        u.connector = m("type", "zoho2", "enabled", true, "username", crmUsername);
        tx(Set.of(u.email), null, "", "connector", "connectCrm", m("type", "zoho2", "username", crmUsername));
        emit(u.email, "userInfoUpdate", null);
        return true;
    }

    Map<String, Object> disconnectCrm(User u) {
        if (u.connector == null) return m("success", false, "code", 403, "message", "You must have CRM connector in Place to remove connector");
        u.connector = null;
        return m("status", "success");
    }

    Map<String, Object> crmContacts(User u, Map<String, Object> d) {
        if (u.connector == null || !crmActive(u)) return fail("No CRM connector in place");
        int page = (int) num(d, "page"), size = u.crmContacts.size();
        int from = Math.min(page * PAGE, size), to = Math.min(from + PAGE, size);
        return m("success", true, "data", new ArrayList<>(u.crmContacts.subList(from, to)), "more_records", to < size, "page", page + 1);
    }

    /** First-fill pages. getGroups page 0 takes a snapshot with the log head; the session's later pages read it. */
    Map<String, Object> page(Session s, String kind, Map<String, Object> d) {
        if (s.snapshot == null || kind.equals("groups") && num(d, "from") == 0) {
            s.snapshot = documents(s.user);
            s.snapshotHead = log.size();
        }
        List<Object> all = s.snapshot.get(kind);
        int from = (int) Math.min(num(d, "from"), all.size());
        int to = (int) Math.min(from + (d.containsKey("size") ? num(d, "size") : PAGE), all.size());
        Map<String, Object> r = m("success", true, "documents", new ArrayList<>(all.subList(from, to)));
        if (kind.equals("groups")) r.put("last_transaction", m("server_transaction_id", s.snapshotHead));
        return r;
    }

    Map<String, List<Object>> documents(String user) {
        List<Object> groupDocs = new ArrayList<>(), callDocs = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(user)) groupDocs.add(0, groupDoc(g));
        calls.values().stream().filter(c -> holders(c).contains(user)).sorted(Comparator.comparingLong((Call c) -> c.start).reversed())
                .forEach(c -> callDocs.add(callDoc(c, user)));
        List<Object> notificationDocs = new ArrayList<>(notifications.getOrDefault(user, List.of()));
        Collections.reverse(notificationDocs);
        return Map.of("groups", groupDocs, "calls", callDocs, "notifications", notificationDocs);
    }

    Map<String, Object> transactionsSince(Session s, User u, Map<String, Object> d) {
        s.device = str(d, "device_id");
        List<Object> out = new ArrayList<>();
        for (Tx t : log.subList((int) Math.max(0, Math.min(num(d, "server_transaction_id"), log.size())), log.size()))
            if (t.to.contains(s.user) && !s.device.equals(t.origin))
                out.add(m("server_transaction_id", t.id, "call_id", t.callId, "type", t.type, "action", t.action, "transaction_details", t.details));
        return m("success", true, "transactions", out, "credits", m("transcriptions", u.credits), "features", u.features);
    }

    /** Applies a device's transaction once per (device_id, id); a repeat after a lost ack gets the same answer. */
    Map<String, Object> addTransaction(Session s, Map<String, Object> d) {
        s.device = str(d, "device_id");
        if (str(d, "type").isEmpty() || str(d, "action").isEmpty()) return fail("A transaction needs a type and an action");
        String key = s.device + ":" + str(d, "id");
        Long id = received.get(key);
        if (id == null) {
            apply(s.user, s.device, str(d, "type"), str(d, "action"), str(d, "call_id"), map(d.get("transaction_details")));
            received.put(key, id = (long) log.size());
        }
        return m("success", true, "id", d.get("id"), "server_transaction_id", id);
    }

    //endregion

    //region Transactions between devices

    /** Stores one outbound transaction for these users' devices, except the device it came from. */
    void tx(Collection<String> to, String origin, String callId, String type, String action, Object details) {
        if (to.isEmpty()) return;
        Tx t = new Tx();
        t.id = log.size() + 1;
        t.to = new HashSet<>(to);
        t.origin = origin;
        t.callId = callId == null ? "" : callId;
        t.type = type;
        t.action = action;
        try {
            t.details = JSON.writeValueAsString(details);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.add(t);
        touched.addAll(to);
    }

    /** Emits "update" to the sockets of every user given new transactions, except the requesting socket and device. */
    void flush(SocketIOClient sender) {
        Session from = sender == null ? null : sessions.get(sender);
        for (Map.Entry<SocketIOClient, Session> e : sessions.entrySet()) {
            Session s = e.getValue();
            if (touched.contains(s.user) && !e.getKey().equals(sender) && (from == null || from.device == null || !from.device.equals(s.device)))
                e.getKey().sendEvent("update", m());
        }
        touched.clear();
    }

    int emit(String user, String event, Object payload) {
        int n = 0;
        for (Map.Entry<SocketIOClient, Session> e : sessions.entrySet()) {
            if (e.getValue().user.equals(user)) {
                e.getKey().sendEvent(event, payload == null ? m() : copy(payload));
                n++;
            }
        }
        return n;
    }

    void apply(String me, String device, String type, String action, String callId, Map<String, Object> d) {
        if (callId.isEmpty()) callId = str(d, "call_id");
        Call c = calls.get(callId);
        if (c != null && !holders(c).contains(me)) c = null;
        switch (type.toLowerCase(Locale.ROOT) + "/" + action) {
            case "call/addCall", "call/updateCall" -> updateCall(me, device, callId, d);
            case "call/rateCall" -> {
                if (c == null) return;
                c.rating = (int) num(d, "rating");
                tx(holders(c), device, c.id, "call", "rateCall", d);
            }
            case "call/deleteCalls" -> deleteCalls(me, device, d);
            case "flag/setCallFlag" -> {
                if (c != null) setFlag(me, device, c, d);
            }
            case "tag/setCallTags" -> {
                if (c == null) return;
                c.tags = list(d.get("tags"));
                tx(holders(c), device, c.id, "tag", "setCallTags", d);
            }
            case "note/addCallNote" -> {
                if (c != null) addNote(me, device, c, d);
            }
            case "note/deleteCallNote" -> deleteNote(me, device, callId, c, d);
            case "group/createGroup" -> createGroup(me, device, d);
            case "group/groupInviteUser" -> inviteUser(me, device, d);
            case "group/groupRemoveUser" -> removeUser(me, device, d);
            case "group/updateGroup" -> updateGroup(me, device, d);
            case "group/deleteGroup" -> deleteGroup(me, device, d);
            case "group/setCallGroup" -> {
                if (c != null) setCallGroup(me, device, c, d);
            }
            case "group/removeCallGroup" -> {
                if (c == null || c.group == null) return;
                Set<String> to = holders(c);
                c.group = null;
                tx(to, device, c.id, "group", "removeCallGroup", d);
            }
            case "connector/setCallConnector", "connector/removeCallConnector" -> {
                if (c != null) callConnector(me, device, c, action, d);
            }
            case "contacts/syncContacts" -> {
                // A batch of the user's phone contacts by id: "u" stores or replaces, "d" removes.
                Map<String, Object> mine = contacts.computeIfAbsent(me, k -> new LinkedHashMap<>());
                for (Object o : list(d.get("d")))
                    if ("d".equals(str(d, "o"))) mine.remove(str(map(o), "id")); else mine.put(str(map(o), "id"), o);
            }
            default -> { } // syncConnector changes nothing kept here
        }
    }

    /** A call report (Call/updateCall) from the owner's device, normalised into the stored call. */
    void updateCall(String me, String device, String callId, Map<String, Object> d) {
        Call c = calls.get(callId);
        if (callId.isEmpty() || c != null && !c.owner.equals(me)) return;
        if (c == null) {
            c = new Call();
            c.id = callId;
            c.owner = me;
            calls.put(callId, c);
        }
        boolean in = "IN".equals(str(d, "direction"));
        Map<String, Object> contact = map(d.get("contact"));
        List<Object> addresses = list(contact.get("email_addresses"));
        c.direction = str(d, "direction");
        c.number = d.containsKey("cached_formatted_number") ? str(d, "cached_formatted_number") : str(d, "number");
        c.userNumber = d.containsKey("device_number") ? str(d, "device_number") : str(d, in ? "call_destination" : "call_origin");
        if (c.userNumber.isEmpty()) c.userNumber = users.get(me).number;
        c.contactId = str(contact, "client_id");
        c.contactName = contact.containsKey("name") ? str(map(contact.get("name")), "display") : str(d, "cached_name");
        c.contactEmail = addresses.isEmpty() ? "" : String.valueOf(addresses.get(0));
        c.disposition = str(d, "disposition");
        c.duration = (int) num(d, "duration");
        c.start = num(d, "date");
        c.lat = d.get("latitude") instanceof Number ? ((Number) d.get("latitude")).doubleValue() : null;
        c.lon = d.get("longitude") instanceof Number ? ((Number) d.get("longitude")).doubleValue() : null;
        if (d.containsKey("rating")) c.rating = (int) num(d, "rating");
        tx(Set.of(me), device, c.id, "call", "updateCall", callDoc(c, null));
    }

    void deleteCalls(String me, String device, Map<String, Object> d) {
        for (Object id : list(d.get("call_ids"))) {
            Call c = calls.get(String.valueOf(id));
            if (c == null || !c.owner.equals(me)) continue;
            Set<String> to = holders(c);
            calls.remove(c.id);
            notes.values().removeIf(n -> n.call.equals(c.id));
            if (c.reminder != null) c.reminder.cancel(false);
            tx(to, device, c.id, "call", "deleteCalls", m("call_id", c.id));
        }
    }

    void setFlag(String me, String device, Call c, Map<String, Object> d) {
        Map<String, Object> f = d.containsKey("flag") ? map(d.get("flag")) : d;
        String before = c.flag == null ? "" : email(c.flag.get("assigned_to_username")), assignee = email(f.get("assigned_to_username"));
        c.flag = f;
        tx(holders(c), device, c.id, "flag", "setCallFlag", d);
        if (!assignee.isEmpty() && !assignee.equals(before) && !assignee.equals(me))
            addNotification(assignee, "callFlag", me, str(f, "assigned_to_name"), m("id", c.id, "name", label(c), "date", c.start), "");
        if (c.reminder != null) c.reminder.cancel(false);
        long delay = num(f, "reminder") - now();
        String to = assignee.isEmpty() ? me : assignee;
        if (Boolean.TRUE.equals(f.get("flagged")) && delay > 0)
            c.reminder = timer.schedule(() -> {
                synchronized (this) {
                    flagReminder(to, c.id);
                }
            }, delay, TimeUnit.MILLISECONDS);
    }

    /** The "notification" push of a flag reminder to the user's signed-in sockets; returns how many got it. */
    int flagReminder(String user, String callId) {
        Call c = calls.get(callId);
        Map<String, Object> f = c == null || c.flag == null ? m() : c.flag;
        String name = str(f, "message").isEmpty() && c != null ? label(c) : str(f, "message");
        return emit(email(user), "notification", m("action", "callFlagReminder", "_id", UUID.randomUUID().toString(),
                "subject", m("due", num(f, "due"), "name", name, "id", callId)));
    }

    void addNote(String me, String device, Call c, Map<String, Object> d) {
        Map<String, Object> nd = map(d.get("note"));
        List<Object> noteGroups = list(nd.get("groups"));
        Note n = new Note();
        n.id = str(nd, "client_id");
        n.call = c.id;
        n.by = me;
        n.text = str(nd, "text");
        n.author = map(nd.get("author"));
        n.createdAt = num(nd, "created_at");
        n.modifiedAt = num(nd, "modified_at");
        n.group = noteGroups.isEmpty() ? null : str(map(noteGroups.get(0)), "client_id");
        n.connector = nd.containsKey("callConnector") ? str(nd, "callConnector") : null;
        notes.put(n.id, n);
        Set<String> to = audience(n, c);
        tx(to, device, c.id, "note", "addCallNote", d);
        Group g = n.group == null ? null : groups.get(n.group);
        for (String u : to)
            if (g != null && !u.equals(me)) addNotification(u, "callComment", me, g.name, m("id", n.id, "name", n.text), c.id);
    }

    void deleteNote(String me, String device, String callId, Call c, Map<String, Object> d) {
        Note n = notes.get(str(map(d.get("note")), "client_id"));
        if (n != null && !n.by.equals(me)) return;
        if (n != null) notes.remove(n.id);
        tx(n == null || c == null ? Set.of(me) : audience(n, c), device, callId, "note", "deleteCallNote", d);
    }

    /** Group notes reach the call's holders; private and connector notes only the author's devices. */
    Set<String> audience(Note n, Call c) {
        return n.group != null && n.group.equals(c.group) ? holders(c) : Set.of(n.by);
    }

    /** The group named by group.client_id, group_id or client_id, if the user is one of its members. */
    Group group(Map<String, Object> d, String me) {
        String id = d.containsKey("group") ? str(map(d.get("group")), "client_id") : d.containsKey("group_id") ? str(d, "group_id") : str(d, "client_id");
        Group g = groups.get(id);
        return g != null && g.members.containsKey(me) ? g : null;
    }

    void createGroup(String me, String device, Map<String, Object> d) {
        Map<String, Object> gd = d.containsKey("group") ? map(d.get("group")) : d;
        if (str(gd, "client_id").isEmpty() || groups.containsKey(str(gd, "client_id"))) return;
        Group g = new Group();
        g.id = str(gd, "client_id");
        g.name = str(gd, "name");
        g.createdBy = me;
        g.members.put(me, "");
        for (Object o : list(gd.get("users")))
            if (!email(map(o).get("username")).isEmpty()) g.members.putIfAbsent(email(map(o).get("username")), str(map(o), "name"));
        groups.put(g.id, g);
        tx(g.members.keySet(), device, "", "group", "createGroup", m("group", groupDoc(g)));
        for (String u : g.members.keySet())
            if (!u.equals(me)) addNotification(u, "groupAddUser", me, g.name, m("id", g.id, "name", g.name), "");
    }

    void inviteUser(String me, String device, Map<String, Object> d) {
        Group g = group(d, me);
        List<Object> listed = list(d.get("users"));
        Map<String, Object> u = d.containsKey("user") ? map(d.get("user")) : listed.isEmpty() ? m() : map(listed.get(listed.size() - 1));
        String invitee = email(u.get("username"));
        if (g == null || invitee.isEmpty() || g.members.containsKey(invitee)) return;
        Set<String> members = new LinkedHashSet<>(g.members.keySet());
        g.members.put(invitee, str(u, "name"));
        tx(members, device, "", "group", "groupInviteUser", m("group_id", g.id, "user", member(g, invitee)));
        tx(Set.of(invitee), null, "", "group", "createGroup", m("group", groupDoc(g)));
        for (Call c : calls.values()) if (g.id.equals(c.group)) shareCall(Set.of(invitee), c);
        addNotification(invitee, "groupAddUser", me, g.name, m("id", g.id, "name", g.name), "");
    }

    void removeUser(String me, String device, Map<String, Object> d) {
        Group g = group(d, me);
        String removed = email(map(d.get("user")).get("username"));
        if (g == null || !g.members.containsKey(removed)) return;
        Set<String> to = new LinkedHashSet<>(g.members.keySet());
        g.members.remove(removed);
        tx(to, device, "", "group", "groupRemoveUser", d);
    }

    /** Only the name changes; the stored creator is kept and sent. */
    void updateGroup(String me, String device, Map<String, Object> d) {
        Group g = group(d, me);
        if (g == null) return;
        g.name = str(d.containsKey("group") ? map(d.get("group")) : d, "name");
        tx(g.members.keySet(), device, "", "group", "updateGroup", m("group", m("client_id", g.id, "name", g.name, "created_by", g.createdBy, "users", List.of())));
    }

    void deleteGroup(String me, String device, Map<String, Object> d) {
        Group g = group(d, me);
        if (g == null) return;
        Set<String> to = new LinkedHashSet<>(g.members.keySet());
        for (Call c : calls.values()) {
            if (!g.id.equals(c.group)) continue;
            c.group = null;
            tx(to, device, c.id, "group", "removeCallGroup", m("call_id", c.id));
        }
        groups.remove(g.id);
        tx(to, device, "", "group", "deleteGroup", m("group", m("client_id", g.id)));
    }

    void setCallGroup(String me, String device, Call c, Map<String, Object> d) {
        Group g = group(d, me);
        if (g == null) return;
        Set<String> before = holders(c), mine = new LinkedHashSet<>(List.of(c.owner, me));
        c.group = g.id;
        tx(mine, device, c.id, "group", "setCallGroup", d);
        Set<String> others = new LinkedHashSet<>(g.members.keySet());
        others.removeAll(mine);
        shareCall(others, c);
        for (String u : others) addNotification(u, "groupAddCall", me, g.name, m("id", c.id, "name", label(c), "date", c.start), "");
        before.removeAll(holders(c));
        tx(before, device, c.id, "group", "removeCallGroup", m("call_id", c.id));
    }

    /** Sends a shared call (call model document plus its group) and its group notes to devices that may lack it. */
    void shareCall(Set<String> to, Call c) {
        tx(to, null, c.id, "group", "setCallGroup", callModel(c));
        for (Note n : notes.values())
            if (n.call.equals(c.id) && c.group.equals(n.group))
                tx(to, null, c.id, "note", "addCallNote", m("call_id", c.id, "note", m("client_id", n.id, "created_at", n.createdAt,
                        "modified_at", n.modifiedAt, "text", n.text, "author", n.author, "groups", List.of(m("client_id", n.group)))));
    }

    void callConnector(String me, String device, Call c, String action, Map<String, Object> d) {
        List<Object> given = list(d.get("connector"));
        String type = given.isEmpty() ? "" : str(map(given.get(0)), "type");
        if (type.isEmpty()) return;
        if (action.equals("setCallConnector")) {
            c.connectors.add(type);
            Map<String, Object> out = new LinkedHashMap<>(d);
            out.put("connectors", List.of(m("type", type)));
            tx(Set.of(me), device, c.id, "connector", action, out);
        } else if (c.connectors.remove(type)) {
            tx(Set.of(me), device, c.id, "connector", action, d);
        }
    }

    /** Stores a notification for getNotifications and delivers it as a "notification" transaction. */
    void addNotification(String to, String action, String author, String applyTo, Map<String, Object> subject, String callId) {
        User a = users.get(author);
        Map<String, Object> doc = m("client_id", UUID.randomUUID().toString(), "read", false, "created_at", now(), "call_id", callId,
                "details", m("action", action, "author", m("name", a == null ? "" : a.name, "username", author), "apply_to", m("name", applyTo), "subject", subject));
        notifications.computeIfAbsent(to, k -> new ArrayList<>()).add(doc);
        tx(Set.of(to), null, callId, "notification", "addNotification", doc);
    }

    /**
     * The transcription upload: counts the call's minutes down from the user's credits (402 when too few) and
     * delivers the transcript as a note. The speech recogniser is a plain stand-in: none can be had here, so its
     * transcript is a fixed text naming the recording's length in bytes.
     */
    Answer recognize(String token, String callId, byte[] audio) {
        User u = token == null ? null : users.get(tokens.get(token));
        if (u == null) return new Answer(401, fail("Unauthorized"));
        Call c = callId == null ? null : calls.get(callId);
        if (c == null || !holders(c).contains(u.email)) return new Answer(404, fail("Unknown call"));
        int cost = Math.max(1, (c.duration + 59) / 60);
        if (u.credits < cost) return new Answer(402, m("credits", u.credits));
        u.credits -= cost;
        Note n = new Note();
        n.id = UUID.randomUUID().toString();
        n.call = c.id;
        n.by = u.email;
        n.author = m("id", u.email, "name", u.name, "username", u.email);
        n.createdAt = n.modifiedAt = now();
        n.text = "$_TRANSCRIPTION\nStand-in transcript of a " + audio.length + "-byte recording";
        notes.put(n.id, n);
        tx(Set.of(u.email), null, c.id, "note", "addCallNote", m("client_id", n.id, "created_by", u.email, "created_at", n.createdAt,
                "modified_at", n.modifiedAt, "details", m("text", n.text, "author", n.author)));
        addNotification(u.email, "callTranscription", u.email, u.name, m("id", c.id, "name", label(c), "date", c.start), c.id);
        return new Answer(200, m("credits", u.credits));
    }

    //endregion

    //region Documents

    Set<String> holders(Call c) {
        Set<String> h = new LinkedHashSet<>(Set.of(c.owner));
        Group g = c.group == null ? null : groups.get(c.group);
        if (g != null) h.addAll(g.members.keySet());
        return h;
    }

    static String label(Call c) {
        return c.contactName.isEmpty() ? c.number : c.contactName;
    }

    Map<String, Object> groupDoc(Group g) {
        List<Object> members = new ArrayList<>();
        for (String u : g.members.keySet()) members.add(member(g, u));
        return m("client_id", g.id, "created_by", g.createdBy, "name", g.name, "users", members);
    }

    Map<String, Object> member(Group g, String address) {
        User u = users.get(address);
        return m("id", address, "name", u != null && !u.name.isEmpty() ? u.name : g.members.get(address), "username", address, "status", "created");
    }

    /** The getCalls document for a viewer; with viewer null, the call/updateCall details (no flag, comments, sharing). */
    Map<String, Object> callDoc(Call c, String viewer) {
        boolean in = "IN".equals(c.direction);
        Map<String, Object> d = m("client_id", c.id, "direction", c.direction,
                "call_origin", in ? c.number : c.userNumber, "call_destination", in ? c.userNumber : c.number,
                "call_origin_name", in ? c.contactName : null, "call_destination_name", in ? null : c.contactName,
                "created_by", c.owner, "created_at", c.start, "disposition", c.disposition, "duration", c.duration,
                "location", c.lat == null ? "" : c.lat + "," + c.lon, "call_start", c.start, "tags", c.tags,
                "date", c.start, "number", c.number, "device_number", c.userNumber);
        if (c.rating != null) d.put("rating", c.rating);
        if (c.lat != null) {
            d.put("latitude", c.lat);
            d.put("longitude", c.lon);
        }
        if (!c.connectors.isEmpty() && (viewer == null || viewer.equals(c.owner)))
            d.put("connector", List.of(m("type", c.connectors.iterator().next(), "status", "1")));
        if (viewer == null) return d;
        if (c.group != null) d.put("sharing", List.of(m("group_id", c.group)));
        if (c.flag != null)
            d.put("flag", List.of(m("status", Boolean.TRUE.equals(c.flag.get("flagged")) ? 1 : 0, "due", num(c.flag, "due"),
                    "message", str(c.flag, "message"), "reminder", num(c.flag, "reminder"), "reminder_offset", num(c.flag, "reminder_offset"),
                    "assigned_user_id", str(c.flag, "assigned_to_username"), "assigned_user_name", str(c.flag, "assigned_to_name"))));
        List<Object> comments = new ArrayList<>();
        for (Note n : notes.values())
            if (n.call.equals(c.id) && (n.by.equals(viewer) || n.group != null && n.group.equals(c.group)))
                comments.add(m("comment_id", n.id, "language", "en", "text_en", n.text, "created_by", n.by,
                        "display_name", str(n.author, "name"), "username", n.by, "created_at", n.createdAt,
                        "shared", n.group != null || n.connector != null, "shared_with", n.group != null ? List.of(n.group) : n.connector));
        d.put("comments", comments);
        return d;
    }

    /** The call model document that lets a device that lacks the call save it, with its group link. */
    Map<String, Object> callModel(Call c) {
        Map<String, Object> f = c.flag == null ? m() : c.flag;
        Map<String, Object> flag = m("call_id", c.id, "flagged", Boolean.TRUE.equals(f.get("flagged")), "due", num(f, "due"),
                "reminder", num(f, "reminder"), "message", str(f, "message"), "reminder_offset", num(f, "reminder_offset"));
        if (!str(f, "assigned_to_username").isEmpty())
            flag.put("assigned_to", m("username", str(f, "assigned_to_username"), "name", str(f, "assigned_to_name")));
        Map<String, Object> d = m("client_id", c.id, "created_at", c.start, "created_by", c.owner, "status", 1, "start_at", c.start,
                "direction", c.direction, "disposition", c.disposition, "duration", c.duration, "user_formatted_number", c.userNumber,
                "contact", m("client_id", c.contactId.isEmpty() ? c.number : c.contactId, "formattedNumber", c.number, "name", c.contactName, "email", c.contactEmail),
                "location", c.lat == null ? null : m("lat", c.lat, "lon", c.lon), "flag", flag, "tags", c.tags,
                "groups", List.of(m("client_id", c.group)), "group", m("client_id", c.group));
        if (c.rating != null) d.put("rating", c.rating);
        return d;
    }

    //endregion
}
