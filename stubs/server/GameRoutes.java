/* Stand-in game server (see GameServer): the game requests. */
package server;

class GameRoutes {
    static void register(GameServer s) {
    }
}
