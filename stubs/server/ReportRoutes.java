/* Stand-in game server (see GameServer): reports on opponents. */
package server;

import java.util.HashMap;
import java.util.Map;

class ReportRoutes {
    static void register(GameServer s) {
        // Stores the report with its sender; answers its number.
        s.route("/game/report", p -> {
            Map<String, String> report = new HashMap<>(p);
            report.remove("token");
            report.put("from", s.user(p).id);
            s.reports.add(report);
            return Map.of("id", s.reports.size());
        });
    }
}
