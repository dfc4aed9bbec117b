/*
 * Stand-in for the app's backend server, which can't be had: a small working replacement with its
 * state in memory. The JDK's HttpServer answers the /component/... HTTP calls, and Java-WebSocket's
 * WebSocketServer runs the "huddle" channel (/websocket/...). The two libraries can't share a port,
 * so HTTP and WebSocket listen on two ports, both on 127.0.0.1 only. E-mail PINs and SMS codes are
 * "sent" by printing them to stdout; pinFor and codeFor hand them to a test.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class BackendServer {

    /** Picpal timings in seconds, handed to the app in huddleconfigresult. */
    private static final int INVITE_PERIOD = 300;
    private static final int UPLOAD_GRACE_PERIOD = 60;
    /**
     * Invitees who have sent no selfie get a huddleReminder this long before the lock: the last
     * minute, when the app's invitation no longer offers Later.
     */
    private static final int REMINDER_PERIOD = 60;
    /** Size of one participant's cell in a composed collage. */
    private static final int CELL_WIDTH = 480;
    private static final int CELL_HEIGHT = 640;
    /** ISO country followed by its dialling code, for /register/countrycodes. */
    private static final String COUNTRIES = "AU61 BR55 CA1 DE49 ES34 FR33 GB44 IN91 IT39 JP81 MX52 NL31 US1";

    private static final class User {
        String id, email = "", mobile = "", name = "", username = "", imageId = "", version = "", gcm = "";
        String pin, access, refresh;
        final Map<String, String> shown = new HashMap<>();
        final List<Object> missed = new ArrayList<>();
    }

    private static final class Picpal {
        String id, type, subject, owner;
        final List<String> invitees = new ArrayList<>();
        final Set<String> joined = new LinkedHashSet<>(), left = new LinkedHashSet<>(), sent = new LinkedHashSet<>();
        /** hidden: deleted from the user's view; told: has had the result or the "missed" entry. */
        final Set<String> hidden = new HashSet<>(), told = new HashSet<>();
        final Map<String, String> sha = new LinkedHashMap<>();
        final Map<String, byte[]> image = new HashMap<>();
        final Map<String, int[]> size = new HashMap<>();
        final Map<String, Map<String, Object>> texts = new LinkedHashMap<>();
        final Map<String, Long> sharers = new LinkedHashMap<>();
        final List<Map<String, Object>> likes = new ArrayList<>(), comments = new ArrayList<>();
        long begin, lock, grace, done, updated;
        byte[] collage;
        int width, height;
        ScheduledFuture<?> timeout;
    }

    /** An HTTP answer that is not JSON: raw Base64 text or an HTML page. */
    private record Reply(String type, String body) {
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int aCode, String aMessage) {
            super(aMessage);
            code = aCode;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** "a b" means a asked b to be friends; both directions make them friends. */
    private final Set<String> asks = new HashSet<>();
    private final Map<String, Picpal> picpals = new LinkedHashMap<>();
    private final List<Map<String, Object>> unshares = new ArrayList<>();
    private final Map<String, String[]> promotions = new LinkedHashMap<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final Map<String, Set<WebSocket>> online = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread lThread = new Thread(r, "backend-timer");
        lThread.setDaemon(true);
        return lThread;
    });
    private HttpServer http;
    private HuddleSocket socket;
    private volatile boolean unreachable;
    private long lastStamp;
    private int userCount;

    public static BackendServer start(int aPort) throws IOException {
        return start(aPort, 0);
    }

    private static BackendServer start(int aHttpPort, int aSocketPort) throws IOException {
        BackendServer lServer = new BackendServer();
        InetAddress lLoopback = InetAddress.getLoopbackAddress();
        lServer.http = HttpServer.create(new InetSocketAddress(lLoopback, aHttpPort), 0);
        lServer.http.createContext("/", lServer::handle);
        lServer.http.start();
        lServer.socket = lServer.new HuddleSocket(new InetSocketAddress(lLoopback, aSocketPort));
        lServer.socket.start();
        try {
            lServer.socket.started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (lServer.socket.failure != null || lServer.socket.started.getCount() > 0) {
            lServer.stop();
            throw new IOException("WebSocket server did not start", lServer.socket.failure);
        }
        return lServer;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return socket.getPort();
    }

    public void stop() {
        http.stop(0);
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer.shutdownNow();
    }

    /** The PIN last "mailed" to this address, or null. */
    public synchronized String pinFor(String aEmail) {
        User lUser = byEmail(aEmail);
        return lUser == null ? null : lUser.pin;
    }

    /** The code last "texted" to this number, or null. */
    public synchronized String codeFor(String aMobile) {
        return smsCodes.get(aMobile);
    }

    /** The push registration id the user's device last uploaded, or null. */
    public synchronized String gcmFor(String aUserId) {
        User lUser = users.get(aUserId);
        return lUser == null ? null : lUser.gcm;
    }

    /** While false, new WebSockets fail at the handshake, as over an unreachable network (for tests). */
    public void setReachable(boolean aReachable) {
        unreachable = !aReachable;
    }

    /** Cuts every open WebSocket without a closing handshake, as a lost network would. */
    public void dropConnections() {
        for (WebSocket lSocket : socket.getConnections()) { lSocket.closeConnection(1006, "Connection lost"); }
    }

    /** Publishes a promotion page (served at /component/promotion/<id>) and tells every user. */
    public synchronized void addPromotion(String aId, String aTitle, String aText) {
        promotions.put(aId, new String[]{aTitle, aText});
        notify(users.keySet(), null, "PROMOTION_CATEGORY", aTitle, stamp(), "promotionid", aId);
    }

    /** Ends a running picpal now, as its timer does when the time is up (for tests). */
    public void finish(String aId) {
        timeUp(aId);
    }

    public static void main(String[] aArgs) throws Exception {
        BackendServer lServer = start(aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 0,
                aArgs.length > 1 ? Integer.parseInt(aArgs[1]) : 0);
        System.out.println("HTTP on 127.0.0.1:" + lServer.httpPort() + ", WebSocket on 127.0.0.1:" + lServer.socketPort());
        System.out.println("-Dpicpal.server=127.0.0.1:" + lServer.httpPort() + " -Dpicpal.socket=127.0.0.1:" + lServer.socketPort());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------- HTTP

    /** Query and form parameters are merged; "//", "?&", "&&" and a trailing "/" are tolerated. */
    private void handle(HttpExchange aExchange) throws IOException {
        int lCode = 200;
        String lType = "application/json; charset=UTF-8";
        String lBody;
        try {
            Map<String, String> lParams = new HashMap<>();
            parseQuery(aExchange.getRequestURI().getRawQuery(), lParams);
            parseQuery(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), lParams);
            String[] lPath = aExchange.getRequestURI().getRawPath().replaceAll("/+", "/").split("/");
            String lKey = (lPath.length > 2 ? lPath[2] : "") + "/" + (lPath.length > 3 ? decode(lPath[3]) : "");
            String lArg = lPath.length > 4 ? decode(lPath[4]) : "";
            Object lResult;
            synchronized (this) {
                lResult = route(aExchange.getRequestMethod(), lKey, lArg, lParams);
            }
            lType = lResult instanceof Reply ? ((Reply) lResult).type() : lType;
            lBody = lResult instanceof Reply ? ((Reply) lResult).body() : Json.write(lResult);
        } catch (Fail e) {
            lCode = e.code;
            lBody = Json.write(obj("error", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            lCode = 500;
            lBody = Json.write(obj("error", String.valueOf(e)));
        }
        byte[] lBytes = lBody.getBytes(StandardCharsets.UTF_8);
        aExchange.getResponseHeaders().set("Content-Type", lType);
        aExchange.getResponseHeaders().set("Cache-Control", "no-store");
        aExchange.sendResponseHeaders(lCode, lBytes.length);
        try (OutputStream lOut = aExchange.getResponseBody()) {
            lOut.write(lBytes);
        }
    }

    private Object route(String aMethod, String aKey, String aArg, Map<String, String> aParams) {
        switch (aKey) {
            case "register/countrycodes": return countryCodes();
            case "register/authenticatebySms": return sendSmsCode(aParams);
            case "register/verifySmsCode": return verifySmsCode(aParams);
            case "register/registerSocial": return registerSocial(aParams);
            case "register/register": return registerMail(aParams);
            case "register/pin": return sendPin(aParams);
            case "register/login": return loginWithPin(aParams);
            default: break;
        }
        User lMe = users.get(tokens.get(aParams.getOrDefault("access_token", "")));
        if (lMe == null) { throw new Fail(401, "Unknown access token"); }
        boolean lGet = aMethod.equals("GET");
        switch (aKey) {
            case "profile/setImage": return setImage(aParams);
            case "profile/setData": return setData(lMe, aParams);
            case "profile/setUsername": return setUsername(lMe, aParams);
            case "profile/getImage": return getImage(aParams);
            case "profile/search": return search(lMe, aParams);
            case "profile/deleteaccount": return deleteAccount(lMe);
            case "social/friends": return result(userList(lMe, users.values(), s -> !s.equals("none")));
            case "contacts/verifySocialContacts": return verifySocialContacts(lMe, aParams);
            case "contacts/letFriendsKnow": return letFriendsKnow(lMe, aParams);
            case "contacts/verifyContacts": return verifyContacts(lMe, aParams);
            case "contacts/verifyInternalContacts": return internalContacts(lMe, aParams);
            case "contacts/suggestion": return lGet ? suggestions(lMe, aParams) : suggestionsShown(lMe, aParams);
            case "social/addFriend": return addFriend(lMe, aParams);
            case "social/deleteFriend": return deleteFriend(lMe, aParams);
            case "social/share": return lGet ? wall(lMe, aParams) : share(lMe, aParams);
            case "social/unshare": return unshare(lMe, aParams);
            case "social/sharedMedia": return sharedMedia(lMe, aParams);
            case "social/like": return lGet ? events(lMe, aParams, "likes") : like(lMe, aParams);
            case "social/comment": return lGet ? events(lMe, aParams, "comments") : comment(lMe, aParams);
            case "social/uncomment": return uncomment(lMe, aParams);
            case "social/missingNotifications": return missedNotifications(lMe);
            case "huddle/data": return picpalData(lMe, aArg);
            case "huddle/delete": return deletePicpal(lMe, aArg);
            case "huddle/preview": return previews(lMe, aArg, aParams);
            case "huddle/image": return collageBase64(lMe, aArg);
            case "promotion/available": return obj("available", !promotions.isEmpty());
            case "promotion/list": return promotionList(aParams);
            case "feedback/": return feedbackPage(lMe, aMethod, aParams);
            default:
                if (aKey.startsWith("promotion/") && promotions.containsKey(aKey.substring(10))) {
                    String[] lPromotion = promotions.get(aKey.substring(10));
                    return page(lPromotion[0], "<p>" + escape(lPromotion[1]) + "</p>");
                }
                throw new Fail(404, "No such call");
        }
    }

    // ------------------------------------------------------------------------- registration

    private Object countryCodes() {
        List<Object> lCountries = new ArrayList<>();
        for (String lEntry : COUNTRIES.split(" ")) {
            lCountries.add(obj("country", new Locale("", lEntry.substring(0, 2)).getDisplayCountry(Locale.ENGLISH),
                    "code", "+" + lEntry.substring(2)));
        }
        return lCountries;
    }

    /** The app reads the last five characters of the text message as the code. */
    private Object sendSmsCode(Map<String, String> aParams) {
        String lMobile = need(aParams, "mobile");
        smsCodes.put(lMobile, digits(5));
        System.out.println("SMS to " + lMobile + ": Your picpal code is " + smsCodes.get(lMobile));
        return result(obj("mobile", lMobile));
    }

    private Object verifySmsCode(Map<String, String> aParams) {
        String lMobile = need(aParams, "mobile");
        if (!need(aParams, "sms_code").equals(smsCodes.get(lMobile))) { throw new Fail(403, "Wrong code"); }
        smsCodes.remove(lMobile);
        User lUser = users.containsKey(lMobile) ? users.get(lMobile) : newUser(lMobile);
        lUser.mobile = lMobile;
        return signIn(lUser);
    }

    /** Facebook sign-in: the Facebook id becomes the user id. */
    private Object registerSocial(Map<String, String> aParams) {
        String lId = need(aParams, "user_id");
        User lUser = users.containsKey(lId) ? users.get(lId) : newUser(lId);
        lUser.name = aParams.getOrDefault("display_name", "").isEmpty() ? lUser.name : aParams.get("display_name");
        String lUsername = aParams.getOrDefault("username", "");
        if (lUser.username.isEmpty() && !lUsername.isEmpty() && byUsername(lUsername) == null) {
            lUser.username = lUsername;
        }
        return signIn(lUser);
    }

    private Object registerMail(Map<String, String> aParams) {
        String lEmail = need(aParams, "email").trim();
        String lName = need(aParams, "display_name");
        if (byEmail(lEmail) != null) { throw new Fail(501, "E-mail already registered"); }
        User lUser = newUser("m" + (1000 + userCount));
        lUser.email = lEmail;
        lUser.name = lName;
        return signIn(lUser);
    }

    private Object sendPin(Map<String, String> aParams) {
        User lUser = byEmail(need(aParams, "email"));
        if (lUser == null) { throw new Fail(500, "E-mail not registered"); }
        lUser.pin = digits(4);
        System.out.println("Mail to " + lUser.email + ": Your picpal PIN is " + lUser.pin);
        return result(obj("iUserId", lUser.id));
    }

    private Object loginWithPin(Map<String, String> aParams) {
        User lUser = users.get(need(aParams, "user_id"));
        if (lUser == null || lUser.pin == null || !lUser.pin.equals(need(aParams, "pin"))) {
            throw new Fail(403, "Wrong PIN");
        }
        lUser.pin = null;
        return signIn(lUser, "iDisplayName", lUser.name, "iProfileImageID", lUser.imageId);
    }

    private User newUser(String aId) {
        User lUser = new User();
        lUser.id = aId;
        users.put(aId, lUser);
        userCount++;
        return lUser;
    }

    /** New tokens (hex, so they survive the app's unencoded query strings), answered with the user's ids. */
    private Object signIn(User aUser, Object... aExtra) {
        tokens.remove(aUser.access);
        aUser.access = hex(16);
        aUser.refresh = hex(16);
        tokens.put(aUser.access, aUser.id);
        Map<String, Object> lAnswer = obj("iAccessToken", aUser.access, "iRefreshToken", aUser.refresh,
                "iUserId", aUser.id, "iUsername", aUser.username);
        lAnswer.putAll(obj(aExtra));
        return result(lAnswer);
    }

    // ------------------------------------------------------------------------------ profile

    private Object setImage(Map<String, String> aParams) {
        Map<String, Object> lQuery = map(parseJson(need(aParams, "query")));
        String lImageId = hex(12);
        images.put(lImageId, Base64.getMimeDecoder().decode(str(lQuery.get("iData"))));
        return result(obj("iImageID", lImageId));
    }

    private Object setData(User aMe, Map<String, String> aParams) {
        Map<String, Object> lQuery = map(parseJson(need(aParams, "query")));
        aMe.imageId = lQuery.containsKey("iProfileImageID") ? str(lQuery.get("iProfileImageID")) : aMe.imageId;
        aMe.name = lQuery.containsKey("iDisplayName") ? str(lQuery.get("iDisplayName")) : aMe.name;
        aMe.gcm = lQuery.containsKey("iGCMRegistrationID") ? str(lQuery.get("iGCMRegistrationID")) : aMe.gcm;
        return result(userObject(aMe, aMe.id));
    }

    private Object setUsername(User aMe, Map<String, String> aParams) {
        String lUsername = need(aParams, "username");
        User lOwner = byUsername(lUsername);
        if (lOwner != null && lOwner != aMe) { throw new Fail(403, "Username already taken"); }
        aMe.username = lUsername;
        return result(obj("iUsername", lUsername));
    }

    private Object getImage(Map<String, String> aParams) {
        byte[] lImage = images.get(need(aParams, "image_id"));
        if (lImage == null) { throw new Fail(404, "No such image"); }
        return result(obj("image", Base64.getEncoder().encodeToString(lImage)));
    }

    private Object search(User aMe, Map<String, String> aParams) {
        String lFilter = aParams.getOrDefault("filter", "").trim().toLowerCase(Locale.ROOT);
        List<User> lFound = new ArrayList<>();
        for (User lUser : users.values()) {
            String lNames = lUser.username.toLowerCase(Locale.ROOT) + "\n" + lUser.name.toLowerCase(Locale.ROOT);
            if (!lFilter.isEmpty() && lNames.contains(lFilter)) { lFound.add(lUser); }
        }
        return result(userList(aMe, lFound, s -> true));
    }

    private Object deleteAccount(User aMe) {
        for (User lOther : users.values()) {
            if (asks.remove(aMe.id + " " + lOther.id) | asks.remove(lOther.id + " " + aMe.id)) {
                notify(List.of(lOther.id), null, "DELETE_FRIEND_CATEGORY", name(aMe.id) + " left picpal", stamp(),
                        "friend_id", aMe.id);
            }
        }
        tokens.remove(aMe.access);
        users.remove(aMe.id);
        for (WebSocket lSocket : online.getOrDefault(aMe.id, Set.of())) { lSocket.close(1008, "403 Account deleted"); }
        return result(true);
    }

    // ------------------------------------------------------------------------------ friends

    /** The relation as aViewer sees it: both, invited (aViewer asked), pending (was asked) or none. */
    private String status(String aViewer, String aOther) {
        boolean lAsked = asks.contains(aViewer + " " + aOther), lAskedBy = asks.contains(aOther + " " + aViewer);
        return lAsked && lAskedBy ? "both" : lAsked ? "invited" : lAskedBy ? "pending" : "none";
    }

    private List<Object> userList(User aViewer, Collection<User> aUsers, Predicate<String> aStatus) {
        List<Object> lList = new ArrayList<>();
        for (User lUser : aUsers) {
            if (lUser != aViewer && aStatus.test(status(aViewer.id, lUser.id))) { lList.add(userObject(lUser, aViewer.id)); }
        }
        return lList;
    }

    private Map<String, Object> userObject(User aUser, String aViewer) {
        return obj("iUserID", aUser.id, "iUsername", aUser.username, "iProfileImageID", aUser.imageId,
                "iDisplayName", aUser.name, "version", aUser.version, "connectionStatus", status(aViewer, aUser.id));
    }

    /** Facebook friends that are registered: ids as strings, or {"userId": id, "source": ...}. */
    private Object verifySocialContacts(User aMe, Map<String, String> aParams) {
        List<User> lFound = new ArrayList<>();
        for (Object lItem : list(parseJson(need(aParams, "query")))) {
            User lUser = users.get(lItem instanceof Map ? str(((Map<?, ?>) lItem).get("userId")) : str(lItem));
            if (lUser != null) { lFound.add(lUser); }
        }
        return result(userList(aMe, lFound, s -> true));
    }

    /** The query is ArrayList.toString() of Facebook ids: "[111, 222]". */
    private Object letFriendsKnow(User aMe, Map<String, String> aParams) {
        List<String> lFriends = new ArrayList<>(Arrays.asList(need(aParams, "query").replaceAll("[\\[\\]\" ]", "").split(",")));
        notify(lFriends, aMe.id, "NEW_USER_CATEGORY", name(aMe.id) + " joined picpal", stamp(),
                "newuserid", aMe.id, "newusername", name(aMe.id));
        return result(true);
    }

    /** Phone-book check: the query holds upper-case SHA-1 hashes of phone numbers. */
    private Object verifyContacts(User aMe, Map<String, String> aParams) {
        Set<Object> lHashes = new HashSet<>(list(parseJson(need(aParams, "query"))));
        List<Object> lFound = new ArrayList<>();
        for (User lUser : users.values()) {
            String lHash = sha1(lUser.mobile);
            if (lUser != aMe && !lUser.mobile.isEmpty() && lHashes.contains(lHash)) {
                lFound.add(obj("iUserIDHash", lHash, "iProfileImageID", lUser.imageId, "iDisplayName", lUser.name));
            }
        }
        return result(lFound);
    }

    /** The user's friends among the service's own built-in ("fun & team") accounts; this replacement has none. */
    private Object internalContacts(User aMe, Map<String, String> aParams) {
        return result(new ArrayList<>());
    }

    /** Unconnected users, those with the most friends in common first; "never" hides one. */
    private Object suggestions(User aMe, Map<String, String> aParams) {
        int lSize = Math.max(1, (int) number(aParams.get("page_size"), 4)), lPage = Math.max(1, (int) number(aParams.get("page_number"), 1));
        Map<User, Integer> lMutual = new LinkedHashMap<>();
        for (User lUser : users.values()) {
            if (lUser != aMe && status(aMe.id, lUser.id).equals("none") && !"never".equals(aMe.shown.get(lUser.id))) {
                int lCount = 0;
                for (User lFriend : users.values()) {
                    lCount += status(aMe.id, lFriend.id).equals("both") && status(lFriend.id, lUser.id).equals("both") ? 1 : 0;
                }
                lMutual.put(lUser, lCount);
            }
        }
        List<User> lCandidates = new ArrayList<>(lMutual.keySet());
        lCandidates.sort((a, b) -> lMutual.get(b) - lMutual.get(a));
        List<Object> lResult = new ArrayList<>();
        for (User lUser : lCandidates.subList(Math.min(lCandidates.size(), (lPage - 1) * lSize), Math.min(lCandidates.size(), lPage * lSize))) {
            Map<String, Object> lObject = userObject(lUser, aMe.id);
            lObject.put("connectionStatus", "suggested");
            lResult.add(lObject);
        }
        return result(lResult);
    }

    private Object suggestionsShown(User aMe, Map<String, String> aParams) {
        map(parseJson(need(aParams, "query"))).forEach((k, v) -> aMe.shown.put(k, str(v)));
        return result(true);
    }

    /** By friend_id or friend_name; mode=auto (deep link) makes both friends at once. */
    private Object addFriend(User aMe, Map<String, String> aParams) {
        String lName = aParams.getOrDefault("friend_name", "");
        User lOther = lName.isEmpty() ? users.get(aParams.getOrDefault("friend_id", "")) : byUsername(lName);
        if (lOther == null || lOther == aMe) { throw new Fail(404, "No such user"); }
        String lBefore = status(aMe.id, lOther.id);
        asks.add(aMe.id + " " + lOther.id);
        if ("auto".equals(aParams.get("mode"))) { asks.add(lOther.id + " " + aMe.id); }
        boolean lFriends = status(aMe.id, lOther.id).equals("both");
        if (!status(aMe.id, lOther.id).equals(lBefore)) {
            notify(List.of(lOther.id), null, lFriends ? "INVITE_ACCEPT_CATEGORY" : "INVITE_CATEGORY",
                    name(aMe.id) + (lFriends ? " is now your friend" : " wants to be your friend"), stamp(),
                    "newuserid", aMe.id, "newusername", name(aMe.id));
        }
        return result(userObject(lOther, aMe.id));
    }

    /** Unfriend, cancel a request or decline one. */
    private Object deleteFriend(User aMe, Map<String, String> aParams) {
        String lOther = need(aParams, "friend_id");
        if (asks.remove(aMe.id + " " + lOther) | asks.remove(lOther + " " + aMe.id)) {
            notify(List.of(lOther), null, "DELETE_FRIEND_CATEGORY", name(aMe.id) + " removed you as a friend", stamp(),
                    "friend_id", aMe.id);
        }
        return result(true);
    }

    // --------------------------------------------------------------------------------- wall

    /** A finished picpal shows on the wall of its members and of the sharers' friends. */
    private boolean onWall(Picpal aPicpal, String aUser) {
        if (aPicpal.done == 0 || aPicpal.hidden.contains(aUser) || aPicpal.left.contains(aUser)) { return false; }
        boolean lShown = aPicpal.joined.contains(aUser);
        for (String lSharer : aPicpal.sharers.keySet()) {
            lShown |= lSharer.equals(aUser) || status(aUser, lSharer).equals("both");
        }
        return lShown;
    }

    private Picpal wallPicpal(User aMe, String aId) {
        Picpal lPicpal = picpals.get(aId);
        if (lPicpal == null || !onWall(lPicpal, aMe.id)) { throw new Fail(404, "No such picpal on this wall"); }
        return lPicpal;
    }

    /** Members still in the picpal and everyone who shared it; with a sharer, also the sharer's friends. */
    private Set<String> concerned(Picpal aPicpal, User aSharer) {
        Set<String> lUsers = new LinkedHashSet<>(active(aPicpal, true));
        lUsers.addAll(aPicpal.sharers.keySet());
        for (User lUser : aSharer == null ? List.<User>of() : users.values()) {
            if (status(aSharer.id, lUser.id).equals("both")) { lUsers.add(lUser.id); }
        }
        return lUsers;
    }

    /** W1: what changed since last_sync; this list also syncs the picpals the user is in. */
    private Object wall(User aMe, Map<String, String> aParams) {
        long lSince = number(aParams.get("last_sync"), 0);
        List<Object> lShares = new ArrayList<>(), lUnshares = new ArrayList<>();
        for (Picpal lPicpal : picpals.values()) {
            if (lPicpal.updated >= lSince && onWall(lPicpal, aMe.id)) { lShares.add(shareObject(lPicpal, aMe.id)); }
        }
        for (Map<String, Object> lUnshare : unshares) {
            if ((Long) lUnshare.get("timestamp") >= lSince) { lUnshares.add(lUnshare); }
        }
        return result(obj("currentTimestamp", now(), "shares", lShares, "unshares", lUnshares));
    }

    private Map<String, Object> shareObject(Picpal aPicpal, String aViewer) {
        List<Object> lSharers = new ArrayList<>();
        String lLastSharer = aPicpal.owner;
        for (String lSharer : aPicpal.sharers.keySet()) {
            lSharers.add(person(lSharer, null));
            lLastSharer = lSharer;
        }
        int lSelfLikes = 0, lSelfComments = 0;
        for (Map<String, Object> lLike : aPicpal.likes) { lSelfLikes += aViewer.equals(lLike.get("user")) ? 1 : 0; }
        for (Map<String, Object> lComment : aPicpal.comments) {
            lSelfComments += aViewer.equals(lComment.get("user")) ? 1 : 0;
        }
        Map<String, Object> lShare = state(aPicpal, null, null);
        lShare.putAll(obj("share_id", aPicpal.id, "share_type", "image", "user_id", lLastSharer,
                "timestamp", aPicpal.updated, "beginEpoch", aPicpal.begin, "orderBy", aPicpal.updated,
                "users", members(aPicpal.joined), "texts", new ArrayList<>(aPicpal.texts.values()), "sharers", lSharers,
                "likerCount", aPicpal.likes.size(), "likes", people(aPicpal.likes),
                "commentCount", aPicpal.comments.size(), "comments", people(aPicpal.comments),
                "selfDidLike", lSelfLikes > 0, "selfDidComment", lSelfComments, "width", aPicpal.width,
                "height", aPicpal.height, "inProgress", aPicpal.done == 0, "hash", ""));
        return lShare;
    }

    /** A user as the wall lists them, plus the timestamp (and text) of their like or comment. */
    private Map<String, Object> person(String aId, Map<String, Object> aEvent) {
        User lUser = users.get(aId);
        Map<String, Object> lPerson = obj("iUserID", aId, "iUsername", lUser == null ? "" : lUser.username,
                "iProfileImageID", lUser == null ? "" : lUser.imageId, "iDisplayName", name(aId));
        if (aEvent != null) {
            lPerson.put("timestamp", aEvent.get("timestamp"));
            if (aEvent.containsKey("comment")) { lPerson.put("comment", aEvent.get("comment")); }
        }
        return lPerson;
    }

    private List<Object> people(List<Map<String, Object>> aEvents) {
        List<Object> lPeople = new ArrayList<>();
        for (Map<String, Object> lEvent : aEvents) { lPeople.add(person(str(lEvent.get("user")), lEvent)); }
        return lPeople;
    }

    private Object share(User aMe, Map<String, String> aParams) {
        Picpal lPicpal = wallPicpal(aMe, need(aParams, "share_id"));
        if (lPicpal.width == 0) {
            lPicpal.width = (int) number(aParams.get("width"), 0);
            lPicpal.height = (int) number(aParams.get("height"), 0);
        }
        long lStamp = stamp();
        lPicpal.sharers.put(aMe.id, lStamp);
        lPicpal.updated = lStamp;
        notify(concerned(lPicpal, aMe), aMe.id, "SHARE_CATEGORY", name(aMe.id) + " shared a picpal", lStamp,
                "shareid", lPicpal.id);
        List<Object> lNames = new ArrayList<>();
        for (String lMember : lPicpal.joined) { lNames.add(obj("username", name(lMember))); }
        return result(obj("timestamp", lStamp, "share_id", lPicpal.id, "user_id", aMe.id, "share_type", "image",
                "width", lPicpal.width, "height", lPicpal.height, "users", Json.write(lNames), "subject", lPicpal.subject));
    }

    private Object unshare(User aMe, Map<String, String> aParams) {
        Picpal lPicpal = picpals.get(need(aParams, "share_id"));
        if (lPicpal == null || lPicpal.sharers.remove(aMe.id) == null) { throw new Fail(404, "Not shared by this user"); }
        lPicpal.updated = stamp();
        unshares.add(obj("share_id", lPicpal.id, "user_id", aMe.id, "timestamp", lPicpal.updated));
        notify(concerned(lPicpal, aMe), aMe.id, "UNSHARE_CATEGORY", name(aMe.id) + " unshared a picpal", lPicpal.updated,
                "shareid", lPicpal.id, "share_id", lPicpal.id, "user_id", aMe.id);
        return result(true);
    }

    private Object sharedMedia(User aMe, Map<String, String> aParams) {
        return result(obj("media", Base64.getEncoder().encodeToString(collage(aMe, need(aParams, "share_id")))));
    }

    /** GET like / comment: the likers or the comments of a picpal. */
    private Object events(User aMe, Map<String, String> aParams, String aKind) {
        Picpal lPicpal = wallPicpal(aMe, need(aParams, "share_id"));
        return result(obj(aKind, people(aKind.equals("likes") ? lPicpal.likes : lPicpal.comments)));
    }

    /** like=1 answers its counts inside iResult; like=0 answers them beside "iResult": true. */
    private Object like(User aMe, Map<String, String> aParams) {
        Picpal lPicpal = wallPicpal(aMe, need(aParams, "share_id"));
        Map<String, Object> lMine = null;
        for (Map<String, Object> lLike : lPicpal.likes) { lMine = aMe.id.equals(lLike.get("user")) ? lLike : lMine; }
        boolean lLike = !"0".equals(aParams.get("like"));
        if (lLike == (lMine == null)) {
            lPicpal.updated = stamp();
            if (lLike) {
                lMine = obj("user", aMe.id, "timestamp", lPicpal.updated);
                lPicpal.likes.add(lMine);
            } else {
                lPicpal.likes.remove(lMine);
            }
            notify(concerned(lPicpal, null), aMe.id, lLike ? "LIKE_CATEGORY" : "UNLIKE_CATEGORY",
                    name(aMe.id) + (lLike ? " liked" : " unliked") + " a picpal", lPicpal.updated, "shareid", lPicpal.id);
        }
        Map<String, Object> lCounts = obj("likeCount", lPicpal.likes.size(), "commentCount", lPicpal.comments.size());
        Map<String, Object> lAnswer = result(lLike ? obj("timestamp", lMine.get("timestamp")) : true);
        (lLike ? map(lAnswer.get("iResult")) : lAnswer).putAll(lCounts);
        return lAnswer;
    }

    private Object comment(User aMe, Map<String, String> aParams) {
        Picpal lPicpal = wallPicpal(aMe, need(aParams, "share_id"));
        String lText = need(aParams, "comment");
        lPicpal.updated = stamp();
        lPicpal.comments.add(obj("user", aMe.id, "timestamp", lPicpal.updated, "comment", lText));
        notify(concerned(lPicpal, null), aMe.id, "COMMENT_CATEGORY", name(aMe.id) + ": " + lText, lPicpal.updated,
                "shareid", lPicpal.id, "userid", aMe.id, "username", aMe.username.isEmpty() ? name(aMe.id) : aMe.username,
                "comment", lText);
        return result(obj("timestamp", lPicpal.updated, "likeCount", lPicpal.likes.size(),
                "commentCount", lPicpal.comments.size()));
    }

    /** A comment is known by its picpal, its writer and its timestamp. */
    private Object uncomment(User aMe, Map<String, String> aParams) {
        Picpal lPicpal = wallPicpal(aMe, need(aParams, "share_id"));
        long lTimestamp = number(need(aParams, "timestamp"), -1);
        if (!lPicpal.comments.removeIf(c -> aMe.id.equals(c.get("user")) && (Long) c.get("timestamp") == lTimestamp)) {
            throw new Fail(404, "No such comment");
        }
        lPicpal.updated = stamp();
        notify(concerned(lPicpal, null), aMe.id, "UNCOMMENT_CATEGORY", name(aMe.id) + " removed a comment",
                lPicpal.updated, "shareid", lPicpal.id);
        return result(obj("likeCount", lPicpal.likes.size(), "commentCount", lPicpal.comments.size()));
    }

    private Object missedNotifications(User aMe) {
        List<Object> lMissed = new ArrayList<>(aMe.missed);
        aMe.missed.clear();
        return result(lMissed);
    }

    // ----------------------------------------------------------------------- picpal (HTTP)

    private Picpal memberOrWall(User aMe, String aId) {
        Picpal lPicpal = picpals.get(aId);
        if (lPicpal == null || !(everyone(lPicpal).contains(aMe.id) || onWall(lPicpal, aMe.id))) {
            throw new Fail(404, "No such picpal");
        }
        return lPicpal;
    }

    private byte[] collage(User aMe, String aId) {
        Picpal lPicpal = memberOrWall(aMe, aId);
        if (lPicpal.collage == null) { throw new Fail(404, "No picture yet"); }
        return lPicpal.collage;
    }

    /** H1: the only answer wrapped in "iResponse" rather than "iResult". */
    private Object picpalData(User aMe, String aId) {
        Picpal lPicpal = memberOrWall(aMe, aId);
        Map<String, Object> lState = state(lPicpal, null, null);
        lState.putAll(obj("membersFrozen", lPicpal.done != 0 || now() >= lPicpal.lock, "inProgress", lPicpal.done == 0,
                "orderBy", lPicpal.updated));
        return obj("iResponse", lState);
    }

    private Object deletePicpal(User aMe, String aId) {
        Picpal lPicpal = picpals.get(aId);
        boolean lDeleted = lPicpal != null && (everyone(lPicpal).contains(aMe.id) || onWall(lPicpal, aMe.id));
        if (lDeleted) { lPicpal.hidden.add(aMe.id); }
        return result(lDeleted);
    }

    /** H3: a bare array of the asked participants' images, with their captions as JSON text. */
    private Object previews(User aMe, String aId, Map<String, String> aParams) {
        Picpal lPicpal = memberOrWall(aMe, aId);
        List<Object> lPreviews = new ArrayList<>();
        for (Object lUser : list(parseJson(need(aParams, "query")))) {
            String lId = str(lUser);
            if (lPicpal.image.containsKey(lId)) {
                int[] lSize = lPicpal.size.get(lId);
                lPreviews.add(obj("huddle_id", lPicpal.id, "user_id", lId, "hash", lPicpal.sha.get(lId),
                        "image", Base64.getEncoder().encodeToString(lPicpal.image.get(lId)),
                        "position", obj("x", 0, "y", 0, "w", lSize[0], "h", lSize[1]), "text", Json.write(lPicpal.texts.get(lId))));
            }
        }
        return lPreviews;
    }

    /** H4: the whole body is the Base64 collage. */
    private Object collageBase64(User aMe, String aId) {
        return new Reply("text/plain; charset=UTF-8", Base64.getEncoder().encodeToString(collage(aMe, aId)));
    }

    // -------------------------------------------------------------------------------- pages

    private Object promotionList(Map<String, String> aParams) {
        StringBuilder lItems = new StringBuilder();
        for (Map.Entry<String, String[]> lEntry : promotions.entrySet()) {
            lItems.append("<li><a href=\"/component/promotion/").append(escape(lEntry.getKey())).append("?")
                    .append(escape(authQuery(aParams))).append("\">").append(escape(lEntry.getValue()[0])).append("</a></li>");
        }
        return page("Promotions", lItems.length() == 0 ? "<p>No promotions right now.</p>" : "<ul>" + lItems + "</ul>");
    }

    /** The app only opens this page; its form posts back here. */
    private Object feedbackPage(User aMe, String aMethod, Map<String, String> aParams) {
        if (aMethod.equals("POST") && !aParams.getOrDefault("feedback", "").isBlank()) {
            feedback.add(new String[]{aMe.id, aParams.get("feedback")});
            System.out.println("Feedback from " + aMe.id + ": " + aParams.get("feedback"));
            return page("Feedback", "<p>Thank you for your feedback.</p>");
        }
        return page("Feedback", "<form method=\"post\" action=\"/component/feedback/?" + escape(authQuery(aParams))
                + "\"><textarea name=\"feedback\" rows=\"6\" cols=\"30\"></textarea><br>"
                + "<input type=\"submit\" value=\"Send\"></form>");
    }

    private static String authQuery(Map<String, String> aParams) {
        return "user_id=" + aParams.getOrDefault("user_id", "") + "&access_token=" + aParams.getOrDefault("access_token", "")
                + "&refresh_token=" + aParams.getOrDefault("refresh_token", "");
    }

    private static Reply page(String aTitle, String aBody) {
        return new Reply("text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + escape(aTitle) + "</title></head><body><h1>" + escape(aTitle) + "</h1>" + aBody + "</body></html>");
    }

    private static String escape(String aText) {
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------------------- WebSocket

    /** The huddle channel; every event is handed to the synchronized methods below. */
    private final class HuddleSocket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        HuddleSocket(InetSocketAddress aAddress) {
            super(aAddress);
            setReuseAddr(true);
            setDaemon(true);
            setConnectionLostTimeout(60);
        }

        @Override public void onStart() { started.countDown(); }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket aSocket, Draft aDraft,
                ClientHandshake aRequest) throws InvalidDataException {
            if (unreachable) { throw new InvalidDataException(CloseFrame.ABNORMAL_CLOSE, "Network unreachable"); }
            return super.onWebsocketHandshakeReceivedAsServer(aSocket, aDraft, aRequest);
        }
        @Override public void onOpen(WebSocket aSocket, ClientHandshake aShake) { opened(aSocket, aShake.getResourceDescriptor()); }
        @Override public void onClose(WebSocket aSocket, int aCode, String aReason, boolean aRemote) { closed(aSocket); }
        @Override public void onMessage(WebSocket aSocket, String aMessage) { command(aSocket, aMessage); }

        @Override
        public void onMessage(WebSocket aSocket, ByteBuffer aMessage) {
            byte[] lBytes = new byte[aMessage.remaining()];
            aMessage.get(lBytes);
            upload(aSocket, lBytes);
        }

        @Override
        public void onError(WebSocket aSocket, Exception aError) {
            if (aSocket != null) {
                aError.printStackTrace();
                return;
            }
            failure = aError;
            started.countDown();
        }
    }

    /**
     * The app percent-encodes everything after /websocket/, so the target is decoded before its
     * query is read. A bad token closes the socket with a reason holding "403", which stops the app.
     */
    private synchronized void opened(WebSocket aSocket, String aResource) {
        String lTarget = decode(aResource);
        Map<String, String> lParams = new HashMap<>();
        parseQuery(lTarget.contains("?") ? lTarget.substring(lTarget.indexOf('?') + 1) : "", lParams);
        User lUser = users.get(tokens.get(lParams.getOrDefault("accessToken", "")));
        if (lUser == null) {
            aSocket.close(1008, "403 Forbidden");
            return;
        }
        lUser.version = lParams.getOrDefault("version", lUser.version);
        aSocket.setAttachment(lUser.id);
        online.computeIfAbsent(lUser.id, k -> new LinkedHashSet<>()).add(aSocket);
    }

    private synchronized void closed(WebSocket aSocket) {
        online.getOrDefault(aSocket.<String>getAttachment(), new HashSet<>()).remove(aSocket);
    }

    private static void send(WebSocket aSocket, Map<String, Object> aMessage) {
        aSocket.send(Json.write(aMessage));
    }

    /** Sends to every open socket of the user; false when the user has none. */
    private boolean push(String aUser, Object aMessage) {
        boolean lSent = false;
        for (WebSocket lSocket : online.getOrDefault(aUser, Set.of())) {
            if (lSocket.isOpen()) {
                if (aMessage instanceof byte[]) {
                    lSocket.send((byte[]) aMessage);
                } else {
                    lSocket.send(Json.write(aMessage));
                }
                lSent = true;
            }
        }
        return lSent;
    }

    /** Sends a socialnotification to each user but aExcept, keeping it for W13 when they are offline. */
    private void notify(Collection<String> aUsers, String aExcept, String aCategory, String aMessage, long aStamp,
                        Object... aExtra) {
        Map<String, Object> lPayload = obj("command", "socialnotification", "category", aCategory, "message", aMessage,
                "timestamp", aStamp);
        lPayload.putAll(obj(aExtra));
        for (String lUser : new ArrayList<>(aUsers)) {
            if (!lUser.equals(aExcept) && users.containsKey(lUser) && !push(lUser, lPayload)) {
                users.get(lUser).missed.add(lPayload);
            }
        }
    }

    private synchronized void command(WebSocket aSocket, String aText) {
        String lUser = aSocket.getAttachment();
        if (lUser == null || !users.containsKey(lUser)) {
            aSocket.close(1008, "403 Forbidden");
            return;
        }
        Map<String, Object> lMessage;
        try {
            lMessage = map(Json.parse(aText));
        } catch (IllegalArgumentException e) {
            return;
        }
        String lId = str(lMessage.get("huddleId"));
        switch (str(lMessage.get("command"))) {
            case "huddleconfig": send(aSocket, config()); break;
            case "currenthuddles": send(aSocket, currentPicpals(lUser)); break;
            case "starthuddle": startPicpal(aSocket, lUser, lMessage); break;
            case "joinhuddle": joinPicpal(aSocket, lUser, lId); break;
            case "huddletext": picpalText(aSocket, lUser, lId, lMessage); break;
            case "leavehuddle": leavePicpal(aSocket, lUser, lId); break;
            default: break;
        }
    }

    private static Map<String, Object> config() {
        return obj("command", "huddleconfigresult", "realtimeInviteAcceptPeriod", INVITE_PERIOD,
                "asyncInviteAcceptPeriod", List.of(INVITE_PERIOD), "uploadGracePeriod", UPLOAD_GRACE_PERIOD,
                "photoClickPeriod", 30, "textEnterPeriod", 40, "textCountdownPeriod", 10,
                "maxObsoleteVersion", "0", "maxDeprecatedVersion", "0", "showCameraPermissionDialog", true,
                "showContactPermissionDialog", true, "showNotificationPermissionDialog", true, "imageQuality", 0.8,
                "wallRefreshPeriod", 60, "sendLocation", "false", "howManyTimesTip", 3, "howLongToShowTip", 5,
                "intervalBetweenTip", 60, "tellAFriendCloseDuration", 14);
    }

    /**
     * active: running picpals the user joined (as joininfo) and finished ones whose result they
     * missed (as huddleresult); pending: invitations not yet joined; expired: invitations that ran
     * out (reported once); completed: finished "memory" picpals, whose collage the app downloads.
     */
    private Map<String, Object> currentPicpals(String aUser) {
        List<Object> lActive = new ArrayList<>(), lPending = new ArrayList<>(), lExpired = new ArrayList<>(),
                lCompleted = new ArrayList<>();
        for (Picpal lPicpal : picpals.values()) {
            if (!everyone(lPicpal).contains(aUser) || lPicpal.left.contains(aUser) || lPicpal.hidden.contains(aUser)) {
                continue;
            }
            boolean lJoined = lPicpal.joined.contains(aUser);
            if (lPicpal.done == 0 && lJoined) {
                lActive.add(state(lPicpal, "joininfo", null));
            } else if (lPicpal.done == 0) {
                Map<String, Object> lInvitation = startMessage(lPicpal);
                lInvitation.put("invitedMembers", members(everyone(lPicpal)));
                lPending.add(lInvitation);
            } else if (lJoined) {
                if (lPicpal.told.add(aUser)) { lActive.add(resultMessage(lPicpal)); }
                if (lPicpal.type.equals("memory")) {
                    lCompleted.add(lPicpal.id);
                }
            } else if (lPicpal.told.add(aUser)) {
                lExpired.add(obj("huddleId", lPicpal.id, "subject", lPicpal.subject, "beginEpoch", lPicpal.begin,
                        "lockEpoch", lPicpal.lock, "notificationMessage", invitationText(lPicpal)));
            }
        }
        return obj("command", "currenthuddlesresult", "active", lActive, "pending", lPending, "expired", lExpired,
                "completed", lCompleted);
    }

    private void startPicpal(WebSocket aSocket, String aUser, Map<String, Object> aMessage) {
        String lId = str(aMessage.get("huddleId"));
        Picpal lPicpal = picpals.get(lId);
        if (lId.isEmpty() || lPicpal != null) {
            // The app sends a pending picpal again on every reconnect: its owner gets the current state.
            if (lPicpal != null && lPicpal.owner.equals(aUser)) {
                send(aSocket, lPicpal.done == 0 ? startMessage(lPicpal) : resultMessage(lPicpal));
            }
            return;
        }
        lPicpal = new Picpal();
        lPicpal.id = lId;
        lPicpal.owner = aUser;
        lPicpal.type = "memory".equals(aMessage.get("type")) ? "memory" : "convo";
        lPicpal.subject = str(aMessage.get("subject"));
        for (Object lInvitee : list(aMessage.get("userIds"))) {
            if (users.containsKey(str(lInvitee)) && !str(lInvitee).equals(aUser) && !lPicpal.invitees.contains(str(lInvitee))) {
                lPicpal.invitees.add(str(lInvitee));
            }
        }
        long lDuration = number(aMessage.get("huddleDuration"), 0);
        lPicpal.begin = lPicpal.updated = now();
        lPicpal.lock = lPicpal.begin + (lDuration > 0 ? lDuration : INVITE_PERIOD);
        lPicpal.grace = lPicpal.lock + UPLOAD_GRACE_PERIOD;
        lPicpal.timeout = timer.schedule(() -> timeUp(lId), lPicpal.grace - lPicpal.begin, TimeUnit.SECONDS);
        if (lPicpal.lock - REMINDER_PERIOD > lPicpal.begin) {
            timer.schedule(() -> remind(lId), lPicpal.lock - REMINDER_PERIOD - lPicpal.begin, TimeUnit.SECONDS);
        }
        picpals.put(lId, lPicpal);
        Map<String, Object> lStart = startMessage(lPicpal);
        for (String lMember : everyone(lPicpal)) { push(lMember, lStart); }
    }

    private synchronized void timeUp(String aId) {
        Picpal lPicpal = picpals.get(aId);
        if (lPicpal != null && lPicpal.done == 0) { complete(lPicpal); }
    }

    /** Reminds each invitee still in the running picpal who has sent no selfie yet. */
    private synchronized void remind(String aId) {
        Picpal lPicpal = picpals.get(aId);
        if (lPicpal == null || lPicpal.done != 0) { return; }
        Map<String, Object> lReminder = state(lPicpal, "huddleReminder", null);
        lReminder.putAll(obj("userIds", members(lPicpal.invitees), "notificationMessage", invitationText(lPicpal)));
        for (String lMember : active(lPicpal, false)) {
            if (!lMember.equals(lPicpal.owner) && !lPicpal.sent.contains(lMember)) { push(lMember, lReminder); }
        }
    }

    /** The running picpal a member may act on, or null after telling the socket why not. */
    private Picpal running(WebSocket aSocket, String aUser, String aId) {
        Picpal lPicpal = picpals.get(aId);
        if (lPicpal == null || !everyone(lPicpal).contains(aUser) || lPicpal.left.contains(aUser)) {
            send(aSocket, obj("command", "error", "huddleId", aId,
                    "error", obj("number", 7001, "message", "This picpal is no longer available")));
            return null;
        }
        if (lPicpal.done != 0) {
            lPicpal.told.add(aUser);
            send(aSocket, resultMessage(lPicpal));
            return null;
        }
        return lPicpal;
    }

    private void joinPicpal(WebSocket aSocket, String aUser, String aId) {
        Picpal lPicpal = running(aSocket, aUser, aId);
        if (lPicpal == null) { return; }
        boolean lNew = lPicpal.joined.add(aUser);
        send(aSocket, obj("command", "joinresult", "huddleId", aId, "currentEpoch", now(), "lockEpoch", lPicpal.lock));
        Map<String, Object> lInfo = state(lPicpal, "joininfo", lNew ? name(aUser) + " joined" : null);
        for (String lMember : lNew ? active(lPicpal, true) : List.of(aUser)) { push(lMember, lInfo); }
    }

    /** Binary upload: a 512-byte header "<picpalId>::<imageSHA>::<textInfo>::XXX..." and a JPEG. */
    private synchronized void upload(WebSocket aSocket, byte[] aData) {
        String lUser = aSocket.getAttachment();
        String lHeader = new String(aData, 0, Math.min(512, aData.length), StandardCharsets.UTF_8);
        int lFirst = lHeader.indexOf("::"), lSecond = lHeader.indexOf("::", lFirst + 2), lLast = lHeader.lastIndexOf("::");
        if (lUser == null || aData.length <= 512 || lFirst < 0 || lSecond < 0 || lLast <= lSecond) { return; }
        String lSha = lHeader.substring(lFirst + 2, lSecond);
        Picpal lPicpal = running(aSocket, lUser, lHeader.substring(0, lFirst));
        if (lPicpal == null) { return; }
        byte[] lImage = Arrays.copyOfRange(aData, 512, aData.length);
        BufferedImage lDecoded = readImage(lImage);
        lPicpal.joined.add(lUser);
        lPicpal.sent.add(lUser);
        lPicpal.image.put(lUser, lImage);
        lPicpal.size.put(lUser, lDecoded == null ? new int[2] : new int[]{lDecoded.getWidth(), lDecoded.getHeight()});
        lPicpal.sha.put(lUser, lSha);
        Map<String, Object> lText;
        try {
            lText = map(Json.parse(lHeader.substring(lSecond + 2, lLast)));
        } catch (IllegalArgumentException e) {
            lText = new HashMap<>();
        }
        lPicpal.texts.put(lUser, textInfo(lUser, lText, now()));
        send(aSocket, obj("command", "previewresult", "huddleId", lPicpal.id, "hash", lSha));
        byte[] lFrame = participantFrame(lPicpal, lUser);
        Map<String, Object> lPreview = state(lPicpal, "previewinfo", name(lUser) + " sent a picture");
        lPreview.put("source", lUser);
        Map<String, Object> lTexts = textsMessage(lPicpal, null);
        for (String lMember : active(lPicpal, true)) {
            if (!lMember.equals(lUser)) {
                push(lMember, lFrame);
                push(lMember, lPreview);
                push(lMember, lTexts);
            }
        }
        completeIfAllSent(lPicpal);
    }

    private void picpalText(WebSocket aSocket, String aUser, String aId, Map<String, Object> aMessage) {
        Picpal lPicpal = running(aSocket, aUser, aId);
        if (lPicpal == null) { return; }
        Map<String, Object> lOld = lPicpal.texts.get(aUser);
        lPicpal.texts.put(aUser, textInfo(aUser, aMessage, lOld == null ? now() : (Long) lOld.get("timestamp")));
        send(aSocket, obj("command", "huddletextresult", "huddleId", aId));
        Map<String, Object> lTexts = textsMessage(lPicpal, name(aUser) + " wrote on the picpal");
        for (String lMember : active(lPicpal, true)) { push(lMember, lTexts); }
    }

    /** Always answered (the app deletes the picpal on leaveresult); the others get leaveinfo. */
    private void leavePicpal(WebSocket aSocket, String aUser, String aId) {
        send(aSocket, obj("command", "leaveresult", "huddleId", aId));
        Picpal lPicpal = picpals.get(aId);
        if (lPicpal == null || !everyone(lPicpal).contains(aUser) || !lPicpal.left.add(aUser) || lPicpal.done != 0) {
            return;
        }
        Map<String, Object> lInfo = state(lPicpal, "leaveinfo", name(aUser) + " left");
        lInfo.put("source", aUser);
        for (String lMember : active(lPicpal, true)) { push(lMember, lInfo); }
        completeIfAllSent(lPicpal);
    }

    /** A picpal ends once everyone still in it has sent a picture, or when its time runs out. */
    private void completeIfAllSent(Picpal aPicpal) {
        if (aPicpal.sent.containsAll(active(aPicpal, false))) { complete(aPicpal); }
    }

    private void complete(Picpal aPicpal) {
        aPicpal.done = now();
        aPicpal.updated = stamp();
        aPicpal.timeout.cancel(false);
        composeCollage(aPicpal);
        Map<String, Object> lResult = resultMessage(aPicpal);
        for (String lMember : active(aPicpal, true)) {
            if (push(lMember, lResult)) { aPicpal.told.add(lMember); }
        }
        notify(active(aPicpal, true), null, "COMPLETION_CATEGORY", "Your picpal is complete", aPicpal.updated,
                "shareid", aPicpal.id);
    }

    /** The final picture: the participants' images in a grid, each fitted into its cell. */
    private void composeCollage(Picpal aPicpal) {
        List<String> lSenders = new ArrayList<>(aPicpal.sent);
        if (lSenders.isEmpty()) { return; }
        int lColumns = (int) Math.ceil(Math.sqrt(lSenders.size())), lRows = (lSenders.size() + lColumns - 1) / lColumns;
        BufferedImage lCollage = new BufferedImage(lColumns * CELL_WIDTH, lRows * CELL_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D lGraphics = lCollage.createGraphics();
        lGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (int k = 0; k < lSenders.size(); k++) {
            int lX = (k % lColumns) * CELL_WIDTH, lY = (k / lColumns) * CELL_HEIGHT;
            BufferedImage lImage = readImage(aPicpal.image.get(lSenders.get(k)));
            if (lImage == null) {
                lGraphics.setColor(Color.DARK_GRAY);
                lGraphics.fillRect(lX + 2, lY + 2, CELL_WIDTH - 4, CELL_HEIGHT - 4);
                continue;
            }
            double lScale = Math.min((double) CELL_WIDTH / lImage.getWidth(), (double) CELL_HEIGHT / lImage.getHeight());
            int lWidth = (int) (lImage.getWidth() * lScale), lHeight = (int) (lImage.getHeight() * lScale);
            lGraphics.drawImage(lImage, lX + (CELL_WIDTH - lWidth) / 2, lY + (CELL_HEIGHT - lHeight) / 2, lWidth, lHeight, null);
        }
        lGraphics.dispose();
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        try {
            ImageIO.write(lCollage, "jpg", lOut);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        aPicpal.collage = lOut.toByteArray();
        aPicpal.width = lCollage.getWidth();
        aPicpal.height = lCollage.getHeight();
    }

    private static BufferedImage readImage(byte[] aBytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(aBytes));
        } catch (IOException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------- picpal messages

    /** Owner first, then the invitees. */
    private static List<String> everyone(Picpal aPicpal) {
        List<String> lAll = new ArrayList<>(List.of(aPicpal.owner));
        lAll.addAll(aPicpal.invitees);
        return lAll;
    }

    /** Members who have not left; with aJoinedOnly, only those who joined. */
    private static List<String> active(Picpal aPicpal, boolean aJoinedOnly) {
        List<String> lActive = everyone(aPicpal);
        lActive.removeIf(u -> aPicpal.left.contains(u) || (aJoinedOnly && !aPicpal.joined.contains(u)));
        return lActive;
    }

    /** A member as the app reads one: the id under all three keys it tries, and the name. */
    private Map<String, Object> member(String aId) {
        User lUser = users.get(aId);
        return obj("mobile", aId, "userId", aId, "iUserID", aId, "name", name(aId), "iDisplayName", name(aId),
                "iProfileImageID", lUser == null ? "" : lUser.imageId);
    }

    private List<Object> members(Collection<String> aIds) {
        List<Object> lMembers = new ArrayList<>();
        for (String lId : aIds) { lMembers.add(member(lId)); }
        return lMembers;
    }

    private String invitationText(Picpal aPicpal) {
        return name(aPicpal.owner) + " invited you to a picpal" + (aPicpal.subject.isEmpty() ? "" : ": " + aPicpal.subject);
    }

    private Map<String, Object> startMessage(Picpal aPicpal) {
        return obj("command", "starthuddle", "huddleId", aPicpal.id, "type", aPicpal.type, "owner", member(aPicpal.owner),
                "userIds", members(aPicpal.invitees), "currentEpoch", now(), "beginEpoch", aPicpal.begin,
                "lockEpoch", aPicpal.lock, "endEpoch", aPicpal.lock, "graceEpoch", aPicpal.grace,
                "notificationMessage", invitationText(aPicpal), "subject", aPicpal.subject, "statusTexts", List.of());
    }

    /**
     * The member lists and times every picpal message carries; no "command" when aCommand is null.
     * alreadyJoinedMembers lists every member, owner first: the app replaces its own member list
     * (owner first, as many as at the start) with it and takes element 0 for the owner.
     */
    private Map<String, Object> state(Picpal aPicpal, String aCommand, String aStatus) {
        Map<String, Object> lState = obj("command", aCommand, "huddleId", aPicpal.id, "type", aPicpal.type,
                "subject", aPicpal.subject, "owner", member(aPicpal.owner), "invitedMembers", members(everyone(aPicpal)),
                "alreadyJoinedMembers", members(everyone(aPicpal)), "alreadyLeftMembers", members(aPicpal.left),
                "alreadySentPicsMembers", new ArrayList<>(aPicpal.sent), "previewInfo", new LinkedHashMap<>(aPicpal.sha),
                "statusTexts", aStatus == null ? List.of() : List.of(aStatus), "currentEpoch", now(),
                "lockEpoch", aPicpal.lock, "endEpoch", aPicpal.lock, "graceEpoch", aPicpal.grace);
        lState.values().remove(null);
        return lState;
    }

    private Map<String, Object> textsMessage(Picpal aPicpal, String aStatus) {
        Map<String, Object> lMessage = state(aPicpal, "huddletextinfo", aStatus);
        lMessage.put("texts", new ArrayList<>(aPicpal.texts.values()));
        return lMessage;
    }

    private Map<String, Object> resultMessage(Picpal aPicpal) {
        Map<String, Object> lMessage = state(aPicpal, "huddleresult", "Picpal complete");
        lMessage.putAll(obj("texts", new ArrayList<>(aPicpal.texts.values()), "currentEpoch", aPicpal.done,
                "width", aPicpal.width, "height", aPicpal.height));
        return lMessage;
    }

    /** A participant's caption as the app stores it: user, text, styling and the selfie time. */
    private static Map<String, Object> textInfo(String aUser, Map<String, Object> aText, long aTimestamp) {
        Map<String, Object> lText = obj("user", aUser, "text", str(aText.get("text")));
        for (String lKey : new String[]{"background", "position", "font"}) {
            if (aText.containsKey(lKey)) { lText.put(lKey, aText.get(lKey)); }
        }
        lText.put("timestamp", aTimestamp);
        return lText;
    }

    /** S→C image: "<id>::<sha>::<sender>::huddleimage::<textInfo>::" padded with X to 512 bytes, then the JPEG. */
    private static byte[] participantFrame(Picpal aPicpal, String aUser) {
        String lStart = aPicpal.id + "::" + aPicpal.sha.get(aUser) + "::" + aUser + "::huddleimage::";
        Map<String, Object> lText = aPicpal.texts.get(aUser);
        byte[] lHeader = (lStart + Json.write(lText) + "::").getBytes(StandardCharsets.UTF_8);
        if (lHeader.length > 511) {
            lHeader = (lStart + Json.write(obj("user", aUser, "timestamp", lText.get("timestamp"))) + "::")
                    .getBytes(StandardCharsets.UTF_8);
        }
        byte[] lImage = aPicpal.image.get(aUser);
        byte[] lFrame = new byte[512 + lImage.length];
        Arrays.fill(lFrame, 0, 512, (byte) 'X');
        System.arraycopy(lHeader, 0, lFrame, 0, lHeader.length);
        System.arraycopy(lImage, 0, lFrame, 512, lImage.length);
        return lFrame;
    }

    // ------------------------------------------------------------------------------ helpers

    private String name(String aId) {
        User lUser = users.get(aId);
        return lUser == null ? "" : !lUser.name.isEmpty() ? lUser.name : !lUser.username.isEmpty() ? lUser.username : lUser.id;
    }

    private User find(Predicate<User> aTest) {
        return users.values().stream().filter(aTest).findFirst().orElse(null);
    }

    private User byEmail(String aEmail) {
        return find(u -> !u.email.isEmpty() && u.email.equalsIgnoreCase(aEmail.trim()));
    }

    private User byUsername(String aUsername) {
        return find(u -> !u.username.isEmpty() && u.username.equalsIgnoreCase(aUsername));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Seconds, but never the same value twice: likes and comments are known by their timestamp. */
    private long stamp() {
        lastStamp = Math.max(now(), lastStamp + 1);
        return lastStamp;
    }

    private String digits(int aCount) {
        return String.format("%0" + aCount + "d", random.nextInt((int) Math.pow(10, aCount)));
    }

    private String hex(int aBytes) {
        byte[] lBytes = new byte[aBytes];
        random.nextBytes(lBytes);
        return hex(lBytes, "%02x");
    }

    private static String hex(byte[] aBytes, String aFormat) {
        StringBuilder lOut = new StringBuilder();
        for (byte b : aBytes) { lOut.append(String.format(aFormat, b)); }
        return lOut.toString();
    }

    /** SHA-1 in upper-case hex, as the app hashes phone numbers. */
    private static String sha1(String aText) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(aText.getBytes(StandardCharsets.UTF_8)), "%02X");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseQuery(String aQuery, Map<String, String> aParams) {
        for (String lPair : aQuery == null ? new String[0] : aQuery.split("&")) {
            int lEquals = lPair.indexOf('=');
            if (!lPair.isEmpty()) {
                aParams.put(decode(lEquals < 0 ? lPair : lPair.substring(0, lEquals)), lEquals < 0 ? "" : decode(lPair.substring(lEquals + 1)));
            }
        }
    }

    private static String decode(String aText) {
        try {
            return URLDecoder.decode(aText, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return aText;
        }
    }

    private static String need(Map<String, String> aParams, String aKey) {
        String lValue = aParams.get(aKey);
        if (lValue == null || lValue.isEmpty()) { throw new Fail(400, "Missing " + aKey); }
        return lValue;
    }

    private static Object parseJson(String aText) {
        try {
            return Json.parse(aText);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "Bad JSON: " + e.getMessage());
        }
    }

    private static long number(Object aText, long aDefault) {
        try {
            return aText == null ? aDefault : (long) Double.parseDouble(str(aText).trim());
        } catch (NumberFormatException e) {
            return aDefault;
        }
    }

    private static String str(Object aValue) {
        return aValue == null ? "" : String.valueOf(aValue);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object aValue) {
        return aValue instanceof Map ? (Map<String, Object>) aValue : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object aValue) {
        return aValue instanceof List ? (List<Object>) aValue : new ArrayList<>();
    }

    private static Map<String, Object> obj(Object... aKeysAndValues) {
        Map<String, Object> lObject = new LinkedHashMap<>();
        for (int k = 0; k + 1 < aKeysAndValues.length; k += 2) {
            lObject.put((String) aKeysAndValues[k], aKeysAndValues[k + 1]);
        }
        return lObject;
    }

    private static Map<String, Object> result(Object aValue) {
        return obj("iResult", aValue);
    }
}
