/* Stand-in game server (see GameServer): the study requests. */
package server;

class StudyRoutes {
    static void register(GameServer s) {
    }
}
