/* Stand-in game server (see GameServer): the list requests. */
package server;

class ListRoutes {
    static void register(GameServer s) {
    }
}
