// Stand-in for the community ("game circle") server, for running and testing the game on this
// machine only; not part of the MIDlet. Start: java stubs/CommunityServer.java PORT
// Everything lives in memory. Requests are GETs with URL-encoded parameters; answers are UTF-8
// text lines. A list answers "pages page", then one challenge a line: id|kind|levelId|ownerUid|name|info.
//   /login?name=            -> uid (one user per name)
//   /labels?uid=            -> name, uid, win rate, honor points
//   /challenges?uid=&page=&size= -> open challenges: kind 5 (open to all) and the kind 0 duels the
//                              player has not refused; a kind 0 duel is the owner's score on a level
//   /results?uid=&page=&size=    -> the player's finished duels and the open challenges joined
//   /remove?uid=&id=        -> the owner deletes a duel, another player refuses it
//   /score?uid=&code=&challenge=&level= -> a won battle's score code (2164..2175, one per 5000
//                              points): honor points; no challenge but a level opens a new duel,
//                              a duel of another player is decided (higher code wins, the owner on
//                              a tie; the winner gets 10 points; its name then tells the outcome),
//                              an open challenge keeps the best.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class CommunityServer {
    static class User { String uid, name; int wins, games, honor; }

    static class Challenge {
        int id, kind, band;
        String level, owner, name, result;
        Set<String> refused = new HashSet<>();
        Map<String, Integer> best = new LinkedHashMap<>();
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final List<Challenge> challenges = new ArrayList<>();
    static int nextId = 1;

    public static void main(String[] args) throws Exception {
        User rival = login("rival");
        open(5, "0", "", "Open cup: chapter 1", -1);
        open(5, "1", "", "Open cup: chapter 2", -1);
        open(0, "0", rival.uid, "rival: chapter 1", 3);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", CommunityServer::handle);
        server.start();
        System.out.println("community stand-in on localhost:" + args[0]);
    }

    static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        User u = users.get(p.getOrDefault("uid", ""));
        String answer;
        if (path.equals("/login")) {
            answer = login(p.getOrDefault("name", "player")).uid;
        } else if (u == null) {
            answer = "";
        } else if (path.equals("/labels")) {
            answer = u.name + "\n" + u.uid + "\n" + (u.games == 0 ? 0 : u.wins * 100 / u.games) + "%\n" + u.honor;
        } else if (path.equals("/challenges") || path.equals("/results")) {
            List<Challenge> list = new ArrayList<>();
            for (Challenge c : challenges) {
                boolean done = c.result != null || c.best.containsKey(u.uid);
                if (path.equals("/challenges") ? c.result == null && !c.refused.contains(u.uid) : done) {
                    list.add(c);
                }
            }
            answer = page(list, p, u);
        } else if (path.equals("/remove")) {
            Challenge c = find(p.get("id"));
            if (c != null && c.owner.equals(u.uid)) {
                challenges.remove(c);
            } else if (c != null) {
                c.refused.add(u.uid);
            }
            answer = "ok";
        } else if (path.equals("/score")) {
            int band = Integer.parseInt(p.get("code")) - 2164;
            u.honor += band + 1;
            Challenge c = find(p.get("challenge"));
            String level = p.getOrDefault("level", "");
            if (c == null && !level.isEmpty()) {
                open(0, level, u.uid, u.name + ": chapter " + (Integer.parseInt(level) + 1), band);
            } else if (c != null && c.kind == 0 && c.owner.equals(u.uid)) {
                c.band = Math.max(c.band, band);
            } else if (c != null && c.kind == 0 && c.result == null) {
                User owner = users.get(c.owner);
                User winner = band > c.band ? u : owner;
                owner.games++;
                u.games++;
                winner.wins++;
                winner.honor += 10;
                c.result = winner.name + " won, " + c.band + " to " + band;
                c.name = owner.name + " vs " + u.name + ": " + c.result;
                c.refused.add(owner.uid);
            } else if (c != null && c.kind == 5) {
                c.best.merge(u.uid, band, Math::max);
            }
            answer = "ok";
        } else {
            answer = "";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static User login(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        User u = new User();
        u.uid = "u" + (users.size() + 1);
        u.name = name;
        users.put(u.uid, u);
        return u;
    }

    static void open(int kind, String level, String owner, String name, int band) {
        Challenge c = new Challenge();
        c.id = nextId++;
        c.kind = kind;
        c.level = level;
        c.owner = owner;
        c.name = name;
        c.band = band;
        challenges.add(c);
    }

    static Challenge find(String id) {
        for (Challenge c : challenges) {
            if (String.valueOf(c.id).equals(id)) {
                return c;
            }
        }
        return null;
    }

    static String page(List<Challenge> list, Map<String, String> p, User u) {
        int size = Integer.parseInt(p.getOrDefault("size", "10"));
        int pages = Math.max(1, (list.size() + size - 1) / size);
        int page = Math.min(pages, Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))));
        StringBuilder b = new StringBuilder(pages + " " + page);
        for (Challenge c : list.subList((page - 1) * size, Math.min(list.size(), page * size))) {
            String info = c.result != null ? c.result : "Level " + (Integer.parseInt(c.level) + 1);
            if (c.kind == 5) {
                info += ", " + c.best.size() + " players";
                for (Map.Entry<String, Integer> e : c.best.entrySet()) {
                    info += "$" + users.get(e.getKey()).name + ": " + e.getValue();
                }
            }
            b.append('\n').append(c.id).append('|').append(c.kind).append('|').append(c.level).append('|')
                    .append(c.owner).append('|').append(c.name).append('|').append(info);
        }
        return b.toString();
    }
}
