/*
 * Activity that registers as a SessionManager.SessionListener for connection, player join and
 * leave, session update, status, error, message and refresh events; every callback body is empty,
 * so none of these events changes its state or screen.
 */
package fm.wars.gomoku;

public class BattleMapActivity extends androidx.appcompat.app.AppCompatActivity
	implements SessionManager.SessionListener
{
	@Override
	public void onConnected(SessionManager manager) {
	}
	@Override
	public void onDisconnected(SessionManager manager) {
	}
	@Override
	public void onPlayerJoined(SessionManager manager) {
	}
	@Override
	public void onPlayerLeft(SessionManager manager) {
	}
	@Override
	public void onSessionUpdated(SessionManager manager) {
	}
	@Override
	public void onStatusChanged(SessionManager manager, String status) {
	}
	@Override
	public void onErrorReceived(SessionManager manager, String error) {
	}
	@Override
	public void onMessageReceived(SessionManager manager, String message) {
	}

	@Override
	public void onRefresh(SessionManager manager) {

	}
}
