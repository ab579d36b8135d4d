/* Stand-in game server (see GameServer): the account requests. */
package server;

class AccountRoutes {
    static void register(GameServer s) {
    }
}
