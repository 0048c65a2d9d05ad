// Stand-in for the Onlyo app's PHP game server, for local runs and tests.
// Everything is kept in memory and seeded again at start (and by reset()); nothing is saved.
// Run it with `java stubs/OnlyoServer.java`, or call OnlyoServer.start() from a test.
// The API is at http://127.0.0.1:8089/API/<name>.php, pages and images are under
// http://127.0.0.1:8089/, and the FCM send is at /v1/projects/your-project-id/messages:send.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class OnlyoServer {

    static final int PORT = 8089;
    static final String BASE = "http://127.0.0.1:" + PORT + "/";
    static final String FCM_PATH = "/v1/projects/your-project-id/messages:send";
    static final String JSON = "application/json; charset=utf-8";
    static final String HTML = "text/html; charset=utf-8";
    static final String TEXT = "text/plain; charset=utf-8";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    static final List<String> BANK_KEYS =
            List.of("acc_number", "acc_holder", "acc_bank", "acc_ifsc", "paytm", "gpay", "phonepe");

    private static OnlyoServer instance;

    /** What would have left the server: "<phone> <code>" per OTP, "<title>|<body>" per push. */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

    private final byte[] png = placeholderPng();
    private final List<User> users = new ArrayList<>();
    private final List<Game> games = new ArrayList<>();
    private final List<Bid> bids = new ArrayList<>();
    private final List<Win> wins = new ArrayList<>();
    private final List<Result> results = new ArrayList<>();
    private final List<Map<String, String>> notifications = new ArrayList<>();
    private final Map<String, String> otps = new HashMap<>();
    private int nextBidId;
    private int nextMessageId;

    static final class User {
        int id;
        int balance;
        boolean verified;
        String username, phone, password, mpin, refcode, ownrefcode;
        final Map<String, String> bank = new LinkedHashMap<>();
        // Rows are kept newest first, with the keys the replies use.
        final List<Map<String, String>> passbook = new ArrayList<>(), adds = new ArrayList<>(),
                withdrawals = new ArrayList<>(), rewards = new ArrayList<>(), referrals = new ArrayList<>();
    }

    record Game(int id, String name, String from, String to, String resultTime, String startt, String endt,
            String active, String result) { }
    /** A bid; House (Andar) and End (Bahar) bids are type "jodi" with that subtype and a single digit. */
    record Bid(int id, int userId, Game game, String subtype, String number, int amount, String date, String time) { }
    record Win(int id, int userId, Game game, String subtype, String number, int bid, int win, String date,
            String time) { }
    record Result(Game game, String date, String time, String result) { }

    /** A reply other than success; its message becomes the status text. */
    static final class Fail extends RuntimeException {
        Fail(String status) {
            super(status, null, false, false);
        }
    }

    /** Query parameters, decoded with '+' as a space, and again with '+' kept as itself. */
    static final class Req {
        final Map<String, String> plain = new HashMap<>();
        final Map<String, String> literal = new HashMap<>();

        Req(String rawQuery) {
            for (String part : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = part.indexOf('=');
                String key = decode(eq < 0 ? part : part.substring(0, eq), true);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                plain.put(key, decode(value, true));
                literal.put(key, decode(value, false));
            }
        }

        String get(String key) {
            return plain.getOrDefault(key, "");
        }
    }

    private OnlyoServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Onlyo stand-in server on " + BASE + " (API at " + BASE + "API/)");
        System.out.println("Logins: phone 9876543210 password ravi1234 (Ravi, MPIN 1234)");
        System.out.println("        phone 9123456780 password asha1234 (Asha, MPIN 4321)");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM on 127.0.0.1:8089; later calls return the running one. */
    public static synchronized OnlyoServer start() {
        if (instance != null) {
            return instance;
        }
        OnlyoServer server = new OnlyoServer();
        server.reset();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "onlyo-stub");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(http::start, "onlyo-stub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        instance = server;
        return server;
    }

    /** Drops all state and seeds it again. */
    public synchronized void reset() {
        for (List<?> list : List.of(users, games, bids, wins, results, notifications, outbox)) {
            list.clear();
        }
        otps.clear();
        nextBidId = 1;
        nextMessageId = 1;
        seed();
    }

    // ---- seed ----

    private void seed() {
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        String today = now.toLocalDate().format(DATE);
        String yesterday = now.toLocalDate().minusDays(1).format(DATE);

        Game morning = addGame("Morning Star", now.minusHours(1), now.plusHours(3), "1", "");
        Game night = addGame("Night King", now.minusHours(2), now.minusHours(1), "0", "42");
        results.add(new Result(night, today, ago(now, 45), "42"));
        results.add(new Result(night, yesterday, "22:15:00", "17"));
        results.add(new Result(morning, yesterday, "21:15:00", "63"));

        User ravi = addUser("Ravi", "9876543210", "ravi1234", "1234", "", true);
        User asha = addUser("Asha", "9123456780", "asha1234", "4321", ravi.ownrefcode, true);
        ravi.bank.putAll(row("acc_number", "123456789012", "acc_holder", "Ravi", "acc_bank", "SBI",
                "acc_ifsc", "SBIN0000001", "paytm", "9876543210", "gpay", "", "phonepe", ""));

        // Ravi's history; the opening balance is what makes the entries end at 1000.
        ravi.balance = -182;
        addPoints(ravi, yesterday, "09:00:00", 500, "UPI (net.one97.paytm)");
        addBid(ravi, morning, "", "12", 50, yesterday, "10:00:00");
        addBid(ravi, morning, "", "34", 20, yesterday, "10:00:00");
        ledger(ravi, yesterday, "10:00:00", -70, "Bid (Morning Star)");
        ravi.referrals.add(0, row("add_date", yesterday, "add_time", "11:00:00", "username", "Asha",
                "referral", "25", "status", "Y"));
        ledger(ravi, yesterday, "11:00:00", 25, "Referral Bonus (Asha)");
        ravi.withdrawals.add(0, row("add_date", yesterday, "add_time", "12:00:00", "addedBy", "Bank",
                "withdraw_points", "200"));
        ledger(ravi, yesterday, "12:00:00", -200, "Withdrawal");
        ravi.rewards.add(0, row("totbidamt", "70", "rewardAmt", "7", "rewarddate", yesterday,
                "rewardtime", "23:00:00"));
        ledger(ravi, yesterday, "23:00:00", 7, "Reward");
        String bidTime = ago(now, 90);
        addBid(ravi, night, "", "42", 10, today, bidTime);
        addBid(ravi, night, "House", "4", 20, today, bidTime);
        ledger(ravi, today, bidTime, -30, "Bid (Night King)");
        addWin(new Win(1, ravi.id, night, "", "42", 10, 950, today, ago(now, 45)));

        // Asha's history ends at 300.
        addPoints(asha, yesterday, "08:00:00", 220, "UPI (com.google.android.apps.nbu.paisa.user)");
        addBid(asha, morning, "House", "6", 10, yesterday, "10:30:00");
        ledger(asha, yesterday, "10:30:00", -10, "Bid (Morning Star)");
        addWin(new Win(2, asha.id, morning, "House", "6", 10, 90, yesterday, "21:15:00"));

        notifications.add(row("title", "Welcome", "message", "Results at 9 PM daily",
                "add_date", today, "add_time", ago(now, 30)));
    }

    /** The time of day some minutes before now, kept within today. */
    private static String ago(LocalDateTime now, int minutes) {
        LocalDateTime t = now.minusMinutes(minutes);
        return t.toLocalDate().equals(now.toLocalDate()) ? t.format(TIME) : "00:00:00";
    }

    private Game addGame(String name, LocalDateTime from, LocalDateTime to, String active, String result) {
        Game g = new Game(games.size() + 1, name, from.format(CLOCK), to.format(CLOCK),
                to.plusMinutes(15).format(CLOCK), from.format(TIME), to.format(TIME), active, result);
        games.add(g);
        return g;
    }

    private User addUser(String name, String phone, String password, String mpin, String refcode, boolean verified) {
        User u = new User();
        u.id = users.size() + 1;
        u.username = name;
        u.phone = phone;
        u.password = password;
        u.mpin = mpin;
        u.refcode = refcode;
        u.ownrefcode = String.format("OLY%07d", u.id);
        u.verified = verified;
        BANK_KEYS.forEach(key -> u.bank.put(key, ""));
        users.add(u);
        return u;
    }

    private void addBid(User u, Game g, String subtype, String number, int amount, String date, String time) {
        bids.add(new Bid(nextBidId++, u.id, g, subtype, number, amount, date, time));
    }

    private void addWin(Win w) {
        wins.add(w);
        ledger(userById(w.userId()), w.date(), w.time(), w.win(), "Win (" + w.game().name() + ")");
    }

    private static void addPoints(User u, String date, String time, int points, String by) {
        u.adds.add(0, row("add_date", date, "add_time", time, "addedBy", by, "add_points", "" + points));
        ledger(u, date, time, points, by);
    }

    /** Changes the balance and writes the passbook entry with the balance after it. */
    private static void ledger(User u, String date, String time, int points, String by) {
        u.balance += points;
        u.passbook.add(0, row("add_date", date, "add_time", time, "add_points", (points >= 0 ? "+" : "") + points,
                "Balance", "" + u.balance, "added_by", by));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req(ex.getRequestURI().getRawQuery());
            if (path.equals("/API/result_chart.php")) {
                send(ex, 200, HTML, resultChart());
            } else if (path.startsWith("/API/") && path.endsWith(".php")) {
                String reply = api(path.substring(5, path.length() - 4), r);
                send(ex, reply == null ? 404 : 200, reply == null ? TEXT : JSON, reply == null ? "Not Found" : reply);
            } else if (path.startsWith("/assets/") && path.endsWith(".mp4")) {
                send(ex, 200, "video/mp4", new byte[] {0, 0, 0, 12, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            } else if (path.startsWith("/assets/") && path.length() > 8) {
                send(ex, 200, "image/png", png);
            } else if (path.equals("/QR/") || path.equals("/QR")) {
                send(ex, 200, HTML, qrPage(r));
            } else if (path.equals(FCM_PATH) && ex.getRequestMethod().equals("POST")) {
                send(ex, 200, JSON, fcm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                send(ex, 404, TEXT, "Not Found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private void record(String message) {
        outbox.add(message);
        System.out.println("outbox: " + message);
    }

    /** The FCM v1 send: the message is recorded, not delivered (the key is not checked). */
    private synchronized String fcm(String body) {
        // The real FCM v1 service answers 400 when the body is not valid JSON or names no token,
        // topic or condition. Here any POST body gets 200, and a body with no "title" or "body"
        // string leaves that side of the bar empty in the outbox entry.
        record(jsonField(body, "title") + "|" + jsonField(body, "body"));
        return "{\"name\":" + str("projects/your-project-id/messages/" + nextMessageId++) + "}";
    }

    // ---- API ----

    private synchronized String api(String name, Req r) {
        try {
            switch (name) {
                case "Register": return register(r);
                case "Login": return login(r);
                case "NewCompany": return newCompany(r);
                case "SendOTP": return sendOtp(r);
                case "verifyphone": return verifyPhone(r);
                case "changeMPIN": return changeMpin(r);
                case "changePassword": return changePassword(r);
                case "findBalance": return json(row("Balance", "" + user(r).balance));
                case "NewHome": return newHome();
                case "makeBidNew": return makeBid(r, false);
                case "makeBidNew2": return makeBid(r, true);
                case "findBids": return rowsOf(r, u -> findBids(u, r, false));
                case "findBids2": return rowsOf(r, u -> findBids(u, r, true));
                case "findPrevBids": return rowsOf(r, u -> findPrevBids(u, r));
                case "deleteBid": return deleteBid(r);
                case "addPoints": return addPoints(r);
                case "bankDetails": return bankDetails(r);
                case "bankDetailsUpdate": return bankDetailsUpdate(r);
                case "withdrawPoints": return withdrawPoints(r);
                case "findNum": return json(row("status", "true", "name", byPhone(r.get("a")).username));
                case "sharePoints": return sharePoints(r);
                case "addHistory": return rowsOf(r, u -> ranged(u.adds, "add_date", r));
                case "withdrawalHistory": return rowsOf(r, u -> ranged(u.withdrawals, "add_date", r));
                case "referralHistory": return rowsOf(r, u -> ranged(u.referrals, "add_date", r));
                case "passBook": return rowsOf(r, u -> ranged(u.passbook, "add_date", r));
                case "rewardsHistory": return rowsOf(r, u -> u.rewards);
                case "playingHistory": return rowsOf(r, u -> playingHistory(u, r));
                case "winHistory": return rowsOf(r, u -> winHistory(u, r));
                case "playHistory2": return rowsOf(r, u -> playHistory2(u, r));
                case "resultHistory": return list(resultHistory(r));
                case "games": return list(games.stream().map(g -> row("GameName", g.name())).collect(Collectors.toList()));
                default: return null;
            }
        } catch (Fail f) {
            return status(f.getMessage());
        }
    }

    private String register(Req r) {
        String name = r.get("a"), phone = r.get("b"), referral = r.get("d");
        check(!name.isEmpty() && !phone.isEmpty() && !r.get("c").isEmpty(), "Please fill all details");
        check(findByPhone(phone) == null, "Number already registered");
        User referrer = users.stream().filter(u -> u.ownrefcode.equals(referral)).findFirst().orElse(null);
        addUser(name, phone, r.get("c"), r.get("e"), referral, false);
        if (referrer != null) {
            referrer.referrals.add(0, row("add_date", today(), "add_time", now(), "username", name,
                    "referral", "0", "status", "P"));
        }
        return status("true");
    }

    private String login(Req r) {
        User u = findByPhone(r.get("a"));
        check(u != null && passwordMatches(u, r, "b"), "Invalid Credentials");
        return json(row("status", "true", "userid", "" + u.id, "username", u.username, "password", u.password,
                "phone", u.phone, "refcode", u.refcode, "bankdetails", "" + !u.bank.get("acc_number").isEmpty(),
                "ownrefcode", u.ownrefcode));
    }

    private String newCompany(Req r) {
        User u = users.stream().filter(x -> x.username.equals(r.get("a")) && passwordMatches(x, r, "b"))
                .findFirst().orElse(null);
        String[] pages = {
            "Terms & Conditions", "Points are for play only. Bids close at the game's end time.",
            "Privacy Policy", "Your phone number is used only for login and OTP.",
            "HOW TO USE", "Add points, pick an open game, enter amounts on your numbers and submit.",
            "disclaimer", "This is a local stand-in server. No real money is involved.",
            "marque_head", "News", "marqueue", "Results at 9 PM daily", "deposit_mode", "1", "enableupi", "Y",
            "addpointoffline", "Pay with any UPI app; points are added right after payment.",
            "addpointqr", "Scan the QR code with any UPI app to add points.",
            "qrhelptext", "After paying, tap the link under the QR code.",
            "maxqramount", "5000", "copy_upiid1", "onlyo@upi", "qr_img1", "qr.png", "withdrawpoint", "500",
            "qr_add", "Send the payment screenshot to the admin on WhatsApp.",
        };
        List<Map<String, String>> content = new ArrayList<>();
        for (int i = 0; i < pages.length; i += 2) {
            content.add(row("page_title", pages[i], "page_content", pages[i + 1]));
        }
        Map<String, String> company = row("referral", "5", "comp_whatsapp", "9000000000", "withdrawl", "500",
                "minBidAmount", "10", "minAddAmount", "100", "upiID", "onlyo@upi",
                "sharetext", "Play Onlyo with my code", "appVersion", "1", "app_url", BASE + "app",
                "haruplimit", "10", "jodiboxes", "100", "andarboxes", "10", "baharboxes", "10", "referral_code", "OLY");
        return "{\"status\":" + str(u == null ? "Invalid Credentials" : "true")
                + ",\"verify\":" + str(u != null && u.verified ? "true" : "false")
                + ",\"mpin\":" + str(u == null ? "" : u.mpin)
                + ",\"Slider\":" + array(List.of(row("image", "banner1.png", "text", "Play and win",
                        "onclick", BASE + "offer")))
                + ",\"Offer\":" + array(List.of(row("offervalue", "500", "offeramt", "50")))
                + ",\"FCM_KEY\":" + str("stand-in-key")
                + ",\"Company\":" + array(List.of(company))
                + ",\"Content\":" + array(content) + "}";
    }

    private String sendOtp(Req r) {
        otps.put(r.get("a"), r.get("b"));
        record(r.get("a") + " " + r.get("b"));
        return status("true");
    }

    private String verifyPhone(Req r) {
        String phone = r.get("a"), code = r.get("c");
        User u = users.stream().filter(x -> x.username.equals(r.get("b"))).findFirst().orElseThrow(
                () -> new Fail("User not found"));
        User owner = findByPhone(phone);
        check(owner == null || owner == u, "Number exists, Please enter another number");
        check(!code.isEmpty() && code.equals(otps.get(phone)), "Invalid OTP");
        otps.remove(phone);
        u.phone = phone;
        u.verified = true;
        return status("true");
    }

    private String changeMpin(Req r) {
        User u = user(r);
        check(passwordMatches(u, r, "b"), "Incorrect Password");
        check(!r.get("c").isEmpty(), "Please enter a valid MPIN");
        u.mpin = r.get("c");
        return status("true");
    }

    private String changePassword(Req r) {
        User u = byPhone(r.get("a"));
        // A reset comes after the app checked the code it sent, so a sent OTP stands in for the old password.
        check(passwordMatches(u, r, "b") || otps.containsKey(u.phone), "Incorrect Old Password");
        check(!r.get("c").isEmpty(), "Please enter a valid password");
        otps.remove(u.phone);
        u.password = r.get("c");
        return status("true");
    }

    private String newHome() {
        List<Map<String, String>> winners = newest(wins, w -> w.date() + w.time()).stream()
                .map(w -> row("id", "" + w.id(), "username", userById(w.userId()).username, "GameName", w.game().name(),
                        "type", "jodi", "bid_amount", "" + w.bid(), "win_amount", "" + w.win(), "time", w.time()))
                .collect(Collectors.toList());
        List<Map<String, String>> gameRows = games.stream()
                .map(g -> row("Lottery_Id", "" + g.id(), "Lottery_Name", g.name(), "BettingTimeF", g.from(),
                        "BettingTimeT", g.to(), "ResultTime", g.resultTime(), "startt", g.startt(), "endt", g.endt(),
                        "active", g.active(), "Result", g.result(), "jodiRate", "95", "harupRate", "9"))
                .collect(Collectors.toList());
        return "{\"Winners\":" + list(winners)
                + ",\"Notifications\":" + list(newest(notifications, m -> m.get("add_date") + m.get("add_time")))
                + ",\"Games\":" + list(gameRows) + "}";
    }

    /** makeBidNew (c=jodi, e=two-digit numbers) and makeBidNew2 (c=harup, d=Andar/Bahar, e=digits). */
    private String makeBid(Req r, boolean harup) {
        User u = authed(r);
        Game g = games.stream().filter(x -> String.valueOf(x.id()).equals(r.get("b"))).findFirst().orElse(null);
        check(g != null && g.active().equals("1"), "Game Closed");
        String[] numbers = words(r.get("e")), amounts = words(r.get("f")), types = words(r.get("d"));
        check(numbers.length > 0 && numbers.length == amounts.length
                && (!harup || types.length == numbers.length), "Invalid Bid");
        int total = 0;
        String[] subtypes = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            check(toInt(amounts[i]) > 0, "Invalid Amount");
            total += toInt(amounts[i]);
            if (harup) {
                subtypes[i] = types[i].equals("Andar") ? "House" : types[i].equals("Bahar") ? "End" : "";
                check(!subtypes[i].isEmpty() && numbers[i].matches("\\d"), "Invalid Bid");
            } else {
                subtypes[i] = "";
                check(numbers[i].matches("\\d{1,2}"), "Invalid Bid");
                numbers[i] = String.format("%02d", Integer.parseInt(numbers[i]));
            }
        }
        check(total <= u.balance, "Insufficient Balance");
        String date = today(), time = now();
        for (int i = 0; i < numbers.length; i++) {
            addBid(u, g, subtypes[i], numbers[i], toInt(amounts[i]), date, time);
        }
        ledger(u, date, time, -total, "Bid (" + g.name() + ")");
        return status("true");
    }

    /** Today's bids on game b: plain jodi bids, or (findBids2) the House/End ones. */
    private List<Map<String, String>> findBids(User u, Req r, boolean harup) {
        return userBids(u).stream().filter(b -> String.valueOf(b.game().id()).equals(r.get("b"))
                && b.date().equals(today()) && b.subtype().isEmpty() != harup)
                .map(b -> row("id", "" + b.id(), "number", b.number(), "amount", "" + b.amount(), "time", b.time()))
                .collect(Collectors.toList());
    }

    /** The plain jodi bids on game b from the latest day before today that has any. */
    private List<Map<String, String>> findPrevBids(User u, Req r) {
        List<Bid> earlier = userBids(u).stream().filter(b -> String.valueOf(b.game().id()).equals(r.get("b"))
                && b.subtype().isEmpty() && b.date().compareTo(today()) < 0).collect(Collectors.toList());
        String day = earlier.stream().map(Bid::date).max(String::compareTo).orElse("");
        return earlier.stream().filter(b -> b.date().equals(day))
                .map(b -> row("number", b.number(), "amount", "" + b.amount())).collect(Collectors.toList());
    }

    private String deleteBid(Req r) {
        User u = findUser(r);
        Bid bid = bids.stream().filter(b -> u != null && b.userId() == u.id && String.valueOf(b.id()).equals(r.get("b")))
                .findFirst().orElseThrow(() -> new Fail("Bid not found"));
        bids.remove(bid);
        ledger(u, today(), now(), bid.amount(), "Bid Deleted (" + bid.game().name() + ")");
        return status("true");
    }

    private String addPoints(Req r) {
        User u = authed(r);
        int amount = toInt(r.get("c"));
        check(amount > 0, "Invalid Amount");
        addPoints(u, today(), now(), amount, "UPI (" + r.get("b") + ")");
        return status("true");
    }

    private String bankDetails(Req r) {
        Map<String, String> reply = row("status", "true");
        reply.putAll(authed(r).bank);
        return json(reply);
    }

    /** b..h = acc_number, acc_holder, acc_bank, acc_ifsc, paytm, gpay, phonepe. */
    private String bankDetailsUpdate(Req r) {
        User u = authed(r);
        for (int i = 0; i < BANK_KEYS.size(); i++) {
            u.bank.put(BANK_KEYS.get(i), r.get(String.valueOf((char) ('b' + i))));
        }
        return status("true");
    }

    private String withdrawPoints(Req r) {
        User u = authed(r);
        int points = toInt(r.get("b"));
        check(points > 0 && points <= u.balance, "Insufficient Balance");
        String date = today(), time = now();
        u.withdrawals.add(0, row("add_date", date, "add_time", time, "addedBy", r.get("c"),
                "withdraw_points", "" + points));
        ledger(u, date, time, -points, "Withdrawal");
        return status("true");
    }

    private String sharePoints(Req r) {
        User u = authed(r);
        User to = byPhone(r.get("d"));
        check(to != u, "Cant Share to Yourself");
        int amount = toInt(r.get("c"));
        check(amount > 0, "Invalid Amount");
        check(amount <= u.balance, "Insufficient Balance");
        String date = today(), time = now();
        ledger(u, date, time, -amount, "Shared to " + to.username);
        ledger(to, date, time, amount, "Received from " + u.username);
        return status("true");
    }

    private List<Map<String, String>> playingHistory(User u, Req r) {
        return userBids(u).stream().filter(b -> inRange(b.date(), r))
                .map(b -> row("bid_name", b.game().name(), "bid_date", b.date(), "bid_time", b.time(),
                        "bid_type", "jodi", "bid_subtype", b.subtype(), "number", b.number(),
                        "amount", "" + b.amount(), "total", "" + b.amount()))
                .collect(Collectors.toList());
    }

    private List<Map<String, String>> winHistory(User u, Req r) {
        return newest(wins, w -> w.date() + w.time()).stream().filter(w -> w.userId() == u.id && inRange(w.date(), r))
                .map(w -> row("bid_name", w.game().name(), "win_date", w.date(), "win_time", w.time(),
                        "win_type", "jodi", "bid_subtype", w.subtype(), "bid_number", w.number(),
                        "bid_amount", "" + w.bid(), "win_amount", "" + w.win()))
                .collect(Collectors.toList());
    }

    /** All bids in the range. */
    private List<Map<String, String>> playHistory2(User u, Req r) {
        return userBids(u).stream().filter(b -> inRange(b.date(), r))
                .map(b -> row("bid_name", b.game().name(), "bid_type", "jodi", "bid_subtype", b.subtype(),
                        "number", b.number(), "amount", "" + b.amount()))
                .collect(Collectors.toList());
    }

    private List<Map<String, String>> resultHistory(Req r) {
        return newest(results, res -> res.date() + res.time()).stream().filter(res -> inRange(res.date(), r))
                .map(res -> row("GameName", res.game().name(), "resultdate", res.date(), "resultTime", res.time(),
                        "result", res.result()))
                .collect(Collectors.toList());
    }

    // ---- pages ----

    private synchronized String resultChart() {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Result Chart"
                + "</title></head><body><h3>Result Chart</h3><table border=\"1\"><tr><th>Date</th><th>Game</th>"
                + "<th>Result</th></tr>");
        for (Result res : newest(results, res -> res.date() + res.game().name())) {
            sb.append("<tr><td>").append(res.date()).append("</td><td>").append(html(res.game().name()))
                    .append("</td><td>").append(html(res.result())).append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    private static String qrPage(Req r) {
        String link = BASE + "API/addPoints.php?a=" + url(r.get("a")) + "&b=QR&c=" + url(r.get("c"))
                + "&d=" + url(r.get("d"));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pay by QR</title></head><body>"
                + "<h3>Pay \u20b9" + html(r.get("c")) + "</h3><p>For " + html(r.get("e")) + "</p>"
                + "<p>Stand-in page: no payment is taken.</p>"
                + "<a href=\"" + link + "\">I have paid</a></body></html>";
    }

    // ---- lookups and checks ----

    private static void check(boolean ok, String status) {
        if (!ok) {
            throw new Fail(status);
        }
    }

    private User findUser(Req r) {
        return userById(toInt(r.get("a")));
    }

    private User user(Req r) {
        User u = findUser(r);
        check(u != null, "User not found");
        return u;
    }

    /** The user a=userID whose password is a_p. */
    private User authed(Req r) {
        User u = user(r);
        check(passwordMatches(u, r, "a_p"), "Incorrect Password");
        return u;
    }

    private User userById(int id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    private User findByPhone(String phone) {
        return users.stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
    }

    private User byPhone(String phone) {
        User u = findByPhone(phone);
        check(u != null, "Number not registered");
        return u;
    }

    /** A [,] list of the rows for user a=userID, or [] when there is no such user. */
    private String rowsOf(Req r, Function<User, List<Map<String, String>>> rows) {
        User u = findUser(r);
        return u == null ? "[]" : list(rows.apply(u));
    }

    private List<Bid> userBids(User u) {
        return newest(bids.stream().filter(b -> b.userId() == u.id).collect(Collectors.toList()),
                b -> b.date() + b.time() + String.format("%09d", b.id()));
    }

    private static <T> List<T> newest(List<T> items, Function<T, String> when) {
        List<T> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparing(when).reversed());
        return sorted;
    }

    /** a_p and passwords match as sent, with '+' read either as a space or as itself. */
    private static boolean passwordMatches(User u, Req r, String key) {
        return u.password.equals(r.get(key)) || u.password.equals(r.literal.getOrDefault(key, ""));
    }

    /** b = from, c = to (yyyy-MM-dd, both inclusive); empty or "null" means no bound. */
    private static boolean inRange(String date, Req r) {
        String from = r.get("b"), to = r.get("c");
        return (from.isEmpty() || from.equals("null") || date.compareTo(from) >= 0)
                && (to.isEmpty() || to.equals("null") || date.compareTo(to) <= 0);
    }

    private static List<Map<String, String>> ranged(List<Map<String, String>> rows, String key, Req r) {
        return rows.stream().filter(m -> inRange(m.get(key), r)).collect(Collectors.toList());
    }

    private static String today() {
        return LocalDate.now().format(DATE);
    }

    private static String now() {
        return LocalTime.now().format(TIME);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String[] words(String s) {
        return s.trim().isEmpty() ? new String[0] : s.trim().split("\\s+");
    }

    // ---- JSON, HTML and URL text ----

    static Map<String, String> row(String... keysAndValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static String status(String s) {
        return "{\"status\":" + str(s) + "}";
    }

    static String json(Map<String, String> m) {
        return m.entrySet().stream().map(e -> str(e.getKey()) + ":" + str(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    /** The app's list form: a comma after the last element, "[]" when empty. */
    static String list(List<Map<String, String>> rows) {
        return rows.isEmpty() ? "[]" : rows.stream().map(m -> json(m) + ",").collect(Collectors.joining("", "[", "]"));
    }

    /** A plain JSON array. */
    static String array(List<Map<String, String>> rows) {
        return rows.stream().map(OnlyoServer::json).collect(Collectors.joining(",", "[", "]"));
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return sb.append('"').toString();
    }

    /** The first string value of "key" in a JSON text, unescaped; "" if there is none. */
    static String jsonField(String text, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
        if (!m.find()) {
            return "";
        }
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder sb = new StringBuilder();
        while (escape.find()) {
            String e = escape.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("r") ? "\r" : e.equals("t") ? "\t" : e;
            escape.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        return escape.appendTail(sb).toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String url(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** URL-decodes as UTF-8, with '+' as a space or kept as itself; malformed text is kept as sent. */
    static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] placeholderPng() {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 32; i++) {
            image.setRGB(i % 64, i / 64, 0xDAA520);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
