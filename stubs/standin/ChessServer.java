package standin;

import com.garlalia.chessstudio.board.ChessMove;
import com.garlalia.chessstudio.board.ChessPosition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Stand-in for the chess servers the app's OnlineService talks to (a plain-text socket to the
 * account's site, port 23): "freechess.org" with FICS texts, and the second supported site with the
 * texts of OnlineService's second reader thread. It is not a rebuilt server: it lets the app's own
 * code run, and computes every reply from what it was sent and its own state (users, seeks,
 * challenges, games, boards, clocks, history, ratings, lists, messages). Move rules and SAN come from
 * the app's own board model (ChessPosition).
 *
 * Start (from the repository root, after mvn -B -q compile):
 *   java -cp target/classes standin.ChessServer [port [idleSeconds [usersFile]]]
 * Defaults: port 23, 300 s, stubs/standin/users.txt. It listens on 127.0.0.1 (FICS dialect) and
 * 127.0.0.2 (second dialect) only, and stops after idleSeconds without a line from any client.
 * The app keeps its host names: run its JVM with -Djdk.net.hosts.file=stubs/hosts.
 *
 * Users file: "name:password[:bot|:demo]" a line. A bot or demo account is a computer (shown as
 * "Name(C)" in the listings below) that cannot log in. A bot keeps a 5 0 rated seek open when
 * idle, accepts every challenge while idle and every draw/abort/takeback/adjourn request, and
 * answers with a random legal move after 0.5 s; two demo accounts play each other without end (a move every 2 s) so that
 * games/observe have a live game. "guest" gets GuestXXXX (FICS) or guestNNNN (second dialect); any
 * other name is unregistered, plays unrated and is forgotten at logout. Nothing is saved to disk.
 *
 * The two dialects differ only in these texts (the rest is shared):
 *   session start  FICS: "**** Starting FICS session as <name>[(U)] ****"
 *                  second: "Your name for this session will be "<name>"."
 *   date           FICS: "fics% Local time     - <date>", "Server time    - <date>", "GMT            - <date>"
 *                  second: "  (New York time) <date>" (one line; it ends every list)
 *   goodbye        FICS: "Thank you for using the Free Internet Chess server (stand-in)."
 *                  second: " ***           Goodbye!  Thanks for visiting ICC!              ***"
 *   fastest category  FICS "lightning" / "Lightning", second "bullet" / "Bullet"
 *   a guest is let in at once in the second dialect, and after an empty line in FICS.
 *
 * Layouts it emits (columns 1-based for FixedLength; no header lines unless named):
 *   sought   per seek of another user, padded to 75, as OfferVO.toOfferString():
 *            "%3d %4s %-17s %3d %3d %-7s %-10s " + "[white] "|"[black] "|""
 *            id 1-3, elo 5-8, user 10-26, time 28-30, inc 32-34, rated 36-42 (rated|unrated),
 *            category 44-53, colour 55-62; then "<n> ad(s) displayed."
 *            e.g. "  1 ---- RoboRook(C)        5   0 rated   blitz      "
 *   games    "%3d %4s %-11s %4s %-11s [%c%c%c%3d %3d] %3d:%02d - %3d:%02d (%2d-%2d) %c: %2d"
 *            id 1-3, white elo 5-8, white 10-20, black elo 22-25, black 27-37, private 40 (' '),
 *            type 41 (l|b|s), rated 42 (r|u), time 43-45, inc 47-49, white clock 52-57,
 *            black clock 61-66, material 69-73, side to move 76, move number 79-80;
 *            then a blank line and "  <n> game(s) displayed (of <m> in progress)."
 *            e.g. "  1 ---- DemoOne(C)  ---- DemoTwo(C)  [ br  5   0]   4:58 -   4:59 (39-39) W:  2"
 *   history  "History for <user>:", a column header, then per game, oldest first (index = smoves n):
 *            "%2d: %c %4s %c %4s %-13s [%c%c%c%3d %3d] %-3s %-3s %s"
 *            index 1-2, result 5 (+|-|=), my rating 7-10, my colour 12 (W|B), opponent rating
 *            14-17, opponent 19-31, private 34, type 35, rated 36, time 37-39, inc 41-43, ECO 46-48
 *            (---), end 50-52 (Res Mat Fla Agr Sta Dis Rep 50 NM), date 54-79
 *            ("EEE MMM dd, HH:mm z yyyy" in GMT); or "<user> has no history games."
 *            e.g. " 0: + ---- W ---- RoboRook(C)   [ br  5   0] --- Mat Thu Dec 17, 09:06 GMT 2026"
 *   stored   "Stored games for <me>:", a column header, then from 1:
 *            "%2d: %c %-14s %c [%c%c%c%3d %3d] %2d-%2d %c%-3d %-3s %s"
 *            index 1-2, my colour 5, opponent 7-20, opponent online 22 (Y|N), private 25, type 26,
 *            rated 27, time 28-30, inc 32-34, material 37-41, side to move 43, move number 44-46,
 *            ECO 48-50, date 52-77; or "You have no adjourned games."
 *   moves/smoves  "Movelist for game <id>:", blank, "<w> (<r>) vs. <b> (<r>) --- <date>",
 *            "<Rated|Unrated> <category> match, initial time: <t> minutes, increment: <i> seconds.",
 *            blank, "Move  <w> <b>", a dashes line, rows "%3d.  %-7s (m:ss)     %-7s (m:ss)" (time
 *            used per move), then "      {Still in progress} *" or "      {<reason>} <result>".
 *   finger   "Finger of <user>:", blank, "On for: <n> mins   Idle: <n> secs" or "Last disconnected:
 *            <date>", "(playing game <id>: <w> vs. <b>)"; registered: blank, a header, rows
 *            "%-9s %6s %8.1f %7d %7d %7d %7d" [+ " %4d (dd-MMM-yyyy)"] for Blitz, Standard and
 *            Lightning (rating, RD, win, loss, draw, total, best), then notes "%2d: <text>";
 *            otherwise "<user> is NOT a registered player."
 *   pstat <me> <target> /pw|/pb /b <category>: "W|B <target> <category> vs <me> <win> <loss> <draw>",
 *            the games <target> played as White (/pw) or Black (/pb) against <me>, from <target>'s side.
 *   pending  "%4d: <text>" a challenge, or "There are no offers pending to/from other players."
 *   messages "<n>. <from> at <date>: <text>" a message, nothing when there are none.
 *   =<list>  "-- <list> list: <n> names --" then the names on one line.
 *   variables "Variable settings of <user>:", "<name>=<value>" lines, last "Formula: <formula>".
 *   <12>     FICS style 12 with all 33 fields (last: flip, clock ticking, lag 0).
 */
public class ChessServer {

    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    static final String[] CATEGORIES = {"lightning", "blitz", "standard"};
    static final String[] LISTS = {"notify", "noplay", "censor"};
    static final Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static final Map<Integer, Seek> seeks = new TreeMap<>();
    static final Map<Integer, Game> games = new TreeMap<>();
    static final List<Game> stored = new ArrayList<>();
    static final List<Challenge> challenges = new ArrayList<>();
    static final List<ServerSocket> listeners = new ArrayList<>();
    static final Random random = new Random();
    static final long started = System.currentTimeMillis();
    static Timer timer;
    static int nextGame = 1, nextOffer = 1;
    static volatile long lastActivity = System.currentTimeMillis();

    static class User {
        String name, password;
        boolean registered, bot, demo;
        Session session;
        Game game, lastGame, examining;
        User resumeWith;
        String lastOff = "never", formula = "";
        int[][] stats = {{1500, 0, 0, 0, 0}, {1500, 0, 0, 0, 0}, {1500, 0, 0, 0, 0}}; // rating, win, loss, draw, best
        String[] bestOn = new String[3];
        List<Game> history = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        Map<String, List<String>> lists = new HashMap<>();
        Map<String, String> vars = new LinkedHashMap<>();
        String[] notes = new String[10];

        User(String name, String password, boolean registered) {
            this.name = name;
            this.password = password;
            this.registered = registered;
            for (String list : LISTS) lists.put(list, new ArrayList<>());
        }

        void tell(String text) {
            if (session != null) session.send(text);
        }

        boolean computer() {
            return bot || demo;
        }

        boolean online() {
            return session != null || computer();
        }

        boolean fics() {
            return session == null || session.fics;
        }

        String shown() {
            return computer() ? name + "(C)" : name;
        }
    }

    /** Seek terms; a challenge carries them too (colour is then the challenger's). */
    static class Seek {
        int id, t = 5, i = 0, lo = 0, hi = 9999;
        User user;
        boolean rated, manual, formula;
        String colour = "";

        int category() {
            return categoryOf(t, i);
        }
    }

    static class Challenge {
        int id;
        User from, to;
        Seek terms;
    }

    static class Game {
        int id, t, inc, category;
        User white, black, drawBy, abortBy, adjournBy, takebackBy;
        int takebackN;
        boolean rated;
        String wr, br, date = date(), ended, result, reason, code;
        ChessPosition pos = new ChessPosition(START);
        List<String> fens = new ArrayList<>(List.of(START)), sans = new ArrayList<>(), verbose = new ArrayList<>();
        List<Integer> secs = new ArrayList<>();
        List<User> observers = new ArrayList<>();
        long wMs, bMs, lastAt = System.currentTimeMillis();
    }

    static class Session extends Thread {
        final Socket socket;
        final boolean fics;
        final BufferedReader in;
        final PrintWriter out;
        User user;
        long since = System.currentTimeMillis(), idle = since;

        Session(Socket socket, boolean fics) throws IOException {
            this.socket = socket;
            this.fics = fics;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.ISO_8859_1);
            setDaemon(true);
        }

        void send(String text) {
            out.print(text + "\n");
            out.flush();
        }

        void prompt(String text) {
            out.print(text);
            out.flush();
        }

        String read() throws IOException {
            String line = in.readLine();
            if (line == null) throw new IOException("closed");
            lastActivity = idle = System.currentTimeMillis();
            return line.trim();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            try {
                if (login(this)) {
                    while (true) command(this, read());
                }
            } catch (IOException e) {
            } finally {
                logout(this);
                close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 23;
        long idle = (args.length > 1 ? Long.parseLong(args[1]) : 300) * 1000;
        String file = args.length > 2 ? args[2] : "stubs/standin/users.txt";
        synchronized (ChessServer.class) {
            users.clear();
            seeks.clear();
            games.clear();
            stored.clear();
            challenges.clear();
            for (String line : Files.readAllLines(Paths.get(file))) {
                String[] f = line.trim().split(":", -1);
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                User u = new User(f[0], f.length > 1 ? f[1] : "", true);
                u.bot = f.length > 2 && f[2].equals("bot");
                u.demo = f.length > 2 && f[2].equals("demo");
                users.put(u.name, u);
                botSeek(u);
            }
            timer = new Timer(true);
            listen("127.0.0.1", port, true);
            listen("127.0.0.2", port, false);
            timer.schedule(new TimerTask() {
                public void run() {
                    tick();
                }
            }, 500, 500);
            startDemo();
        }
        lastActivity = System.currentTimeMillis();
        System.out.println("Stand-in chess server: 127.0.0.1:" + port + " (FICS texts), 127.0.0.2:" + port + " (second dialect), users from " + file);
        while (System.currentTimeMillis() - lastActivity < idle) Thread.sleep(1000);
        synchronized (ChessServer.class) {
            timer.cancel();
            for (ServerSocket s : listeners) s.close();
            listeners.clear();
            for (User u : users.values()) if (u.session != null) u.session.close();
        }
        System.out.println("Stand-in chess server: idle for " + idle / 1000 + " s, stopped.");
    }

    static void listen(String host, int port, boolean fics) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        listeners.add(server);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    lastActivity = System.currentTimeMillis();
                    new Session(socket, fics).start();
                }
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- login and logout

    static boolean login(Session s) throws IOException {
        s.socket.setSoTimeout(60000);
        try {
            while (true) {
                s.prompt("login: ");
                String name = s.read();
                User u;
                if (name.equalsIgnoreCase("guest")) {
                    synchronized (ChessServer.class) {
                        do {
                            name = s.fics ? "Guest" + letters(4) : "guest" + (1000 + random.nextInt(9000));
                        } while (users.containsKey(name));
                        u = new User(name, null, false);
                        users.put(name, u);
                        u.session = s;
                        s.user = u;
                    }
                    if (s.fics) {
                        s.send("Logging you in as \"" + name + "\"; you may use this name to play unrated games.");
                        s.prompt("Press return to enter the server as \"" + name + "\":");
                        while (!s.read().isEmpty()) ;
                    }
                } else if (!name.matches("[A-Za-z]{3,17}")) {
                    s.send("Sorry, names are 3 to 17 letters.");
                    continue;
                } else {
                    synchronized (ChessServer.class) {
                        u = users.get(name);
                    }
                    if (u != null && u.registered) {
                        s.send("\"" + u.name + "\" is a registered name.  If it is yours, type the password.");
                        s.prompt("password: ");
                        String password = s.read();
                        if (u.password.isEmpty() || !u.password.equals(password)) {
                            s.send("\n**** Invalid password! ****\n");
                            return false;
                        }
                    } else if (u != null) {
                        s.send("Sorry, " + u.name + " is already logged in.");
                        continue;
                    } else {
                        s.send("\"" + name + "\" is not a registered name.  You may use this name to play unrated games.");
                        s.prompt("Press return to enter the server as \"" + name + "\":");
                        while (!s.read().isEmpty()) ;
                        synchronized (ChessServer.class) {
                            if (users.containsKey(name)) {
                                s.send("Sorry, " + name + " is already logged in.");
                                continue;
                            }
                            u = new User(name, null, false);
                            users.put(name, u);
                        }
                    }
                }
                s.socket.setSoTimeout(0);
                arrive(s, u);
                return true;
            }
        } catch (SocketTimeoutException e) {
            s.send("\n**** LOGIN TIMEOUT ****");
            return false;
        }
    }

    static synchronized void arrive(Session s, User u) {
        Session old = u.session;
        if (old != null && old != s) {
            old.send("\n**** " + u.name + " has arrived - you can't both be logged in. ****");
            logout(old);
            old.close();
        }
        u.session = s;
        s.user = u;
        s.send(s.fics ? "\n**** Starting FICS session as " + u.name + (u.registered ? "" : "(U)") + " ****\n"
                : "\nYour name for this session will be \"" + u.name + "\".\n");
        List<String> present = new ArrayList<>();
        for (String n : u.lists.get("notify")) if (users.containsKey(n) && users.get(n).online()) present.add(n);
        if (!present.isEmpty()) s.send("Present company includes: " + String.join(" ", present) + ".");
        for (User o : users.values()) if (o != u && listed(o, "notify", u.name)) o.tell("\nNotification: " + u.name + " has arrived.");
    }

    static synchronized void logout(Session s) {
        User u = s.user;
        if (u == null) return;
        s.user = null;
        if (u.session != s) return;
        u.session = null;
        u.lastOff = date();
        if (u.game != null) end(u.game, u.game.white == u ? "0-1" : "1-0", u.name + " forfeits by disconnection", "Dis");
        seeks.values().removeIf(k -> k.user == u);
        for (Challenge c : new ArrayList<>(challenges)) {
            if (c.from == u || c.to == u) challenges.remove(c);
            if (c.from == u) c.to.tell("\nChallenge from " + u.name + " removed.");
        }
        for (Game g : games.values()) g.observers.remove(u);
        u.examining = null;
        for (User o : users.values()) if (listed(o, "notify", u.name)) o.tell("\nNotification: " + u.name + " has departed.");
        if (!u.registered) users.remove(u.name);
    }

    // ---------------------------------------------------------------- commands

    static synchronized void command(Session s, String line) {
        User u = s.user;
        if (line.isEmpty() || u == null) return;
        String[] w = line.split("\\s+");
        String cmd = w[0].toLowerCase();
        String rest = line.substring(w[0].length()).trim();
        switch (cmd) {
            case "date": s.send(dateText(s.fics)); break;
            case "finger": case "full_finger": finger(s, w.length > 1 ? w[1] : u.name); break;
            case "pstat": pstat(s, w); break;
            case "sought": sought(s); break;
            case "seek": seek(u, w); break;
            case "unseek": unseek(u, w); break;
            case "play": play(u, w); break;
            case "challenge": case "match": challenge(u, w); break;
            case "accept": accept(u, w); break;
            case "decline": decline(u, w); break;
            case "pending": pending(u); break;
            case "games": gameList(s, rest); break;
            case "observe": observe(u, rest); break;
            case "unobserve": unobserve(u, rest); break;
            case "refresh": refresh(u); break;
            case "moves": moves(u, rest); break;
            case "smoves": smoves(s, w); break;
            case "history": history(s, w.length > 1 ? w[1] : u.name); break;
            case "stored": storedList(u); break;
            case "examine": examine(u, w); break;
            case "unexamine": case "unex": u.tell(u.examining == null ? "You are not examining any games." : "You are no longer examining game " + u.examining.id + "."); u.examining = null; break;
            case "say": say(u, rest); break;
            case "message": message(u, line.split("\\s+", 3)); break;
            case "messages": messages(u); break;
            case "clearmessage": clearMessage(u, rest); break;
            case "variables": variables(s, w.length > 1 ? w[1] : u.name); break;
            case "set": set(u, line.split("\\s+", 3)); break;
            case "time": time(u); break;
            case "resign": case "draw": case "abort": case "adjourn": case "takeback": case "flag": gameRequest(u, cmd, w); break;
            case "resume": resume(u); break;
            case "quit": case "logout":
                s.send(s.fics ? "\nThank you for using the Free Internet Chess server (stand-in).\n" : "\n ***           Goodbye!  Thanks for visiting ICC!              ***\n");
                s.close();
                break;
            default:
                if (cmd.startsWith("=")) showList(s, u, cmd.substring(1));
                else if ((cmd.startsWith("+") || cmd.startsWith("-")) && cmd.length() > 1) editList(u, cmd, w);
                else if (w.length == 1 && w[0].matches("[a-h][1-8][-x]?[a-h][1-8]=?[qrbnQRBN]?|[KQRBN]?[a-h]?[1-8]?x?[a-h][1-8](=?[QRBNqrbn])?[+#!?]*|[oO0]-[oO0](-[oO0])?[+#]?")) move(u, w[0]);
                else s.send(w[0] + ": Command not found.");
        }
    }

    static void finger(Session s, String name) {
        User t = find(name);
        if (t == null) {
            s.send("There is no player matching the name " + name + ".");
            return;
        }
        long now = System.currentTimeMillis();
        StringBuilder b = new StringBuilder("Finger of " + t.name + ":\n\n");
        if (t.online()) {
            long since = t.session == null ? started : t.session.since;
            b.append("On for: ").append((now - since) / 60000).append(" mins   Idle: ").append(t.session == null ? 0 : (now - t.session.idle) / 1000).append(" secs\n");
        } else {
            b.append("Last disconnected: ").append(t.lastOff).append("\n");
        }
        if (t.game != null) b.append("(playing game ").append(t.game.id).append(": ").append(t.game.white.name).append(" vs. ").append(t.game.black.name).append(")\n");
        if (!t.registered) {
            b.append("\n").append(t.name).append(" is NOT a registered player.");
        } else {
            b.append("\n          rating     RD      win    loss    draw   total   best\n");
            for (int c : new int[]{1, 2, 0}) {
                int[] r = t.stats[c];
                int n = r[1] + r[2] + r[3];
                b.append(String.format(Locale.US, "%-9s %6s %8.1f %7d %7d %7d %7d", capital(categoryName(c, s.fics)), rating(t, c), 350 / Math.sqrt(1 + n), r[1], r[2], r[3], n));
                if (n > 0) b.append(String.format(" %4d (%s)", r[4], t.bestOn[c]));
                b.append("\n");
            }
            for (int i = 0; i < 10; i++) {
                if (t.notes[i] != null) b.append(String.format("\n%2d: %s", i + 1, t.notes[i]));
            }
        }
        s.send(b.toString());
    }

    static void pstat(Session s, String[] w) {
        if (w.length < 6) {
            s.send("Usage: pstat <player> <opponent> /pw|/pb /b <category>");
            return;
        }
        User me = find(w[1]), t = find(w[2]);
        if (me == null || t == null) {
            s.send("There is no player matching the name " + (me == null ? w[1] : w[2]) + ".");
            return;
        }
        boolean white = w[3].equalsIgnoreCase("/pw");
        int[] n = new int[3];
        for (Game g : t.history) {
            if (g.category == categoryIndex(w[5]) && (white ? g.white == t && g.black == me : g.black == t && g.white == me)) {
                n[g.result.equals("1/2-1/2") ? 2 : g.result.equals("1-0") == white ? 0 : 1]++;
            }
        }
        s.send((white ? "W " : "B ") + t.name + " " + w[5] + " vs " + me.name + " " + n[0] + " " + n[1] + " " + n[2]);
    }

    static void sought(Session s) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Seek k : seeks.values()) {
            if (k.user == s.user) continue;
            String row = String.format("%3d %4s %-17s %3d %3d %-7s %-10s %s", k.id, rating(k.user, k.category()), k.user.shown(), k.t, k.i,
                    k.rated ? "rated" : "unrated", categoryName(k.category(), s.fics), k.colour.isEmpty() ? "" : "[" + k.colour + "] ");
            b.append(String.format("%-75s", row)).append("\n");
            n++;
        }
        s.send(b + "" + n + (n == 1 ? " ad" : " ads") + " displayed.");
    }

    /** Reads seek or challenge terms from w[from..] by their shape; null (and a message) on a bad term. */
    static Seek terms(User u, String[] w, int from) {
        Seek k = new Seek();
        k.user = u;
        k.rated = u.registered;
        int numbers = 0;
        for (int j = from; j < w.length; j++) {
            String a = w[j].toLowerCase();
            if (a.matches("\\d{1,3}")) {
                if (numbers++ == 0) k.t = Integer.parseInt(a);
                else k.i = Integer.parseInt(a);
            } else if (a.matches("\\d+-\\d+")) {
                k.lo = Integer.parseInt(a.substring(0, a.indexOf('-')));
                k.hi = Integer.parseInt(a.substring(a.indexOf('-') + 1));
            } else if (a.equals("rated") || a.equals("r") || a.equals("unrated") || a.equals("u")) {
                k.rated = a.startsWith("r");
            } else if (a.equals("white") || a.equals("black")) {
                k.colour = a;
            } else if (a.equals("auto") || a.equals("a") || a.equals("m") || a.equals("f")) {
                k.manual |= a.equals("m");
                k.formula |= a.equals("f");
            } else {
                u.tell("Unknown term: " + w[j]);
                return null;
            }
        }
        if (k.t == 0 && k.i == 0) {
            u.tell("Untimed games are not played here.");
            return null;
        }
        if (k.rated && !u.registered) {
            k.rated = false;
            u.tell("Unregistered players play unrated games only.");
        }
        return k;
    }

    static void seek(User u, String[] w) {
        Seek k = terms(u, w, 1);
        if (k == null) return;
        post(k);
        int others = 0;
        for (User o : users.values()) if (o != u && o.session != null) others++;
        u.tell("Your seek has been posted with index " + k.id + ".");
        u.tell("(" + others + " player(s) saw the seek.)");
    }

    static void post(Seek k) {
        k.id = 1;
        while (seeks.containsKey(k.id)) k.id++;
        seeks.put(k.id, k);
    }

    static void unseek(User u, String[] w) {
        List<Seek> mine = new ArrayList<>();
        for (Seek k : seeks.values()) if (k.user == u && (w.length < 2 || w[1].equals(String.valueOf(k.id)))) mine.add(k);
        if (mine.isEmpty()) u.tell(w.length < 2 ? "You have no active seeks." : "You have no seek " + w[1] + ".");
        for (Seek k : mine) {
            seeks.remove(k.id);
            u.tell("Your seek " + k.id + " has been removed.");
        }
    }

    static void play(User u, String[] w) {
        Seek k = w.length > 1 && w[1].matches("\\d{1,4}") ? seeks.get(Integer.parseInt(w[1])) : null;
        if (k == null || k.user == u) {
            u.tell("That seek is not available.");
            return;
        }
        if (u.game != null) {
            u.tell("You are playing a game.");
            return;
        }
        int r = u.stats[k.category()][0];
        if (u.registered && (r < k.lo || r > k.hi)) {
            u.tell("Your rating " + r + " is outside the seek's range " + k.lo + "-" + k.hi + ".");
            return;
        }
        if (k.manual) {
            Seek terms = new Seek();
            terms.t = k.t;
            terms.i = k.i;
            terms.rated = k.rated;
            terms.colour = k.colour.equals("white") ? "black" : k.colour.equals("black") ? "white" : "";
            issue(u, k.user, terms);
        } else {
            seeks.remove(k.id);
            boolean seekerWhite = k.colour.isEmpty() ? random.nextBoolean() : k.colour.equals("white");
            startGame(seekerWhite ? k.user : u, seekerWhite ? u : k.user, k.t, k.i, k.rated);
        }
    }

    static void challenge(User u, String[] w) {
        User t = w.length > 1 ? find(w[1]) : null;
        if (t == null || !t.online()) {
            u.tell((w.length > 1 ? w[1] : "Nobody") + " is not logged in.");
        } else if (t == u) {
            u.tell("You can't challenge yourself.");
        } else if (u.game != null) {
            u.tell("You are playing a game.");
        } else if (listed(t, "noplay", u.name)) {
            u.tell("You are on " + t.name + "'s noplay list.");
        } else if (t.demo || (t.bot && t.game != null)) {
            u.tell(t.name + " is not open for a match.");
        } else {
            Seek k = terms(u, w, 2);
            if (k != null) issue(u, t, k);
        }
    }

    static void issue(User from, User to, Seek terms) {
        challenges.removeIf(c -> c.from == from && c.to == to);
        Challenge c = new Challenge();
        c.id = nextOffer++;
        c.from = from;
        c.to = to;
        c.terms = terms;
        from.tell("Issuing: " + challengeText(c, from.fics()));
        if (to.bot) {
            startChallenge(c);
            return;
        }
        challenges.add(c);
        to.tell("\nChallenge: " + challengeText(c, to.fics()));
    }

    static String challengeText(Challenge c, boolean fics) {
        int cat = c.terms.category();
        return c.from.name + " (" + rating(c.from, cat) + ") " + c.to.name + " (" + rating(c.to, cat) + ") " + (c.terms.rated ? "rated" : "unrated")
                + " " + categoryName(cat, fics) + " " + c.terms.t + " " + c.terms.i + ".";
    }

    static void startChallenge(Challenge c) {
        boolean fromWhite = c.terms.colour.isEmpty() ? random.nextBoolean() : c.terms.colour.equals("white");
        startGame(fromWhite ? c.from : c.to, fromWhite ? c.to : c.from, c.terms.t, c.terms.i, c.terms.rated);
    }

    static Challenge challengeTo(User u, String[] w) {
        for (Challenge c : challenges) if (c.to == u && (w.length < 2 || c.from.name.equalsIgnoreCase(handle(w[1])))) return c;
        return null;
    }

    static void accept(User u, String[] w) {
        Game g = u.game;
        if (w.length < 2 && g != null) {
            User o = g.white == u ? g.black : g.white;
            String kind = g.drawBy == o ? "draw" : g.abortBy == o ? "abort" : g.adjournBy == o ? "adjourn" : g.takebackBy == o ? "takeback" : null;
            if (kind != null) {
                gameRequest(u, kind, new String[]{kind, String.valueOf(g.takebackN)});
                return;
            }
        }
        Challenge c = challengeTo(u, w);
        if (c == null) {
            u.tell("There are no offers pending" + (w.length > 1 ? " from " + w[1] : "") + ".");
        } else if (u.game != null) {
            u.tell("You are playing a game.");
        } else if (c.from.game != null) {
            u.tell(c.from.name + " is playing a game.");
        } else {
            challenges.remove(c);
            startChallenge(c);
        }
    }

    static void decline(User u, String[] w) {
        Challenge c = challengeTo(u, w);
        if (c == null) {
            u.tell("There are no offers pending" + (w.length > 1 ? " from " + w[1] : "") + ".");
            return;
        }
        challenges.remove(c);
        u.tell("You decline the challenge from " + c.from.name + ".");
        c.from.tell("\n" + u.name + " declines the challenge.");
    }

    static void pending(User u) {
        StringBuilder to = new StringBuilder(), from = new StringBuilder();
        for (Challenge c : challenges) {
            if (c.from == u) to.append(String.format("%4d: You are offering %s a challenge: %s\n", c.id, c.to.name, challengeText(c, u.fics())));
            if (c.to == u) from.append(String.format("%4d: %s is offering a challenge: %s\n", c.id, c.from.name, challengeText(c, u.fics())));
        }
        u.tell((to.length() == 0 ? "There are no offers pending to other players.\n" : "Offers to other players:\n\n" + to)
                + (from.length() == 0 ? "There are no offers pending from other players." : "\nOffers from other players:\n\n" + from));
    }

    // ---------------------------------------------------------------- games

    static void startGame(User white, User black, int t, int inc, boolean rated) {
        if (rated && !(white.registered && black.registered)) {
            rated = false;
            white.tell("The game will be unrated: only registered players play rated games.");
            black.tell("The game will be unrated: only registered players play rated games.");
        }
        for (User p : new User[]{white, black}) {
            seeks.values().removeIf(k -> k.user == p);
            for (Challenge c : new ArrayList<>(challenges)) {
                if (c.from != p) continue;
                challenges.remove(c);
                c.to.tell("\nChallenge from " + p.name + " removed.");
            }
        }
        Game g = new Game();
        g.id = nextGame++;
        g.white = white;
        g.black = black;
        g.t = t;
        g.inc = inc;
        g.rated = rated;
        g.wMs = g.bMs = t * 60000L;
        g.category = categoryOf(t, inc);
        g.wr = rating(white, g.category);
        g.br = rating(black, g.category);
        begin(g, "Creating");
    }

    /** Sends the game start (or continuation) to both players, then the board. */
    static void begin(Game g, String how) {
        games.put(g.id, g);
        g.lastAt = System.currentTimeMillis();
        for (User p : new User[]{g.white, g.black}) {
            p.game = p.lastGame = g;
            p.tell("\nCreating: " + describe(g, p.fics()));
            p.tell("{Game " + g.id + " (" + g.white.name + " vs. " + g.black.name + ") " + how + " " + (g.rated ? "rated" : "unrated") + " "
                    + categoryName(g.category, p.fics()) + " match.}");
        }
        sendBoard(g);
        botTurn(g);
    }

    static String describe(Game g, boolean fics) {
        return g.white.name + " (" + g.wr + ") " + g.black.name + " (" + g.br + ") " + (g.rated ? "rated" : "unrated") + " "
                + categoryName(g.category, fics) + " " + g.t + " " + g.inc;
    }

    static void sendBoard(Game g) {
        g.white.tell(style12(g, g.white));
        g.black.tell(style12(g, g.black));
        for (User o : g.observers) o.tell(style12(g, o));
    }

    static String style12(Game g, User to) {
        ChessPosition p = g.pos;
        String[] fen = p.toString().split(" ");
        StringBuilder b = new StringBuilder("<12>");
        for (int r = 0; r < 8; r++) {
            b.append(' ');
            for (int c = 0; c < 8; c++) b.append(p.get(r * 8 + c));
        }
        boolean wm = p.isWhitesMove();
        int relation = to.examining == g ? 2 : to == g.white ? (wm ? 1 : -1) : to == g.black ? (wm ? -1 : 1) : 0;
        int n = g.sans.size();
        b.append(wm ? " W " : " B ").append(fen[3].equals("-") ? -1 : fen[3].charAt(0) - 'a');
        for (char right : "KQkq".toCharArray()) b.append(' ').append(fen[2].indexOf(right) >= 0 ? 1 : 0);
        b.append(' ').append(fen[4]).append(' ').append(g.id).append(' ').append(g.white.name).append(' ').append(g.black.name)
                .append(' ').append(relation).append(' ').append(g.t).append(' ').append(g.inc)
                .append(' ').append(material(p, true)).append(' ').append(material(p, false))
                .append(' ').append(left(g, true) / 1000).append(' ').append(left(g, false) / 1000).append(' ').append(fen[5])
                .append(' ').append(n == 0 ? "none" : g.verbose.get(n - 1)).append(' ').append(minutes(n == 0 ? 0 : g.secs.get(n - 1)))
                .append(' ').append(n == 0 ? "none" : g.sans.get(n - 1)).append(' ').append(to == g.black && relation != 2 ? 1 : 0)
                .append(' ').append(games.get(g.id) == g ? 1 : 0).append(" 0");
        return b.toString();
    }

    /** Remaining clock of one side in ms, with the running time of the side to move taken off. */
    static long left(Game g, boolean white) {
        long ms = white ? g.wMs : g.bMs;
        if (games.get(g.id) == g && g.pos.isWhitesMove() == white) ms -= System.currentTimeMillis() - g.lastAt;
        return Math.max(0, ms);
    }

    static int material(ChessPosition p, boolean white) {
        int sum = 0;
        for (int i = 0; i < 64; i++) {
            char c = p.get(i);
            if (c != '-' && Character.isUpperCase(c) == white) sum += new int[]{1, 3, 3, 5, 9, 0}["PNBRQK".indexOf(Character.toUpperCase(c))];
        }
        return sum;
    }

    static void move(User u, String text) {
        Game g = u.game;
        if (g == null) {
            u.tell("You are not playing a game.");
        } else if ((g.white == u) != g.pos.isWhitesMove()) {
            u.tell("It is not your move.");
        } else {
            for (ChessMove m : legalMoves(g.pos)) {
                if (matches(g.pos, m, text)) {
                    play(g, m);
                    return;
                }
            }
            u.tell("Illegal move (" + text + ").");
        }
    }

    static List<ChessMove> legalMoves(ChessPosition p) {
        List<ChessMove> list = new ArrayList<>();
        boolean w = p.isWhitesMove();
        for (int from = 0; from < 64; from++) {
            char c = p.get(from);
            if (c == '-' || Character.isUpperCase(c) != w) continue;
            for (int to = 0; to < 64; to++) {
                if (!p.isLegal(new ChessMove(from, to, '\0', w), null, w)) continue;
                if (Character.toUpperCase(c) == 'P' && (to < 8 || to > 55)) {
                    for (char q : "qrbn".toCharArray()) list.add(new ChessMove(from, to, q, w));
                } else {
                    list.add(new ChessMove(from, to, '\0', w));
                }
            }
        }
        return list;
    }

    /** Coordinate forms (e2e4, e2-e4, e7e8=q, e7e8 for a queen) or SAN (Nf3, exd5, O-O, 0-0, e8=Q+). */
    static boolean matches(ChessPosition p, ChessMove m, String text) {
        String t = text.replaceAll("[-=+#!?x]", "");
        String coord = square(m.getSourceSquare()) + square(m.getDestSquare());
        char promo = m.getPromotionChar();
        if (t.equalsIgnoreCase(coord + (promo == 0 ? "" : "" + promo)) || (promo == 'q' && t.equalsIgnoreCase(coord))) return true;
        String san = p.clone().moveThePiece(m).replaceAll("[-=+#!?x]", "");
        t = t.replace('0', 'O').replace('o', 'O');
        return !t.isEmpty() && t.charAt(0) == san.charAt(0) && t.substring(1).equalsIgnoreCase(san.substring(1));
    }

    static void play(Game g, ChessMove m) {
        long now = System.currentTimeMillis();
        boolean white = g.pos.isWhitesMove();
        long left = left(g, white);
        if (left <= 0) {
            flagged(g, white);
            return;
        }
        if (white) g.wMs = left + g.inc * 1000L;
        else g.bMs = left + g.inc * 1000L;
        int from = m.getSourceSquare(), to = m.getDestSquare();
        char piece = Character.toUpperCase(g.pos.get(from));
        String san = g.pos.moveThePiece(m);
        g.pos.sideTurn();
        g.sans.add(san);
        g.verbose.add(san.startsWith("O-O-O") ? "o-o-o" : san.startsWith("O-O") ? "o-o"
                : piece + "/" + square(from) + "-" + square(to) + (san.contains("=") ? san.substring(san.indexOf('='), san.indexOf('=') + 2) : ""));
        g.secs.add((int) ((now - g.lastAt) / 1000));
        g.lastAt = now;
        g.fens.add(g.pos.toString());
        g.drawBy = g.abortBy = g.adjournBy = g.takebackBy = null;
        sendBoard(g);
        ChessPosition p = g.pos;
        boolean wm = p.isWhitesMove();
        String[] fen = p.toString().split(" ");
        if (!(wm ? p.doesWhiteHaveLegalMoves(null) : p.doesBlackHaveLegalMoves(null))) {
            if (wm ? p.isWhiteInCheck() : p.isBlackInCheck()) end(g, wm ? "0-1" : "1-0", (wm ? g.white : g.black).name + " checkmated", "Mat");
            else end(g, "1/2-1/2", "Game drawn by stalemate", "Sta");
        } else if (fen[0].replaceAll("[^NBRQPnbrqp]", "").matches("[NBnb]?")) {
            end(g, "1/2-1/2", "Neither player has mating material", "NM");
        } else if (Integer.parseInt(fen[4]) >= 100) {
            end(g, "1/2-1/2", "Game drawn by the 50 move rule", "50");
        } else if (repetitions(g) >= 3) {
            end(g, "1/2-1/2", "Game drawn by repetition", "Rep");
        } else {
            botTurn(g);
        }
    }

    static int repetitions(Game g) {
        String now = g.fens.get(g.fens.size() - 1);
        int n = 0;
        for (String f : g.fens) if (f.substring(0, f.lastIndexOf(' ', f.lastIndexOf(' ') - 1)).equals(now.substring(0, now.lastIndexOf(' ', now.lastIndexOf(' ') - 1)))) n++;
        return n;
    }

    static void flagged(Game g, boolean white) {
        end(g, white ? "0-1" : "1-0", (white ? g.white : g.black).name + " forfeits on time", "Fla");
    }

    static synchronized void tick() {
        for (Game g : new ArrayList<>(games.values())) {
            if (left(g, g.pos.isWhitesMove()) <= 0) flagged(g, g.pos.isWhitesMove());
        }
    }

    static void end(Game g, String result, String reason, String code) {
        games.remove(g.id);
        g.result = result;
        g.reason = reason;
        g.code = code;
        g.ended = date();
        g.white.game = g.black.game = null;
        String line = "\n{Game " + g.id + " (" + g.white.name + " vs. " + g.black.name + ") " + reason + "} " + result;
        g.white.tell(line);
        g.black.tell(line);
        for (User o : g.observers) o.tell(line);
        g.observers.clear();
        if (!result.equals("*")) {
            if (g.rated) rate(g, result.equals("1-0") ? 1 : result.equals("0-1") ? 0 : 0.5);
            for (User p : new User[]{g.white, g.black}) {
                p.history.add(g);
                if (p.history.size() > 100) p.history.remove(0);
            }
        }
        botSeek(g.white);
        botSeek(g.black);
        if (g.white.demo && g.black.demo) {
            timer.schedule(new TimerTask() {
                public void run() {
                    startDemo();
                }
            }, 5000);
        }
    }

    /** Elo with K=32; the counts and the best rating go to the game's category. */
    static void rate(Game g, double whiteScore) {
        int[] w = g.white.stats[g.category], b = g.black.stats[g.category];
        int change = (int) Math.round(32 * (whiteScore - 1 / (1 + Math.pow(10, (b[0] - w[0]) / 400.0))));
        for (User p : new User[]{g.white, g.black}) {
            int[] r = p.stats[g.category];
            double score = p == g.white ? whiteScore : 1 - whiteScore;
            int old = r[0];
            r[0] += p == g.white ? change : -change;
            r[score == 1 ? 1 : score == 0 ? 2 : 3]++;
            if (r[0] > r[4] || p.bestOn[g.category] == null) {
                r[4] = r[0];
                p.bestOn[g.category] = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date());
            }
            p.tell(capital(categoryName(g.category, p.fics())) + " rating adjustment: " + old + " --> " + r[0]);
        }
    }

    static void gameRequest(User u, String kind, String[] w) {
        Game g = u.game;
        if (g == null) {
            u.tell("You are not playing a game.");
            return;
        }
        User o = g.white == u ? g.black : g.white;
        switch (kind) {
            case "resign":
                end(g, g.white == u ? "0-1" : "1-0", u.name + " resigns", "Res");
                break;
            case "flag":
                if (left(g, o == g.white) <= 0) flagged(g, o == g.white);
                else u.tell("Your opponent is not out of time.");
                break;
            case "draw":
                if (g.drawBy == o || o.computer()) {
                    end(g, "1/2-1/2", "Game drawn by mutual agreement", "Agr");
                } else {
                    g.drawBy = u;
                    o.tell("\n" + u.name + " offers you a draw.");
                    u.tell("Draw request sent.");
                }
                break;
            case "abort":
                if (g.sans.isEmpty() || g.abortBy == o || o.computer()) {
                    end(g, "*", g.sans.isEmpty() ? "Game aborted on move 1" : "Game aborted by mutual agreement", "Abo");
                } else {
                    g.abortBy = u;
                    o.tell("\n" + u.name + " would like to abort the game; type \"abort\" to accept.");
                    u.tell("Abort request sent.");
                }
                break;
            case "adjourn":
                if (g.adjournBy == o || o.computer()) {
                    end(g, "*", "Game adjourned by mutual agreement", "Adj");
                    stored.add(g);
                } else {
                    g.adjournBy = u;
                    o.tell("\n" + u.name + " would like to adjourn the game; type \"adjourn\" to accept.");
                    u.tell("Adjourn request sent.");
                }
                break;
            default:
                int n = w.length > 1 && w[1].matches("\\d{1,3}") ? Integer.parseInt(w[1]) : 1;
                if (n < 1 || n > g.sans.size()) {
                    u.tell("There are only " + g.sans.size() + " half moves in your game.");
                } else if ((g.takebackBy == o && g.takebackN == n) || o.computer()) {
                    for (int j = 0; j < n; j++) {
                        for (List<?> list : Arrays.asList(g.sans, g.verbose, g.secs)) list.remove(list.size() - 1);
                        g.fens.remove(g.fens.size() - 1);
                    }
                    g.pos = new ChessPosition(g.fens.get(g.fens.size() - 1));
                    g.lastAt = System.currentTimeMillis();
                    g.takebackBy = null;
                    sendBoard(g);
                    botTurn(g);
                } else {
                    g.takebackBy = u;
                    g.takebackN = n;
                    o.tell("\n" + u.name + " would like to take back " + n + " half move(s).");
                    u.tell("Takeback request sent.");
                }
        }
    }

    static void resume(User u) {
        boolean any = false;
        for (Game g : stored) {
            if (g.white != u && g.black != u) continue;
            any = true;
            User o = g.white == u ? g.black : g.white;
            if (!o.online() || o.game != null || u.game != null) continue;
            if (o.computer() || o.resumeWith == u) {
                stored.remove(g);
                o.resumeWith = u.resumeWith = null;
                g.id = nextGame++;
                g.result = g.reason = g.code = null;
                begin(g, "Continuing");
            } else {
                u.resumeWith = o;
                o.tell("\n" + u.name + " would like to resume your adjourned game; type \"resume\" to accept.");
                u.tell("Resume request sent to " + o.name + ".");
            }
            return;
        }
        u.tell(any ? "There are no players from your adjourned games online." : "You have no adjourned games.");
    }

    static void botTurn(Game g) {
        User p = g.pos.isWhitesMove() ? g.white : g.black;
        if (!p.computer()) return;
        int ply = g.sans.size();
        timer.schedule(new TimerTask() {
            public void run() {
                botMove(g, ply);
            }
        }, p.demo ? 2000 : 500);
    }

    static synchronized void botMove(Game g, int ply) {
        if (games.get(g.id) != g || g.sans.size() != ply) return;
        List<ChessMove> moves = legalMoves(g.pos);
        play(g, moves.get(random.nextInt(moves.size())));
    }

    static void botSeek(User b) {
        if (!b.bot || b.game != null) return;
        for (Seek k : seeks.values()) if (k.user == b) return;
        Seek k = new Seek();
        k.user = b;
        k.rated = true;
        post(k);
    }

    static synchronized void startDemo() {
        List<User> idle = new ArrayList<>();
        for (User u : users.values()) if (u.demo && u.game == null) idle.add(u);
        if (idle.size() < 2) return;
        boolean swap = random.nextBoolean();
        startGame(idle.get(swap ? 1 : 0), idle.get(swap ? 0 : 1), 5, 0, true);
    }

    // ---------------------------------------------------------------- game listings

    static Game gameOf(User u) {
        if (u.game != null) return u.game;
        for (Game g : games.values()) if (g.observers.contains(u)) return g;
        return u.examining;
    }

    static Game findGame(String arg) {
        for (Game g : games.values()) {
            if (arg.equals(String.valueOf(g.id)) || g.white.name.equalsIgnoreCase(handle(arg)) || g.black.name.equalsIgnoreCase(handle(arg))) return g;
        }
        return null;
    }

    static void gameList(Session s, String arg) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Game g : games.values()) {
            if (arg.startsWith("/") ? arg.indexOf("lbs".charAt(g.category)) < 0 : !arg.isEmpty() && findGame(arg) != g) continue;
            long wl = left(g, true) / 1000, bl = left(g, false) / 1000;
            b.append(String.format("%3d %4s %-11.11s %4s %-11.11s [ %c%c%3d %3d] %3d:%02d - %3d:%02d (%2d-%2d) %c: %2d\n", g.id, g.wr, g.white.shown(), g.br,
                    g.black.shown(), "lbs".charAt(g.category), g.rated ? 'r' : 'u', g.t, g.inc, wl / 60, wl % 60, bl / 60, bl % 60,
                    material(g.pos, true), material(g.pos, false), g.pos.isWhitesMove() ? 'W' : 'B', g.pos.moveIndex));
            n++;
        }
        s.send(b + "\n  " + n + " game" + (n == 1 ? "" : "s") + " displayed (of " + games.size() + " in progress).");
    }

    static void observe(User u, String arg) {
        Game g = findGame(arg);
        if (g == null) {
            u.tell("There is no such game.");
        } else if (g.white == u || g.black == u || g.observers.contains(u)) {
            u.tell("You are already playing or observing game " + g.id + ".");
        } else {
            g.observers.add(u);
            u.tell("You are now observing game " + g.id + ".");
            u.tell("Game " + g.id + ": " + describe(g, u.fics()));
            u.tell(style12(g, u));
        }
    }

    static void unobserve(User u, String arg) {
        boolean any = false;
        for (Game g : games.values()) {
            if ((arg.isEmpty() || findGame(arg) == g) && g.observers.remove(u)) {
                u.tell("Removing game " + g.id + " from observation list.");
                any = true;
            }
        }
        if (!any) u.tell("You are not observing " + (arg.isEmpty() ? "any games." : "game " + arg + "."));
    }

    static void refresh(User u) {
        Game g = gameOf(u);
        u.tell(g == null ? "You are neither playing, observing nor examining a game." : style12(g, u));
    }

    static void time(User u) {
        Game g = gameOf(u);
        if (g == null) {
            u.tell("You are not playing or observing a game.");
            return;
        }
        long wl = left(g, true), bl = left(g, false);
        u.tell("Game " + g.id + ": " + describe(g, u.fics()));
        u.tell(String.format("White Clock : %d:%02d.%03d", wl / 60000, wl / 1000 % 60, wl % 1000));
        u.tell(String.format("Black Clock : %d:%02d.%03d", bl / 60000, bl / 1000 % 60, bl % 1000));
    }

    static void moves(User u, String arg) {
        Game g = arg.isEmpty() ? gameOf(u) : findGame(arg);
        u.tell(g == null ? "There is no such game." : movelist(g, u.fics()));
    }

    static void smoves(Session s, String[] w) {
        User t = w.length > 1 ? find(w[1]) : null;
        if (t == null || w.length < 3 || !w[2].matches("\\d{1,3}") || Integer.parseInt(w[2]) >= t.history.size()) {
            s.send("There is no such history game.");
            return;
        }
        s.send(movelist(t.history.get(Integer.parseInt(w[2])), s.fics));
    }

    static String movelist(Game g, boolean fics) {
        StringBuilder b = new StringBuilder("Movelist for game " + g.id + ":\n\n");
        b.append(g.white.name).append(" (").append(g.wr).append(") vs. ").append(g.black.name).append(" (").append(g.br).append(") --- ").append(g.date).append("\n");
        b.append(g.rated ? "Rated " : "Unrated ").append(categoryName(g.category, fics)).append(" match, initial time: ").append(g.t)
                .append(" minutes, increment: ").append(g.inc).append(" seconds.\n\n");
        b.append(String.format("Move  %-23s %s\n", g.white.name, g.black.name)).append("----  ---------------------   ---------------------\n");
        for (int i = 0; i < g.sans.size(); i += 2) {
            b.append(String.format("%3d.  %-7s %s", i / 2 + 1, g.sans.get(i), minutes(g.secs.get(i))));
            if (i + 1 < g.sans.size()) b.append(String.format("     %-7s %s", g.sans.get(i + 1), minutes(g.secs.get(i + 1))));
            b.append("\n");
        }
        return b.append("      {").append(g.result == null || g.code.equals("Adj") ? "Still in progress} *" : g.reason + "} " + g.result).toString();
    }

    static void history(Session s, String name) {
        User t = find(name);
        if (t == null) {
            s.send("There is no player matching the name " + name + ".");
            return;
        }
        if (t.history.isEmpty()) {
            s.send(t.name + " has no history games.");
            return;
        }
        StringBuilder b = new StringBuilder("History for " + t.name + ":\n                  Opponent      Type         ECO End Date\n");
        for (int i = 0; i < t.history.size(); i++) {
            Game g = t.history.get(i);
            boolean white = g.white == t;
            char result = g.result.equals("1/2-1/2") ? '=' : g.result.equals("1-0") == white ? '+' : '-';
            b.append(String.format("%2d: %c %4s %c %4s %-13s [ %c%c%3d %3d] --- %-3s %s\n", i, result, white ? g.wr : g.br, white ? 'W' : 'B',
                    white ? g.br : g.wr, (white ? g.black : g.white).shown(), "lbs".charAt(g.category), g.rated ? 'r' : 'u', g.t, g.inc, g.code, g.ended));
        }
        s.send(b.toString().trim());
    }

    static void storedList(User u) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Game g : stored) {
            if (g.white != u && g.black != u) continue;
            User o = g.white == u ? g.black : g.white;
            b.append(String.format("\n%2d: %c %-14s %c [ %c%c%3d %3d] %2d-%2d %c%-3d --- %s", ++n, g.white == u ? 'W' : 'B', o.shown(), o.online() ? 'Y' : 'N',
                    "lbs".charAt(g.category), g.rated ? 'r' : 'u', g.t, g.inc, material(g.pos, true), material(g.pos, false),
                    g.pos.isWhitesMove() ? 'W' : 'B', g.pos.moveIndex, g.ended));
        }
        u.tell(n == 0 ? "You have no adjourned games." : "Stored games for " + u.name + ":\n    C Opponent       On Type          Str  M    ECO Date" + b);
    }

    static void examine(User u, String[] w) {
        for (Game g : stored) {
            if (w.length > 2 && g.white.name.equalsIgnoreCase(handle(w[1])) && g.black.name.equalsIgnoreCase(handle(w[2]))) {
                u.examining = g;
                u.tell(style12(g, u));
                return;
            }
        }
        u.tell("There is no stored game " + (w.length > 2 ? w[1] + " vs. " + w[2] : "") + ".");
    }

    // ---------------------------------------------------------------- chat, messages, lists, variables

    static void say(User u, String text) {
        Game g = u.game != null ? u.game : u.lastGame;
        if (g == null) {
            u.tell("I don't know whom to say that to.");
            return;
        }
        User o = g.white == u ? g.black : g.white;
        if (!o.online()) {
            u.tell(o.name + " is not logged in.");
        } else if (listed(o, "censor", u.name)) {
            u.tell(o.name + " is censoring you.");
        } else {
            o.tell("\n" + u.name + "[" + g.id + "] says: " + text);
            u.tell("(told " + o.name + (o.game != null ? ", who is playing)" : ")"));
            if (o.computer()) u.tell("\n" + o.name + "[" + g.id + "] says: I read you, " + u.name + ": " + text);
        }
    }

    static void message(User u, String[] w) {
        User t = w.length > 1 ? find(w[1]) : null;
        if (w.length < 3) {
            u.tell("Usage: message <user> <text>");
        } else if (!u.registered) {
            u.tell("Only registered players can send messages.");
        } else if (t == null || !t.registered) {
            u.tell("There is no registered player matching the name " + w[1] + ".");
        } else if (listed(t, "censor", u.name)) {
            u.tell(t.name + " is censoring you.");
        } else {
            t.messages.add(u.name + " at " + date() + ": " + w[2]);
            u.tell("The following message was sent to " + t.name + ": " + w[2]);
            t.tell("\n" + u.name + " just sent you a message:\n    " + w[2]);
        }
    }

    static void messages(User u) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < u.messages.size(); i++) b.append(i + 1).append(". ").append(u.messages.get(i)).append("\n");
        if (b.length() > 0) u.tell(b.toString().trim());
    }

    static void clearMessage(User u, String arg) {
        int n = arg.matches("\\d{1,3}") ? Integer.parseInt(arg) : 0;
        if (n < 1 || n > u.messages.size()) {
            u.tell("You have no message " + arg + ".");
        } else {
            u.messages.remove(n - 1);
            u.tell("Message " + n + " cleared.");
        }
    }

    static void showList(Session s, User u, String list) {
        List<String> names = u.lists.get(list.toLowerCase());
        if (names == null) {
            s.send("\"" + list + "\" does not match any list name.");
        } else {
            s.send("-- " + list.toLowerCase() + " list: " + names.size() + " names --" + (names.isEmpty() ? "" : "\n" + String.join(" ", names)));
        }
    }

    static void editList(User u, String cmd, String[] w) {
        String list = cmd.substring(1).toLowerCase();
        List<String> names = u.lists.get(list);
        User t = w.length > 1 ? find(w[1]) : null;
        if (names == null) {
            u.tell("\"" + cmd.substring(1) + "\" does not match any list name.");
        } else if (t == null) {
            u.tell("There is no player matching the name " + (w.length > 1 ? w[1] : "") + ".");
        } else if (cmd.startsWith("+")) {
            if (!listed(u, list, t.name)) names.add(t.name);
            u.tell("[" + t.name + "] added to your " + list + " list.");
        } else {
            u.tell(names.remove(t.name) ? "[" + t.name + "] removed from your " + list + " list." : "[" + t.name + "] is not in your " + list + " list.");
        }
    }

    static boolean listed(User owner, String list, String name) {
        for (String n : owner.lists.get(list)) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }

    static void variables(Session s, String name) {
        User t = find(name);
        if (t == null) {
            s.send("There is no player matching the name " + name + ".");
            return;
        }
        StringBuilder b = new StringBuilder("Variable settings of " + t.name + ":\n");
        for (Map.Entry<String, String> e : t.vars.entrySet()) b.append(e.getKey()).append("=").append(e.getValue()).append("\n");
        s.send(b + "Formula: " + t.formula);
    }

    static void set(User u, String[] w) {
        if (w.length < 2) {
            u.tell("Usage: set <variable> [value]");
            return;
        }
        String name = w[1].toLowerCase(), value = w.length > 2 ? w[2].trim() : "";
        if (name.matches("[1-9]|10")) {
            int n = Integer.parseInt(name);
            u.notes[n - 1] = value.isEmpty() ? null : value;
            u.tell(value.isEmpty() ? "Note " + n + " unset." : "Note " + n + " set: " + value);
        } else if (name.equals("formula")) {
            u.formula = value;
            u.tell(value.isEmpty() ? "Formula unset." : "Formula set to " + value + ".");
        } else {
            u.vars.put(name, value);
            u.tell(name + " set to " + value + ".");
        }
    }

    // ---------------------------------------------------------------- small helpers

    /** A user by name, ignoring case and a "(C)"/"(U)" suffix. */
    static User find(String name) {
        return users.get(handle(name));
    }

    static String handle(String name) {
        return name.replaceAll("\\(.*\\)$", "");
    }

    /** A 4-character rating: the number, "----" for a registered player without games in it, "++++" otherwise. */
    static String rating(User u, int category) {
        int[] r = u.stats[category];
        return !u.registered ? "++++" : r[1] + r[2] + r[3] == 0 ? "----" : String.valueOf(r[0]);
    }

    /** As OfferVO.calculateCategory: t*60 + inc*40 seconds, under 180 lightning, under 900 blitz, else standard. */
    static int categoryOf(int t, int inc) {
        return t * 60 + inc * 40 < 180 ? 0 : t * 60 + inc * 40 < 900 ? 1 : 2;
    }

    static String categoryName(int category, boolean fics) {
        return category == 0 && !fics ? "bullet" : CATEGORIES[category];
    }

    static int categoryIndex(String name) {
        return name.equalsIgnoreCase("bullet") ? 0 : Arrays.asList(CATEGORIES).indexOf(name.toLowerCase());
    }

    static String capital(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    static String square(int sq) {
        return "" + (char) ('a' + sq % 8) + (8 - sq / 8);
    }

    static String minutes(int secs) {
        return String.format("(%d:%02d)", secs / 60, secs % 60);
    }

    static String letters(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append((char) ('A' + random.nextInt(26)));
        return b.toString();
    }

    static String date() {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd, HH:mm z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    static String dateText(boolean fics) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z", Locale.US);
        if (!fics) {
            f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            return "  (New York time) " + f.format(new Date());
        }
        String local = f.format(new Date());
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "fics% Local time     - " + local + "\nServer time    - " + local + "\nGMT            - " + f.format(new Date());
    }
}
