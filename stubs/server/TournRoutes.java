/* Stand-in game server (see GameServer): the tourn requests. */
package server;

class TournRoutes {
    static void register(GameServer s) {
    }
}
