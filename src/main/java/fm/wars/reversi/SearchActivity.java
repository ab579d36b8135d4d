/*
 * Searches players by name through the shared RankingManager and lists the matching names, with
 * AccountManager's search history as a second source for the same list. onClickSearch checks the
 * input and asks the manager to search. Results arrive in onRankingUpdate, which refills the
 * adapter and sets a status label. Tapping a name opens that player's page and records the name in
 * history. The listener is added in onStart and removed in onStop.
 */
package fm.wars.reversi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SearchActivity extends BaseListActivity implements RankingManager.RankingListener {

    private SearchRowAdapter adapter;
    private RankingManager loader;

    private AccountManager history;

    private String category;
    private String name;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        adapter = new SearchRowAdapter(this, R.layout.search_row);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetched here rather than in onCreate, so history and loader are set again on every
        // start.
        history = AccountManager.getInstance();
        loader = RankingManager.getInstance();
        loader.addListener(this);
        // category and name are re-read from the intent on each start.
        readIntent();
    }

    @Override
    protected void onStop() {
        loader.removeListener(this);
        super.onStop();
    }

    private void readIntent() {
        Intent intent = getIntent();
        this.category = intent.getStringExtra("category");
        this.name = intent.getStringExtra("name");
    }

    @Override
    public void onRankingUpdate(RankingManager loader) {
        // Reads the field, not the parameter; a null result leaves the list unchanged.
        if (this.loader.result == null) return;
        if (this.loader.result.users == null) return;

        TextView status = (TextView) findViewById(R.id.toomany_label);

        // Zero matches and ten or more matches each set a message; 1 to 9 matches keep the label
        // that onClickSearch cleared.
        if (this.loader.result.users.length == 0) {
            status.setText(R.string.search_returned_0);
        }
        else if (this.loader.result.users.length >= 10) {
            status.setText(R.string.search_returned_many);
        }

        adapter.clear();

        for (int i = 0; i < this.loader.result.users.length; i++) {
            adapter.add(this.loader.result.users[i].name);
        }
    }

    public void onClickSearch(View v) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard first so the results list can be seen.
        imm.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        TextView status = (TextView) findViewById(R.id.toomany_label);
        status.setText("");

        EditText nameText = (EditText)findViewById(R.id.name_input);
        String name = nameText.getText().toString().trim();

        // After trimming, the name must be at least one character of letters, digits, underscore
        // or colon; anything else, including an empty field, shows a hint and sends no request.
        if (!name.matches("[:_0-9a-zA-Z]+")) {
            UiHelper.showMessage(this, R.string.input_prefix);
            return;
        }

        loader.search(name);
    }

    public void onClickHistory(View v) {
        // Replaces whatever the list shows with the stored history entries.
        List<String> list = history.getSearchHistory();
        adapter.clear();
        for (String userId : list) {
            adapter.add(userId);
        }
    }

    public void onClickPlayer(View v) {
        String userId = (String)v.getTag();
        // The id is lower-cased and the game type is fixed to "reversi" for the lookup, while
        // history keeps the name as it was displayed.
        openUser("reversi", userId.toLowerCase());
        history.addSearchHistory(userId);
    }

    private void openUser(String gtype, String userId)
    {
        Intent a = new Intent(this, UserActivity.class);
        a.putExtra("gtype", gtype);
        a.putExtra("id", userId);
        startActivity(a);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    private class SearchRowAdapter extends ArrayAdapter<String> {
        Context context;
        private int rowLayout;

        public SearchRowAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
            rowLayout = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String playerName = this.getItem(position);
            SearchRowHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(rowLayout, null);
                holder = new SearchRowHolder();
                holder.nameView = (TextView)convertView.findViewById(R.id.player_name);
                convertView.setTag(holder);
            }
            else {
                holder = (SearchRowHolder)convertView.getTag();
            }

            float density = MainActivity.getDensity(this.context);
            // Same density-based size rule as the ranking rows, truncated to whole dip units.
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(.04 * density));

            holder.nameView.setText(playerName);
            // The tag carries the name to onClickPlayer.
            holder.nameView.setTag(playerName);
            return convertView;
        }
    }

    private static class SearchRowHolder {
        TextView nameView;
    }
}
