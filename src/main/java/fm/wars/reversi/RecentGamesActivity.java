/*
 * Lists recent games, either one player's games for a game type or the games that match an
 * attribute, loaded through the shared GameListLoader. loadGames sets the title and picks the kind
 * of request from the intent extras. The loader reports back through onGamesUpdate, which wraps
 * each game in a GameEntry and gives the adapter the viewed player's id. getView works out each
 * game's winner from its final status and move count, then colours and marks the row from that
 * player's side. It also stores the tags that onClickWatch and onClickPlayer read when a row is
 * tapped.
 */
package fm.wars.reversi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RecentGamesActivity
    extends BaseListActivity
    implements GameListLoader.GameListListener
{
    /**
     * Null between onStop and onStart; onStart uses the null to register again without adding the
     * listener a second time after onCreate.
     */
    private GameListLoader loader;
    private ProgressDialog loadingDialog;
    private GameRowAdapter adapter;
    private String gtype;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_games);
        this.adapter = new GameRowAdapter(this, R.layout.recent_games_row);
        this.setListAdapter(this.adapter);
        getListView().setItemsCanFocus(true);

        this.loadingDialog = new ProgressDialog(RecentGamesActivity.this, R.style.MyTheme);
        this.loadingDialog.setCancelable(true);
        this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.loadingDialog.setIndeterminate(true);

        Intent intent = getIntent();
        // Used for the title and as the fallback game type for rows whose own gtype is empty.
        this.gtype = intent.getStringExtra("gtype");

        this.loader = GameListLoader.getInstance();
        this.loader.addListener(this);
        loadGames();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.loader == null) {
            this.loader = GameListLoader.getInstance();
            this.loader.addListener(this);
        }
    }

    @Override
    protected void onStop() {
        this.loader.removeListener(this);
        this.loader = null;
        super.onStop();
    }

    public void onClickWatch(View v) {
        // The game id that getView stored on the watch button.
        String id = (String)v.getTag();
        Intent a = new Intent(this, GameActivity.class);
        a.putExtra("id", id);
        startActivity(a);
    }

    public void onClickPlayer(View v) {
        String info = (String)v.getTag();
        // The tag has the form "gtype;id" built in getView: "reversi;abc" gives gtype "reversi"
        // and id "abc".
        String [] tokens = info.split(";", 0);
        String gtype = tokens[0];
        String id    = tokens[1];
        openUser(gtype, id);
    }

    private void loadGames() {
        this.loadingDialog.show();
        Intent intent = getIntent();
        String userId = intent.getStringExtra("id");
        String userName = intent.getStringExtra("name");
        String attr = intent.getStringExtra("attr");
        // The title is set before the request, so it is already visible while the spinner runs.
        this.setTitle(buildTitle(this.gtype, userName, attr));
        // An "attr" extra takes precedence, and the "id" and "gtype" extras are then not used for
        // the request.
        if (attr != null) {
            loader.requestGamesByAttr(attr);
        }
        else {
            loader.requestGames(this.gtype, userId);
        }
    }

    @Override
    public void onGamesUpdate(GameListLoader loader) {
        // A null result returns early, which keeps the spinner up and the previous rows shown.
        if (loader.result == null) return;
        if (loader.result.games == null) return;

        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
        this.adapter.clear();
        // Set before rows are added so getView judges each row from this player's side; a null id
        // gives neutral colours.
        this.adapter.userId = loader.result.userId;
        for (int i = 0; i < loader.result.games.length; i++) {
            GameListLoader.GameEntry e = new GameListLoader.GameEntry(loader.result.games[i]);
            this.adapter.add(e);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    private void openUser(String gtype, String userId)
    {
        Intent a = new Intent(this, UserActivity.class);
        a.putExtra("gtype", gtype);
        a.putExtra("id", userId);
        startActivity(a);
    }

    private class GameRowAdapter extends ArrayAdapter<GameListLoader.GameEntry> {
        Context context;
        /**
         * The player whose side rows are judged from; null when the list is not tied to one
         * player.
         */
        private String userId;
        private int rowLayout;

        public GameRowAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
            this.rowLayout = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GameListLoader.GameEntry rec = this.getItem(position);
            GameRowHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(this.rowLayout, null);
                holder = new GameRowHolder();
                holder.handicapView = (TextView)convertView.findViewById(R.id.handicap);
                holder.resultView = (TextView)convertView.findViewById(R.id.result);
                holder.dateView = (TextView)convertView.findViewById(R.id.date);
                holder.player0NameView = (TextView)convertView.findViewById(R.id.player0_name);
                holder.player1NameView = (TextView)convertView.findViewById(R.id.player1_name);
                holder.player0DanView = (TextView)convertView.findViewById(R.id.player0_dan);
                holder.player1DanView = (TextView)convertView.findViewById(R.id.player1_dan);
                holder.watchButton = (Button)convertView.findViewById(R.id.button_watch);
                convertView.setTag(holder);
            }
            else {
                holder = (GameRowHolder)convertView.getTag();
            }

            String gtype;
            // The row's own game type takes priority; if it is missing or empty the activity's
            // type is used, so player taps always carry a type.
            if ((rec.gtype != null) && (rec.gtype.length() > 0)) {
                gtype = rec.gtype;
            }
            else {
                gtype = RecentGamesActivity.this.gtype;
            }

            // Winner as a seat index: 0 for player 0, 1 for player 1, and -1 for a draw or an
            // unrecognised status.
            int win = -1;
            if (rec.finalStatus != null) {
                // For WIN the winner follows the parity of the move count: 60 moves give (60 & 1)
                // ^ 1 = 1, while 59 give 0. LOSE picks the other seat.
                if (rec.finalStatus.startsWith("WIN")) {
                    win = (rec.length & 1) ^ 1;
                }
                else if (rec.finalStatus.startsWith("LOSE")) {
                    win = (rec.length & 1);
                }
                else if (rec.finalStatus.equals("SCORE:0")) {
                    win = -1;
                }
                else if (rec.finalStatus.startsWith("SCORE:-")) {
                    win = 1;
                }
                else if (rec.finalStatus.startsWith("SCORE")) {
                    win = 0;
                }
            }

            // White by default, including draws and when the viewed player is in neither seat;
            // pale yellow when that player won and pale blue when they lost.
            int color = Color.rgb(255, 255, 255);
            if (win >= 0) {
                if (((win == 0) && rec.id0.equals(this.userId))
                    || ((win == 1) && rec.id1.equals(this.userId))) {
                    color = Color.rgb(0xff, 0xff, 0xcc);
                }
                else if (((win == 1) && rec.id0.equals(this.userId))
                         || ((win == 0) && rec.id1.equals(this.userId))) {
                    color = Color.rgb(0xcc, 0xe6, 0xff);
                }
            }

            convertView.setBackgroundColor(color);

            holder.handicapView.setText(RecentGamesActivity.this.formatPhrase(rec));
            String msg;
            // With a viewed player the mark shows that player's result: circle for a win, cross
            // for a loss, triangle for a draw. Without one it shows player 0's result.
            if (this.userId != null) {
                if (win == -1) {
                    msg = "\u25b3";
                } else if ((win == 0 && rec.id0.equals(this.userId))
                        || (win == 1 && rec.id1.equals(this.userId))) {
                    msg = "\u25cb";
                } else {
                    msg = "\u00d7";
                }
            }
            else {
                if (win == -1) {
                    msg = "\u25b3";
                }
                else if (win == 0) {
                    msg = "\u25cb";
                }
                else {
                    msg = "\u00d7";
                }
            }
            msg += " ";
            // The result line reads mark, move count, then the localised final status, separated
            // by spaces.
            msg += RecentGamesActivity.this.getString(R.string.moves_played, rec.length);
            msg += " ";
            msg += UiHelper.finalStatusText(this.context, rec.finalStatus);
            holder.resultView.setText(msg);

            // rec.ago is seconds before now, so subtracting it from the device clock gives the
            // approximate play time, formatted in the default time zone.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.SECOND, -rec.ago);
            Date d = c.getTime();
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String date = f.format(d);

            holder.dateView.setText(date);

            holder.player0NameView.setTextColor(UiHelper.levelColor(UiHelper.ratingLevel(rec.rating0)));
            holder.player1NameView.setTextColor(UiHelper.levelColor(UiHelper.ratingLevel(rec.rating1)));

            holder.player0NameView.setText(rec.name0);
            holder.player1NameView.setText(rec.name1);
            holder.player0DanView.setText(UiHelper.formatDan(context, (int)rec.rating0, rec.dan0));
            holder.player1DanView.setText(UiHelper.formatDan(context, (int)rec.rating1, rec.dan1));
            // Both the name view and the rating view of each seat get the same "gtype;id" tag and
            // are made focusable and clickable, so taps reach onClickPlayer inside a list whose
            // items can take focus.
            String info = gtype + ";" + rec.id0;
            holder.player0DanView.setTag(info);
            holder.player0DanView.setFocusable(true);
            holder.player0DanView.setClickable(true);
            holder.player0NameView.setTag(info);
            holder.player0NameView.setFocusable(true);
            holder.player0NameView.setClickable(true);
            info = gtype + ";" + rec.id1;
            holder.player1DanView.setTag(info);
            holder.player1DanView.setFocusable(true);
            holder.player1DanView.setClickable(true);
            holder.player1NameView.setTag(info);
            holder.player1NameView.setFocusable(true);
            holder.player1NameView.setClickable(true);
            // The game id that onClickWatch reads.
            holder.watchButton.setTag(rec.id);

            return convertView;
        }
    }

    private String formatPhrase(GameListLoader.GameEntry rec) {
        // A missing or empty phrase gives a blank handicap label without calling phraseLabel.
        if ((rec.phrase == null) || (rec.phrase.length() <= 0)) return "";
        return UiHelper.phraseLabel(this, rec.phrase);
    }

    private static class GameRowHolder {
        TextView handicapView;
        TextView resultView;
        TextView dateView;
        TextView player0NameView;
        TextView player1NameView;
        TextView player0DanView;
        TextView player1DanView;
        Button   watchButton;
    }

    private String buildTitle(String gtype, String userName, String attr) {
        String title;
        if (attr != null) {
            // The attribute name comes from the second colon-separated part of attr.
            String[] tokens = attr.split(":");
            String shortName = UiHelper.attributeName(this, tokens[1]);
            title = getString(R.string.recent_games_of_attr_title_format, shortName);
        } else {
            // A player title also gets the game type's display name, in parentheses.
            title = getString(R.string.recent_games_title_format, userName);
            title += " (" + UiHelper.gameTypeName(this, gtype) + ")";
        }

        return title;
    }
}
