/*
 * Lists the entries of one category from the shared OpeningManager, read once in onCreate using
 * the "category" extra, and shows each as a ranked row. Each entry is a slash-separated string
 * that KakoiRowAdapter splits into a name, a rating, a win/loss/draw record and a game reference.
 * Row buttons carry the name or the reference as tags, so the click handlers can open
 * GameActivity, RankingActivity or RecentGamesActivity. The list is never rebuilt afterwards,
 * since onOpeningsUpdated is empty.
 */
package fm.wars.reversi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class KakoiListActivity extends BaseListActivity
        implements OpeningManager.OpeningListener {

    private KakoiRowAdapter adapter;

    private OpeningManager openingManager;

    /**
     * From the intent; later sent with the ranking screen's extras and in the games screen's
     * attribute.
     */
    private String category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kakoi_list);

        adapter = new KakoiRowAdapter(this, R.layout.kakoi_list_row);
        setListAdapter(adapter);

        getListView().setItemsCanFocus(true);

        openingManager = OpeningManager.getInstance();
        openingManager.addListener(this);

        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        String[] kakois = openingManager.getEntries(category);
        // A null result counts as zero entries in the title and leaves the list empty.
        int nkakois = (kakois == null ? 0 : kakois.length);
        setTitle(getString(R.string.openings_list_title_format, openingManager.openingSet.name, nkakois));
        adapter.clear();
        if (kakois != null) {
            for (String st : kakois) {
                adapter.add(st);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate already registered, so this runs only after onStop has dropped the manager and
        // keeps additions and removals in pairs.
        if (openingManager == null) {
            openingManager = OpeningManager.getInstance();
            openingManager.addListener(this);
        }
    }

    @Override
    protected void onStop() {
        openingManager.removeListener(this);
        openingManager = null;
        super.onStop();
    }

    @Override
    public void onOpeningsUpdated(OpeningManager manager) {

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void onClickWatch(View view) {
        // The reference taken from the entry's seventh field, passed to GameActivity as its "id"
        // extra.
        String kifu = (String) view.getTag();

        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("id", kifu);
        startActivity(intent);
    }

    public void onClickRanking(View view) {
        String name = (String) view.getTag();
        Intent intent = new Intent(this, RankingActivity.class);
        intent.putExtra("gtype", openingManager.openingSet.gtype);
        intent.putExtra("category", category);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    public void onClickGames(View view) {
        String name = (String) view.getTag();
        Intent intent = new Intent(this, RecentGamesActivity.class);
        // The attribute joins category and name with a colon: category "c" and name "Tiger" give
        // "c:Tiger".
        intent.putExtra("attr", category + ":" + name);
        startActivity(intent);
    }

    private class KakoiRowAdapter extends ArrayAdapter<String> {

        Context context;
        private int layoutId;

        public KakoiRowAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = null;

            KakoiRowHolder holder = null;

            String st = getItem(position);

            // A new row is inflated and its views looked up once, with the holder kept in the
            // row's tag; recycled rows reuse it.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = vi.inflate(layoutId, null);
                holder = new KakoiRowHolder();
                holder.rankLabel       = (TextView) row.findViewById(R.id.rank);
                holder.nameLabel       = (TextView) row.findViewById(R.id.kakoiName);
                holder.kifButton       = (Button) row.findViewById(R.id.kifButton);
                holder.gamesButton     = (Button) row.findViewById(R.id.gamesButton);
                holder.ratingLabel     = (TextView) row.findViewById(R.id.rating);
                holder.winLossLabel    = (TextView) row.findViewById(R.id.win_loss);
                holder.rankingButton   = (Button) row.findViewById(R.id.rankingButton);
                row.setTag(holder);
            } else {
                holder = (KakoiRowHolder) convertView.getTag();
                row = convertView;
            }

            // An entry is "attr/name/rating/win/loss/draw/ref": "a/Tiger/1800/10/4/1/k1" gives
            // name Tiger, rating 1800, a 10-4-1 record and reference "k1". Fewer than seven fields
            // or non-numeric counts throw.
            String [] vals = st.split("/");
            String attr  = vals[0];
            String name  = vals[1];
            int rating = Integer.parseInt(vals[2]);
            int win = Integer.parseInt(vals[3]);
            int loss = Integer.parseInt(vals[4]);
            int draw = Integer.parseInt(vals[5]);
            String kif = vals[6];

            // The rank is only the row's position plus one, so it follows the order that
            // getEntries returned.
            holder.rankLabel.setText("" + (position+1));

            holder.nameLabel.setText(UiHelper.attributeName(context, name));
            // The name colour comes from the rating's level.
            holder.nameLabel.setTextColor(UiHelper.levelColor(UiHelper.ratingLevel(rating)));
            holder.ratingLabel.setText("" + rating);
            holder.winLossLabel.setText(context.getString(R.string.win_loss_format, win, loss, draw, UiHelper.formatWinRate(win, loss, draw)));

            // Tags that onClickWatch, onClickGames and onClickRanking read back.
            holder.kifButton.setTag(kif);
            holder.gamesButton.setTag(name);
            holder.rankingButton.setTag(name);

            return row;
        }
    }

    /**
     * Cached child views of one row, kept in the row view's tag.
     */
    private static class KakoiRowHolder {
        TextView rankLabel;
        TextView nameLabel;
        Button kifButton;
        Button gamesButton;
        TextView ratingLabel;
        TextView winLossLabel;
        Button rankingButton;
    }

}
