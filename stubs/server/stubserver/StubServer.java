// Stand-in for the app's own REST server, which cannot be had: a small in-memory server (JDK HttpServer + Gson), seeded from ../seed.json.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.Collectors;

/**
 * Keeps users, posts (invitees, RSVPs, comments), places, schools, groups, notifications, promotion
 * entries, registration ids and pictures in memory and answers the app's calls from that state.
 * Times of posts and comments are the app's convention: the local wall-clock time encoded as if it
 * were UTC, in epoch milliseconds. All JSON answers are {@code {"Data": ...}} or, on failure,
 * {@code {"ErrorMessage": ...}} with a 4xx status.
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 8089;
    public static final long TEST_USER_ID = 1;
    public static final String TEST_TOKEN = "test-token";
    public static final String TEST_EMAIL = "test@example.com";
    public static final String TEST_FB_TOKEN = "test-fb-token";
    public static final int PARTNER_ID = 1;
    static final int CHANNEL = 7;
    static final long DAY = 86_400_000L;
    static final String JSON = "application/json; charset=utf-8";

    public static final class User {
        public long id;
        public String firstName, lastName, email, phone, city, state, gender, authToken, facebookToken, mobileId;
        public Long schoolId;
        public long pictureId;
        public Double lat, lng;
        /** Created for an invitee that is not yet a user (no token, no email). */
        public boolean placeholder;
    }
    public static final class School { public long id; public String name, city, state; public double lat, lng; }
    public static final class Place { public long id; public String thirdPartyPlaceId, name, streetAddress, city, state, postcode, country, lat, lng; }
    public static final class Comment { public long id, personId, created; public String text; }
    public static final class Post {
        public long id, ownerId, start, end, created;
        public String title, description, descriptionHtml = "", ticketingUrl;
        public boolean hasTime = true, suggested, sponsored, fromSuggested;
        public int postType = 1;
        public Long placeId, channelId, parentPostId, pictureId;
        public final List<Long> invitees = new ArrayList<>();
        /** Users checked in at the plan; the app has no check-in call, so only a test sets them. */
        public final List<Long> checkedIn = new ArrayList<>();
        /** userId to "Interested" or "NotInterested". */
        public final Map<Long, String> rsvps = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();
    }
    public static final class Member { public String firstName, lastName, phone, email; }
    public static final class Group { public long id, ownerId; public String name; public final List<Member> members = new ArrayList<>(); }
    public static final class Notification { public long id, userId, postId, actorId, time; public String title, detail; }
    public static final class PromotionEntry { public int promotionId, partnerId; public long personId, time; }
    public static final class Picture { public byte[] bytes; public String contentType, extension; }

    // ---- state (read freely by tests; written under this object's lock) ----
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, School> schools = new LinkedHashMap<>();
    public final Map<Long, Place> places = new LinkedHashMap<>();
    public final Map<Long, Post> posts = new LinkedHashMap<>();
    public final Map<Long, Group> groups = new LinkedHashMap<>();
    /** Promotions as served (PromotionId, PartnerId, ..., StartDateTime/EndDateTime in epoch ms). */
    public final List<JsonObject> promotions = new ArrayList<>();
    public final List<PromotionEntry> promotionEntries = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final Map<Long, List<String>> registrationIds = new LinkedHashMap<>();
    /** Last PIN issued by /users/EmailPassword, by lower-case email. */
    public final Map<String, String> lastPins = new LinkedHashMap<>();
    public final Map<Long, Picture> pictures = new LinkedHashMap<>();

    private final int port;
    private final HttpServer http;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Random random = new Random();
    private long seq;
    private long defaultPictureId;
    volatile boolean verbose;
    private static StubServer shared;

    private StubServer(int port) throws IOException {
        this.port = port;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }));
        http.start();
    }

    /** Starts a new server on the given port (0 is not supported: the URLs it hands out name the port). */
    public static StubServer start(int port) {
        try { return new StubServer(port); } catch (IOException e) { throw new IllegalStateException("cannot start stub server on " + port, e); }
    }

    /** Starts one shared server on 8089 the first time, then returns it. */
    public static synchronized StubServer ensureStarted() {
        if (shared == null) shared = start(DEFAULT_PORT);
        return shared;
    }

    public void stop() {
        http.stop(0);
        synchronized (StubServer.class) { if (shared == this) shared = null; }
    }

    public String baseUrl() { return "http://localhost:" + port; }

    public synchronized User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    public synchronized String lastPin(String email) { return lastPins.get(email.trim().toLowerCase(Locale.ROOT)); }

    public synchronized List<Post> postsOf(long ownerId) {
        return posts.values().stream().filter(p -> p.ownerId == ownerId).collect(Collectors.toList());
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer s = start(port);
        s.verbose = true;
        System.out.println("Stub server on " + s.baseUrl() + " (seed " + seedFile() + "); test user id " + TEST_USER_ID + ", token " + TEST_TOKEN);
    }

    // ---------------------------------------------------------------- seed

    static Path seedFile() {
        String prop = System.getProperty("stubserver.seed");
        if (prop != null) return Paths.get(prop);
        Path dir = Paths.get("").toAbsolutePath();
        for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParent()) {
            for (String c : new String[] {"stubs/server/seed.json", "seed.json"}) {
                Path p = dir.resolve(c);
                if (Files.isRegularFile(p)) return p;
            }
        }
        throw new IllegalStateException("seed.json not found (set -Dstubserver.seed=...)");
    }

    /** Drops all state and loads the seed again, with dates relative to now. */
    public synchronized void reset() {
        JsonObject seed;
        try { seed = JsonParser.parseString(Files.readString(seedFile(), StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (IOException e) { throw new IllegalStateException(e); }
        users.clear(); schools.clear(); places.clear(); posts.clear(); groups.clear(); promotions.clear();
        promotionEntries.clear(); notifications.clear(); registrationIds.clear(); lastPins.clear(); pictures.clear();
        seq = 1000;
        defaultPictureId = picture(png("#b0b0b0"), "image/png", "png");
        Gson seedGson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create(); // "FirstName" <-> firstName
        for (JsonElement e : arr(seed, "schools")) { School x = seedGson.fromJson(e, School.class); schools.put(x.id, x); }
        for (JsonElement e : arr(seed, "places")) { Place x = newPlace(e.getAsJsonObject(), e.getAsJsonObject().get("Id").getAsLong()); places.put(x.id, x); }
        for (JsonElement e : arr(seed, "users")) {
            User u = seedGson.fromJson(e, User.class);
            u.pictureId = e.getAsJsonObject().has("Color") ? picture(png(str(e.getAsJsonObject(), "Color")), "image/png", "png") : defaultPictureId;
            users.put(u.id, u);
        }
        LocalDate today = LocalDate.now();
        for (JsonElement e : arr(seed, "posts")) {
            JsonObject o = e.getAsJsonObject();
            Post p = new Post();
            p.id = o.get("Id").getAsLong(); p.ownerId = o.get("OwnerId").getAsLong();
            p.postType = o.has("PostType") ? o.get("PostType").getAsInt() : 1;
            p.title = str(o, "Title"); p.description = nz(str(o, "Description")); p.descriptionHtml = nz(str(o, "DescriptionHtml"));
            p.ticketingUrl = str(o, "TicketingUrl");
            p.suggested = bool(o, "IsSuggested", false); p.sponsored = bool(o, "IsSponsored", false); p.hasTime = bool(o, "HasTime", true);
            p.placeId = o.has("PlaceId") ? o.get("PlaceId").getAsLong() : null;
            p.channelId = o.has("ChannelId") ? o.get("ChannelId").getAsLong() : null;
            if (o.has("Color")) p.pictureId = picture(png(str(o, "Color")), "image/png", "png");
            if (o.has("Day")) {
                String[] hm = (o.has("Time") ? str(o, "Time") : "00:00").split(":");
                p.start = today.plusDays(o.get("Day").getAsInt()).atTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1])).toEpochSecond(ZoneOffset.UTC) * 1000;
                p.end = p.start + (o.has("Hours") ? o.get("Hours").getAsLong() * 3_600_000L : 0);
            }
            p.created = System.currentTimeMillis();
            posts.put(p.id, p);
            for (JsonElement i : arr(o, "Invitees")) invite(p, users.get(i.getAsLong()), p.ownerId);
            for (JsonElement i : arr(o, "Going")) rsvp(p, i.getAsLong(), "Interested");
            for (JsonElement i : arr(o, "NotGoing")) rsvp(p, i.getAsLong(), "NotInterested");
            for (JsonElement c : arr(o, "Comments")) {
                JsonObject co = c.getAsJsonObject();
                comment(p, co.get("PersonId").getAsLong(), str(co, "Text"), wallNow() - co.get("MinutesAgo").getAsLong() * 60_000L);
            }
        }
        for (JsonElement e : arr(seed, "promotions")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            long now = System.currentTimeMillis();
            o.addProperty("StartDateTime", now + o.remove("StartDay").getAsLong() * DAY);
            o.addProperty("EndDateTime", now + o.remove("EndDay").getAsLong() * DAY);
            o.addProperty("ImageUri", absUrl(picture(png(o.remove("Color").getAsString()), "image/png", "png")));
            promotions.add(o);
        }
    }

    private Place newPlace(JsonObject o, long id) {
        Place p = new Place();
        p.id = id; p.thirdPartyPlaceId = nz(str(o, "ThirdPartyPlaceId")); p.name = nz(str(o, "Name"));
        p.streetAddress = nz(str(o, "StreetAddress")); p.city = nz(str(o, "City")); p.state = nz(str(o, "State"));
        p.postcode = nz(str(o, "Postcode")); p.country = nz(str(o, "Country")); p.lat = nz(str(o, "Lat")); p.lng = nz(str(o, "Lng"));
        return p;
    }

    private long picture(byte[] bytes, String type, String ext) {
        Picture p = new Picture();
        p.bytes = bytes; p.contentType = type; p.extension = ext;
        long id = ++seq;
        pictures.put(id, p);
        return id;
    }

    static byte[] png(String color) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- state operations

    static long wallNow() { long n = System.currentTimeMillis(); return n + TimeZone.getDefault().getOffset(n); }

    /** A dated post is expired once the day of its end (or start) is over. */
    static boolean expired(Post p) { return p.start > 0 && Math.floorDiv(Math.max(p.start, p.end), DAY) < Math.floorDiv(wallNow(), DAY); }

    String relUrl(long pictureId) { Picture p = pictures.get(pictureId); return "/pictures/" + pictureId + "." + (p == null ? "png" : p.extension); }
    String absUrl(long pictureId) { return baseUrl() + relUrl(pictureId); }

    private void notify(long userId, Post p, long actorId, String title, String detail) {
        if (userId == actorId) return;
        Notification n = new Notification();
        n.id = ++seq; n.userId = userId; n.postId = p.id; n.actorId = actorId; n.time = System.currentTimeMillis();
        n.title = title; n.detail = detail;
        notifications.add(n);
    }

    private void invite(Post p, User u, long actorId) {
        if (u == null || u.id == p.ownerId || p.invitees.contains(u.id)) return;
        p.invitees.add(u.id);
        notify(u.id, p, actorId, users.get(actorId).firstName + " invited you", p.title);
    }

    private void rsvp(Post p, long userId, String status) {
        if (userId == p.ownerId) return;
        p.rsvps.put(userId, status);
        if (status.equals("Interested")) notify(p.ownerId, p, userId, users.get(userId).firstName + " is going", p.title);
    }

    private Comment comment(Post p, long personId, String text, long created) {
        Comment c = new Comment();
        c.id = ++seq; c.personId = personId; c.text = text; c.created = created;
        p.comments.add(c);
        Set<Long> audience = new LinkedHashSet<>(goingIds(p));
        audience.addAll(p.invitees);
        for (long uid : audience) notify(uid, p, personId, users.get(personId).firstName + " commented on " + p.title, text);
        return c;
    }

    /** The owner first, then everyone whose RSVP is Interested. */
    static List<Long> goingIds(Post p) {
        List<Long> ids = new ArrayList<>(List.of(p.ownerId));
        p.rsvps.forEach((k, v) -> { if (v.equals("Interested")) ids.add(k); });
        return ids;
    }

    static String status(Post p, long caller) {
        if (caller == p.ownerId) return "Interested";
        return p.rsvps.getOrDefault(caller, "Pending");
    }

    /** Finds a user by phone (last 10 digits) or email, or makes a placeholder user for the invitee. */
    private User inviteeUser(String first, String last, String phone, String email) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        String key = digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
        for (User u : users.values()) {
            String ud = u.phone == null ? "" : u.phone.replaceAll("\\D", "");
            if (key.length() >= 7 && ud.endsWith(key)) return u;
            if (email != null && !email.isBlank() && email.equalsIgnoreCase(u.email)) return u;
        }
        User u = new User();
        u.id = ++seq; u.firstName = nz(first); u.lastName = nz(last); u.phone = phone; u.email = blank(email) ? null : email;
        u.city = ""; u.state = ""; u.pictureId = defaultPictureId; u.placeholder = true;
        users.put(u.id, u);
        return u;
    }

    private void inviteAll(Post p, JsonArray invitees, long actorId) {
        for (JsonElement e : invitees) {
            JsonObject o = e.getAsJsonObject();
            invite(p, inviteeUser(str(o, "FirstName"), str(o, "LastName"), str(o, "Phone"), str(o, "EmailAddress")), actorId);
        }
    }

    /** Known place by Id (or ThirdPartyPlaceId), else a new place (Id "0" = custom place). */
    private long resolvePlace(JsonObject o) {
        String id = str(o, "Id"), tp = str(o, "ThirdPartyPlaceId");
        try { if (id != null && places.containsKey(Long.parseLong(id))) return Long.parseLong(id); } catch (NumberFormatException ignored) { }
        for (Place p : places.values()) if (!blank(tp) && !"0".equals(tp) && tp.equals(p.thirdPartyPlaceId)) return p.id;
        Place p = newPlace(o, ++seq);
        if (blank(p.thirdPartyPlaceId)) p.thirdPartyPlaceId = "0";
        places.put(p.id, p);
        return p.id;
    }

    /** Applies a PostToCreateModel body (create and edit). */
    private void applyPostBody(Post p, JsonObject b, User caller) {
        if (b.has("Title")) p.title = nz(str(b, "Title"));
        if (b.has("Description")) p.description = nz(str(b, "Description"));
        if (b.has("Date")) { // wall-clock millis as a string, or null for a plan without a date
            String date = str(b, "Date");
            try { p.start = p.end = blank(date) ? 0 : Long.parseLong(date.trim()); } catch (NumberFormatException e) { throw new Fail(400, "Date must be epoch milliseconds."); }
        }
        p.hasTime = bool(b, "HasTime", p.hasTime);
        p.ticketingUrl = blank(str(b, "TicketingUrl")) ? p.ticketingUrl : str(b, "TicketingUrl");
        p.placeId = b.has("Place") && b.get("Place").isJsonObject() ? resolvePlace(b.getAsJsonObject("Place")) : null;
        String parent = str(b, "ParentPostId");
        if (!blank(parent) && !parent.equals("0")) {
            Post pp = posts.get(parseId(parent));
            if (pp == null) throw new Fail(404, "Unknown parent post " + parent);
            p.parentPostId = pp.id; p.fromSuggested = true; p.channelId = pp.channelId; p.pictureId = pp.pictureId;
            if (p.ticketingUrl == null) p.ticketingUrl = pp.ticketingUrl;
        }
        if (b.has("Invitees") && b.get("Invitees").isJsonArray()) inviteAll(p, b.getAsJsonArray("Invitees"), caller.id);
        for (JsonElement g : arr(b, "GroupsInvited")) {
            Group group = groups.get(parseId(g.getAsString()));
            if (group == null || group.ownerId != caller.id) continue;
            for (Member m : group.members) invite(p, inviteeUser(m.firstName, m.lastName, m.phone, m.email), caller.id);
        }
    }

    // ---------------------------------------------------------------- JSON views

    JsonObject placeJson(Place p) {
        return obj("Id", "" + p.id, "ThirdPartyPlaceId", p.thirdPartyPlaceId, "Name", p.name, "StreetAddress", p.streetAddress, "City", p.city,
            "State", p.state, "Postcode", p.postcode, "Country", p.country, "Lat", p.lat, "Lng", p.lng);
    }

    JsonObject personJson(long id) {
        User u = users.get(id);
        return obj("Id", "" + u.id, "FirstName", nz(u.firstName), "LastName", nz(u.lastName), "ImageRelativeUrl", relUrl(u.pictureId), "ImageUri", absUrl(u.pictureId));
    }

    /** One post as the app's parsers read it; PostStatus is the caller's answer. Detail adds the four user lists. */
    JsonObject postJson(Post p, long caller, boolean detail) {
        User o = users.get(p.ownerId);
        List<Long> going = goingIds(p);
        Post ch = p.channelId == null ? null : posts.get(p.channelId);
        long image = p.pictureId != null ? p.pictureId : o.pictureId;
        Place pl = p.placeId == null ? null : places.get(p.placeId);
        JsonObject j = obj("Id", "" + p.id, "Title", nz(p.title), "Description", nz(p.description), "DescriptionHtml", nz(p.descriptionHtml),
            "StartDateTime", "" + p.start, "EndDateTime", "" + p.end, "HasTime", p.hasTime,
            "JoinedCount", "" + going.size(), "Going", "" + going.size(),
            "OwnerPersonId", "" + o.id, "OwnerFirstName", nz(o.firstName), "OwnerLastName", nz(o.lastName), "OwnerImageRelativeUrl", relUrl(o.pictureId),
            "ImageUri", absUrl(image), "ChannelImageUri", absUrl(ch != null && ch.pictureId != null ? ch.pictureId : image),
            "KeywordIds", p.channelId == null ? "" : "" + p.channelId, "PostType", p.postType, "PostTag", p.sponsored ? 0 : -1,
            "IsSuggested", p.suggested, "FromSuggested", p.fromSuggested, "IsSponsored", p.sponsored, "IsExpired", expired(p),
            "PostStatus", status(p, caller), "Place", pl == null ? null : placeJson(pl));
        if (p.ticketingUrl != null) j.addProperty("TicketingUrl", p.ticketingUrl);
        if (detail) {
            JsonArray g = new JsonArray(), inv = new JsonArray(), no = new JsonArray(), in = new JsonArray();
            going.forEach(id -> g.add(personJson(id)));
            p.checkedIn.forEach(id -> in.add(personJson(id)));
            for (long id : p.invitees) if (!p.rsvps.containsKey(id)) inv.add(personJson(id));
            p.rsvps.forEach((id, st) -> { if (st.equals("NotInterested")) no.add(personJson(id)); });
            j.add("GoingUsers", g); j.add("InvitedUsers", inv); j.add("CheckedInUsers", in); j.add("NotGoingUsers", no);
        }
        return j;
    }

    JsonObject items(List<Post> list, long caller) {
        JsonArray a = new JsonArray();
        for (Post p : list) a.add(postJson(p, caller, false));
        return obj("Items", a);
    }

    List<Post> sorted(Predicate<Post> f, boolean newestFirst) {
        Comparator<Post> c = Comparator.<Post>comparingLong(p -> p.start).thenComparingLong(p -> p.id);
        return posts.values().stream().filter(f).sorted(newestFirst ? c.reversed() : c).collect(Collectors.toList());
    }

    JsonObject groupJson(Group g) {
        JsonArray ms = new JsonArray();
        for (Member m : g.members) {
            JsonObject mj = obj("FullName", (nz(m.firstName) + " " + nz(m.lastName)).trim(), "FirstName", nz(m.firstName), "LastName", nz(m.lastName), "Phone", nz(m.phone));
            if (m.email != null) mj.addProperty("EmailAddress", m.email);
            ms.add(mj);
        }
        return obj("Id", "" + g.id, "OwnerPersonId", "" + g.ownerId, "Name", g.name, "Members", ms);
    }

    JsonObject userDataJson(User u) { return obj("AuthToken", u.authToken, "UserId", "" + u.id); }

    // ---------------------------------------------------------------- HTTP

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    record Res(int status, JsonElement body) { }

    static Res ok(JsonElement data) { return data(200, data); }
    static Res data(int status, JsonElement data) { return new Res(status, obj("Data", data)); }

    final class Req {
        final String method, path;
        final String[] seg;
        final Map<String, String> query;
        final byte[] body;
        final String contentType;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
            query = decodeForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            contentType = nz(ex.getRequestHeaders().getFirst("Content-Type"));
        }

        String q(String k) { return query.get(k); }

        Map<String, String> form() {
            Matcher m = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
            Map<String, String> f = decodeForm(new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
            if (m.find()) {
                Charset cs = Charset.forName(m.group(1).replace("\"", ""));
                f.replaceAll((k, v) -> new String(v.getBytes(StandardCharsets.ISO_8859_1), cs));
            } else { // no charset: HttpClient's default ISO-8859-1, unless the bytes are valid UTF-8
                f.replaceAll((k, v) -> {
                    try { return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(v.getBytes(StandardCharsets.ISO_8859_1))).toString(); }
                    catch (CharacterCodingException e) { return v; }
                });
            }
            return f;
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) { }
            throw new Fail(400, "Body must be a JSON object.");
        }

        /** multipart/form-data parts by name: [bytes]. */
        Map<String, byte[]> multipart() {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !m.find()) throw new Fail(400, "Expected multipart/form-data.");
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, byte[]> parts = new LinkedHashMap<>();
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1));
                if (n.find()) parts.put(n.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
                pos = next;
            }
            return parts;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) if (hay[i + k] != needle[k]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, String> decodeForm(String s, Charset cs) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), cs);
            m.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), cs));
        }
        return m;
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            if (verbose) System.out.println(r.method + " " + ex.getRequestURI());
            if (r.seg.length == 2 && r.seg[0].equals("pictures") && r.method.equals("GET")) {
                Picture p;
                synchronized (this) { p = pictures.get(parseId(r.seg[1].replaceAll("\\..*$", ""))); }
                if (p == null) throw new Fail(404, "No such picture.");
                ex.getResponseHeaders().set("Content-Type", p.contentType);
                ex.sendResponseHeaders(200, p.bytes.length);
                ex.getResponseBody().write(p.bytes);
                return;
            }
            Res res;
            synchronized (this) { res = route(r); }
            send(ex, res.status(), gson.toJson(res.body()));
        } catch (Fail f) {
            send(ex, f.status, gson.toJson(obj("ErrorMessage", f.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"ErrorMessage\":\"Internal error: " + e.getClass().getSimpleName() + "\"}");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", JSON);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        } catch (IOException ignored) { }
    }

    User auth(Req r) {
        String t = r.q("authToken");
        if (!blank(t)) for (User u : users.values()) if (t.equals(u.authToken)) return u;
        throw new Fail(401, "Unknown or missing auth token.");
    }

    User user(String id) {
        User u = users.get(parseId(id));
        if (u == null) throw new Fail(404, "Unknown user " + id);
        return u;
    }

    Post post(String id) {
        Post p = posts.get(parseId(id));
        if (p == null) throw new Fail(404, "Unknown post " + id);
        return p;
    }

    static void own(User caller, User target) { if (caller.id != target.id) throw new Fail(403, "Not allowed for another user."); }

    /** Dispatches on "METHOD path" with numeric path segments replaced by "*". */
    private Res route(Req r) {
        String[] s = r.seg;
        String key = r.method + " " + Arrays.stream(s).map(x -> x.matches("-?\\d+") ? "*" : x).collect(Collectors.joining("/"));
        switch (key) {
            case "POST users/login": return facebookLogin(r);
            case "POST users/Login": return pinLogin(r);
            case "POST users/EmailPassword": return emailPassword(r);
            case "POST users/create": return createUser(r);
            case "GET schools/near": return schools(r);
            case "GET schools/all": return schools(null);
            case "POST users/*/UpdateProfilePicture": return updatePicture(r, user(s[1])); // the app sends no token here
            default: break;
        }
        User caller = auth(r);
        switch (key) {
            case "GET places/near": return placesNear(r);
            case "GET posts/FilteredPlans": return filteredPlans(r, caller);
            case "GET posts/*": return ok(postJson(post(s[1]), caller.id, true));
            case "GET users/*/posts/AllPlans": return allPlans(caller, s[1]);
            case "GET users/*/profile": return profile(caller, user(s[1]));
            case "GET users/*/activities": return activities(user(s[1]));
            case "GET partners/*/promotions": return promotionsCall(r, (int) parseId(s[1]));
            case "POST partners/*/promotionPerson": return promotionPerson(r, caller, (int) parseId(s[1]));
            default: break;
        }
        User u = key.contains(" users/*/") ? user(s[1]) : null;
        if (u != null) own(caller, u); // the remaining calls act for the caller only
        switch (key) {
            case "POST users/*/location": return location(r, u);
            case "POST users/*/notifications/UpdateAndroidRegistrationId": return registration(r, u);
            case "GET users/*/posts/plans": return myPlans(r, u);
            case "POST users/*/posts": return createPost(r, u);
            case "PUT users/*/posts/*": return editPost(r, u, post(s[3]));
            case "DELETE users/*/posts/*": return deletePost(u, post(s[3]));
            case "POST users/*/posts/*/going": rsvp(post(s[3]), u.id, "Interested"); return ok(postJson(post(s[3]), u.id, true));
            case "POST users/*/posts/*/notgoing": rsvp(post(s[3]), u.id, "NotInterested"); return ok(postJson(post(s[3]), u.id, true));
            case "POST users/*/posts/*/share": return share(r, u, post(s[3]));
            case "GET users/*/posts/*/comments": return comments(u, post(s[3]));
            case "POST users/*/posts/*/comments": return addComment(r, u, post(s[3]));
            case "GET users/*/places/recent": return recentPlaces(u);
            case "GET users/*/groups": return listGroups(u);
            case "POST users/*/groups": return createGroup(r, u);
            default: throw new Fail(404, "No such call: " + r.method + " " + r.path);
        }
    }

    // ---------------------------------------------------------------- sign-up and login

    private Res facebookLogin(Req r) {
        String token = r.form().get("accessToken");
        for (User u : users.values()) if (!blank(token) && token.equals(u.facebookToken)) return ok(userDataJson(u));
        throw new Fail(404, "No user for this Facebook token.");
    }

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private Res emailPassword(Req r) {
        String email = nz(r.form().get("emailAddress")).trim();
        if (!email.matches(EMAIL)) throw new Fail(400, "Invalid email address.");
        User u = userByEmail(email);
        if (u == null) throw new Fail(404, "User does not exist for this email address.");
        String pin = String.format("%04d", random.nextInt(10000));
        lastPins.put(email.toLowerCase(Locale.ROOT), pin);
        System.out.println("[stubserver] PIN for " + email + ": " + pin);
        return ok(obj("EmailAddress", u.email));
    }

    private Res pinLogin(Req r) {
        Map<String, String> f = r.form();
        String email = nz(f.get("EmailAddress")).trim(), pin = nz(f.get("Password")).trim();
        String expected = lastPins.get(email.toLowerCase(Locale.ROOT));
        User u = userByEmail(email);
        if (u == null || expected == null || !expected.equals(pin)) throw new Fail(401, "Wrong email address or PIN.");
        if (u.authToken == null) u.authToken = UUID.randomUUID().toString();
        return ok(userDataJson(u));
    }

    /** Multipart: "userToCreate" (UserToCreate JSON + WhiteLabelId) and the "uploaded" JPEG. A placeholder user with the same phone is taken over. */
    private Res createUser(Req r) {
        Map<String, byte[]> parts = r.multipart();
        JsonObject o;
        try { o = JsonParser.parseString(new String(parts.get("userToCreate"), StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (RuntimeException e) { throw new Fail(400, "Missing or bad userToCreate part."); }
        String email = nz(str(o, "UserName")).trim(), phone = str(o, "MobileNumber");
        if (!email.matches(EMAIL)) throw new Fail(400, "Please enter a valid email address.");
        if (blank(str(o, "FirstName")) || blank(str(o, "LastName"))) throw new Fail(400, "Please enter your first and last name.");
        if (userByEmail(email) != null) throw new Fail(409, "An account already exists for " + email + ".");
        User u = null;
        if (!blank(phone)) for (User x : users.values()) if (x.placeholder && phone.replaceAll("\\D", "").equals(nz(x.phone).replaceAll("\\D", ""))) u = x;
        if (u == null) { u = new User(); u.id = ++seq; users.put(u.id, u); }
        School sc = blank(str(o, "UniversityKeywordId")) ? null : schools.get(parseId(str(o, "UniversityKeywordId")));
        u.placeholder = false; u.firstName = str(o, "FirstName").trim(); u.lastName = str(o, "LastName").trim(); u.email = email;
        u.phone = blank(phone) ? u.phone : phone; u.gender = str(o, "Gender"); u.mobileId = str(o, "MobileId");
        u.facebookToken = str(o, "FacebookAccessToken"); u.lat = parseDouble(str(o, "Lat")); u.lng = parseDouble(str(o, "Lng"));
        u.schoolId = sc == null ? null : sc.id; u.city = sc == null ? "" : sc.city; u.state = sc == null ? "" : sc.state;
        byte[] img = parts.get("uploaded");
        u.pictureId = img != null && img.length > 0 ? picture(img, "image/jpeg", "jpg") : defaultPictureId;
        u.authToken = UUID.randomUUID().toString();
        return data(201, userDataJson(u));
    }

    private Res updatePicture(Req r, User u) {
        byte[] img = r.multipart().get("uploaded");
        if (img == null || img.length == 0) throw new Fail(400, "Missing picture part 'uploaded'.");
        u.pictureId = picture(img, "image/jpeg", "jpg");
        return ok(obj("ImageRelativeUrl", relUrl(u.pictureId), "ImageUri", absUrl(u.pictureId)));
    }

    private Res schools(Req r) {
        Double lat = r == null ? null : parseDouble(r.q("lat")), lng = r == null ? null : parseDouble(r.q("lng"));
        Double count = r == null ? null : parseDouble(r.q("count"));
        Comparator<School> c = lat != null && lng != null ? Comparator.comparingDouble(x -> km(lat, lng, x.lat, x.lng)) : Comparator.comparing(x -> x.name);
        JsonArray a = new JsonArray();
        schools.values().stream().sorted(c).limit(count == null ? Long.MAX_VALUE : count.longValue()).forEach(x -> a.add(
            obj("Id", "" + x.id, "Name", x.name, "City", x.city, "State", x.state, "Lat", "" + x.lat, "Lng", "" + x.lng)));
        return ok(a);
    }

    // ---------------------------------------------------------------- users

    private Res profile(User caller, User u) {
        School sc = u.schoolId == null ? null : schools.get(u.schoolId);
        return ok(obj("Id", "" + u.id, "UserName", nz(u.email), "FirstName", nz(u.firstName), "LastName", nz(u.lastName),
            "City", nz(u.city), "State", nz(u.state), "UniversityName", sc == null ? null : sc.name, "PhoneNumber", u.phone,
            "ImageUri", absUrl(u.pictureId), "ImageRelativeUrl", relUrl(u.pictureId),
            "Posts", items(sorted(p -> p.ownerId == u.id && p.postType != CHANNEL, true), caller.id)));
    }

    /** Going: live plans owned or RSVP'd Interested; History: the expired ones; Notifications: stored events plus open promotions. */
    private Res activities(User u) {
        Predicate<Post> mine = p -> p.postType != CHANNEL && (p.ownerId == u.id || "Interested".equals(p.rsvps.get(u.id)));
        JsonArray notes = new JsonArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (n.userId != u.id || !posts.containsKey(n.postId)) continue;
            String img = absUrl(users.get(n.actorId).pictureId);
            // the row's actor strip: everyone who acted on this plan for the user, newest first
            List<String> actors = new ArrayList<>();
            for (int j = i; j >= 0; j--) {
                Notification m = notifications.get(j);
                String url = absUrl(users.get(m.actorId).pictureId);
                if (m.userId == u.id && m.postId == n.postId && !actors.contains(url)) actors.add(url);
            }
            notes.add(activity(0, obj("NotificationId", n.id, "PostId", n.postId, "Title", n.title, "Detail", n.detail, "ImageUrl", img), actors));
        }
        long now = System.currentTimeMillis();
        for (JsonObject pr : promotions) {
            int pid = pr.get("PromotionId").getAsInt();
            if (!active(pr, now) || promotionEntries.stream().anyMatch(e -> e.promotionId == pid && e.personId == u.id)) continue;
            notes.add(activity(2, obj("NotificationId", 900000 + pid, "PromotionId", pid, "Title", str(pr, "Header"), "Detail", str(pr, "Description"),
                "ImageUrl", str(pr, "ImageUri")), List.of(str(pr, "ImageUri"))));
        }
        return ok(obj("Going", activityItems(sorted(p -> mine.test(p) && !expired(p), false), u),
            "Notifications", obj("Items", notes), "History", activityItems(sorted(p -> mine.test(p) && expired(p), true), u)));
    }

    private JsonObject activityItems(List<Post> list, User u) {
        JsonArray a = new JsonArray();
        for (Post p : list) {
            List<String> imgs = goingIds(p).stream().filter(id -> id != u.id).limit(5).map(id -> absUrl(users.get(id).pictureId)).collect(Collectors.toList());
            a.add(activity(p.suggested || p.sponsored || p.fromSuggested ? 1 : 0, postJson(p, u.id, false), imgs));
        }
        return obj("Items", a);
    }

    private static JsonObject activity(int type, JsonObject value, List<String> images) {
        JsonArray imgs = new JsonArray();
        images.forEach(imgs::add);
        return obj("ActivityType", type, "BadgeCount", 0, "ImageUrls", imgs, "Value", value);
    }

    private Res location(Req r, User u) {
        Map<String, String> f = r.form();
        Double lat = parseDouble(f.get("lat")), lng = parseDouble(f.get("lng"));
        if (lat == null || lng == null) throw new Fail(400, "lat and lng are required.");
        u.lat = lat; u.lng = lng;
        return ok(obj("Lat", "" + lat, "Lng", "" + lng));
    }

    private Res registration(Req r, User u) {
        String id = r.q("registrationId");
        if (blank(id)) throw new Fail(400, "registrationId is required.");
        List<String> ids = registrationIds.computeIfAbsent(u.id, k -> new ArrayList<>());
        if (!ids.contains(id)) ids.add(id);
        return ok(obj("UserId", "" + u.id, "RegistrationId", id, "IsGcm", "true".equalsIgnoreCase(r.q("isGcm"))));
    }

    // ---------------------------------------------------------------- plans

    /** Real user: Suggested = suggested plans, Invited = plans they are invited to. User "0": Suggested = the channels. */
    private Res allPlans(User caller, String id) {
        boolean everyone = id.equals("0");
        if (!everyone) own(caller, user(id));
        List<Post> live = sorted(p -> !expired(p), false);
        Predicate<Post> suggested = p -> everyone ? p.postType == CHANNEL : p.postType != CHANNEL && p.suggested;
        return ok(obj("Suggested", items(live.stream().filter(suggested).collect(Collectors.toList()), caller.id),
            "Sponsored", items(live.stream().filter(p -> p.postType != CHANNEL && p.sponsored).collect(Collectors.toList()), caller.id),
            "Invited", items(everyone ? List.of() : live.stream().filter(p -> p.invitees.contains(caller.id)).collect(Collectors.toList()), caller.id)));
    }

    private Res myPlans(Req r, User u) {
        if (!"my".equals(r.q("section"))) throw new Fail(400, "Unknown section " + r.q("section"));
        return ok(items(sorted(p -> p.postType != CHANNEL && !expired(p) && (p.ownerId == u.id || "Interested".equals(p.rsvps.get(u.id))), false), u.id));
    }

    private static final Pattern NET_DATE = Pattern.compile("/Date\\((-?\\d+)([+-])(\\d\\d)(\\d\\d)\\)/");

    /** Live public (suggested/sponsored) or own/invited plans, by day (SingleDay or from that day on), map bounds and channel, paged. */
    private Res filteredPlans(Req r, User caller) {
        JsonObject f;
        try { f = JsonParser.parseString(nz(r.q("filteredPostsRequest"))).getAsJsonObject(); } catch (RuntimeException e) { throw new Fail(400, "filteredPostsRequest must be JSON."); }
        int size = f.has("PageSize") && f.get("PageSize").getAsInt() > 0 ? f.get("PageSize").getAsInt() : 10;
        int page = f.has("PageNumber") ? Math.max(1, f.get("PageNumber").getAsInt()) : 1;
        boolean single = bool(f, "SingleDay", false);
        Long dayStart = null;
        if (str(f, "MinimumDate") != null) {
            Matcher m = NET_DATE.matcher(str(f, "MinimumDate"));
            if (!m.matches()) throw new Fail(400, "MinimumDate must look like /Date(ms+hhmm)/");
            long off = (Long.parseLong(m.group(3)) * 60 + Long.parseLong(m.group(4))) * 60_000L * (m.group(2).equals("-") ? -1 : 1);
            dayStart = Math.floorDiv(Long.parseLong(m.group(1)) + off, DAY) * DAY; // local midnight as wall-clock-in-UTC
        }
        Double north = parseDouble(str(f, "NorthBound")), south = parseDouble(str(f, "SouthBound"));
        Double west = parseDouble(str(f, "WestBound")), east = parseDouble(str(f, "EastBound"));
        String channel = str(f, "ChannelId");
        final Long from = dayStart;
        List<Post> all = sorted(p -> {
            if (p.postType == CHANNEL || expired(p)) return false;
            if (!(p.suggested || p.sponsored || p.ownerId == caller.id || p.invitees.contains(caller.id) || p.rsvps.containsKey(caller.id))) return false;
            if (!blank(channel) && !channel.equals("-1") && !channel.equals(String.valueOf(p.channelId))) return false;
            if (from != null && (p.start <= 0 || Math.max(p.start, p.end) < from || (single && p.start >= from + DAY))) return false;
            if (north != null && south != null && west != null && east != null) {
                Place pl = p.placeId == null ? null : places.get(p.placeId);
                Double lat = pl == null ? null : parseDouble(pl.lat), lng = pl == null ? null : parseDouble(pl.lng);
                if (lat == null || lng == null || lat > north || lat < south) return false;
                if (west <= east ? (lng < west || lng > east) : (lng < west && lng > east)) return false;
            }
            return true;
        }, false);
        int first = Math.min(all.size(), (page - 1) * size);
        JsonObject d = items(all.subList(first, Math.min(all.size(), first + size)), caller.id);
        d.addProperty("CurrentPage", page);
        d.addProperty("HasMore", all.size() > page * size);
        d.addProperty("TotalCount", all.size());
        return ok(d);
    }

    private Res createPost(Req r, User u) {
        JsonObject b = r.json();
        if (blank(str(b, "Title"))) throw new Fail(400, "A plan needs a title.");
        Post p = new Post();
        p.id = ++seq; p.ownerId = u.id; p.created = System.currentTimeMillis();
        posts.put(p.id, p);
        try { applyPostBody(p, b, u); } catch (Fail f) { posts.remove(p.id); throw f; }
        return data(201, postJson(p, u.id, true));
    }

    private Res editPost(Req r, User u, Post p) {
        if (p.ownerId != u.id) throw new Fail(403, "Only the owner can edit this plan.");
        JsonObject b = r.json();
        if (b.has("Title") && blank(str(b, "Title"))) throw new Fail(400, "A plan needs a title.");
        applyPostBody(p, b, u);
        return ok(postJson(p, u.id, true));
    }

    private Res deletePost(User u, Post p) {
        if (p.ownerId != u.id) throw new Fail(403, "Only the owner can delete this plan.");
        posts.remove(p.id);
        return ok(obj("Id", "" + p.id, "Deleted", true));
    }

    private Res share(Req r, User u, Post p) {
        JsonObject b = r.json();
        JsonElement inv = b.has("invitees") ? b.get("invitees") : b.get("Invitees");
        if (inv == null || !inv.isJsonArray()) throw new Fail(400, "invitees must be an array.");
        inviteAll(p, inv.getAsJsonArray(), u.id);
        return data(201, postJson(p, u.id, true));
    }

    private JsonObject commentJson(Comment c) {
        User a = users.get(c.personId);
        return obj("Id", "" + c.id, "PersonId", "" + a.id, "FirstName", nz(a.firstName), "LastName", nz(a.lastName), "CommentText", c.text,
            "CreatedDate", "" + c.created, "ImageRelativeUrl", relUrl(a.pictureId), "ImageUri", absUrl(a.pictureId));
    }

    private Res comments(User u, Post p) {
        JsonArray a = new JsonArray();
        p.comments.forEach(c -> a.add(commentJson(c)));
        return ok(obj("CallingPersonImageRelativeUrl", relUrl(u.pictureId), "Items", a));
    }

    private Res addComment(Req r, User u, Post p) {
        String text = r.form().get("comment");
        if (blank(text)) throw new Fail(400, "comment is required.");
        return ok(commentJson(comment(p, u.id, text, wallNow())));
    }

    // ---------------------------------------------------------------- places and groups

    private Res placesNear(Req r) {
        Double lat = parseDouble(r.q("lat")), lng = parseDouble(r.q("lng"));
        String q = nz(r.q("searchString")).trim().toLowerCase(Locale.ROOT);
        Comparator<Place> c = Comparator.comparingDouble(p -> {
            Double a = parseDouble(p.lat), b = parseDouble(p.lng);
            return lat == null || lng == null ? 0 : a == null || b == null ? Double.MAX_VALUE : km(lat, lng, a, b);
        });
        JsonArray out = new JsonArray();
        places.values().stream().filter(p -> q.isEmpty() || (p.name + " " + p.streetAddress + " " + p.city).toLowerCase(Locale.ROOT).contains(q))
            .sorted(c).limit(25).forEach(p -> out.add(placeJson(p)));
        return ok(out);
    }

    /** Distinct places of the user's own plans, newest plan first. */
    private Res recentPlaces(User u) {
        Set<Long> ids = new LinkedHashSet<>();
        posts.values().stream().filter(p -> p.ownerId == u.id && p.placeId != null)
            .sorted(Comparator.<Post>comparingLong(p -> p.created).thenComparingLong(p -> p.id).reversed()).forEach(p -> ids.add(p.placeId));
        JsonArray out = new JsonArray();
        ids.stream().limit(10).map(places::get).filter(Objects::nonNull).forEach(x -> out.add(placeJson(x)));
        return ok(out);
    }

    private Res createGroup(Req r, User u) {
        JsonObject b = r.json();
        Group g = new Group();
        g.id = ++seq; g.ownerId = u.id; g.name = nz(str(b, "Name"));
        for (JsonElement e : arr(b, "Members")) {
            JsonObject o = e.getAsJsonObject();
            Member mm = new Member();
            mm.firstName = str(o, "FirstName"); mm.lastName = str(o, "LastName"); mm.phone = str(o, "Phone"); mm.email = str(o, "EmailAddress");
            g.members.add(mm);
        }
        groups.put(g.id, g);
        return data(201, groupJson(g));
    }

    private Res listGroups(User u) {
        JsonArray a = new JsonArray();
        groups.values().stream().filter(g -> g.ownerId == u.id).forEach(g -> a.add(groupJson(g)));
        return ok(obj("Items", a));
    }

    // ---------------------------------------------------------------- promotions

    static boolean active(JsonObject pr, long now) { return pr.get("StartDateTime").getAsLong() <= now && now <= pr.get("EndDateTime").getAsLong(); }

    private Res promotionsCall(Req r, int partner) {
        boolean activeOnly = "true".equalsIgnoreCase(r.q("activeOnly"));
        long now = System.currentTimeMillis();
        JsonArray a = new JsonArray();
        for (JsonObject pr : promotions) if (pr.get("PartnerId").getAsInt() == partner && (!activeOnly || active(pr, now))) a.add(pr);
        return ok(a);
    }

    private Res promotionPerson(Req r, User caller, int partner) {
        User person = r.q("personId") == null ? caller : user(r.q("personId"));
        own(caller, person);
        int pid = (int) parseId(r.q("promotionId"));
        if (promotions.stream().noneMatch(x -> x.get("PromotionId").getAsInt() == pid && x.get("PartnerId").getAsInt() == partner))
            throw new Fail(404, "Unknown promotion " + r.q("promotionId"));
        if (promotionEntries.stream().noneMatch(e -> e.promotionId == pid && e.personId == person.id)) {
            PromotionEntry e = new PromotionEntry();
            e.promotionId = pid; e.partnerId = partner; e.personId = person.id; e.time = System.currentTimeMillis();
            promotionEntries.add(e);
        }
        return ok(obj("PromotionId", pid, "PersonId", "" + person.id, "Entries", promotionEntries.stream().filter(e -> e.promotionId == pid).count()));
    }

    // ---------------------------------------------------------------- small helpers

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    static long parseId(String s) {
        try { return Long.parseLong(s == null ? "" : s.trim()); } catch (NumberFormatException e) { throw new Fail(404, "Unknown id " + s); }
    }

    static Double parseDouble(String s) {
        try { return s == null ? null : Double.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Builds a JSON object from key, value pairs (null becomes JSON null). */
    static JsonObject obj(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return j;
    }

    static String nz(String s) { return s == null ? "" : s; }
    static boolean blank(String s) { return s == null || s.isBlank(); }
}
