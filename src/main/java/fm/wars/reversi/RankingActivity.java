/*
 * Shows one page of a player ranking for a game type, fetched through the shared RankingManager
 * and listed by an inner ArrayAdapter. Every fetch goes through loadRanking, which shows the
 * spinner and asks the manager for a page. The manager answers through onRankingUpdate, which
 * refills the adapter from its result and enables or disables the paging buttons. The paging
 * handlers read the manager's last result and return early until a first page has arrived. The
 * listener is added in onCreate or onStart and removed in onStop, where the loader field is nulled
 * to record that it is unregistered.
 */
package fm.wars.reversi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class RankingActivity extends BaseListActivity implements RankingManager.RankingListener {

    /**
     * Holds the rows of the current page only; onRankingUpdate clears it before adding the new
     * users.
     */
    private RankingRowAdapter adapter;

    /**
     * Null between onStop and the next onStart; non-null means this activity has been added as a
     * listener.
     */
    private RankingManager loader;
    private boolean loading;

    private String category;
    private String userName;

    private ProgressDialog loadingDialog;
    RadioGroup gtypeGroup;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        // Cancelable, so back dismisses the spinner; onRankingUpdate and onStop also dismiss it.
        this.loadingDialog = new ProgressDialog(RankingActivity.this, R.style.MyTheme);
        this.loadingDialog.setCancelable(true);
        this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.loadingDialog.setIndeterminate(true);
        adapter = new RankingRowAdapter(this, R.layout.ranking_row);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);
        this.gtypeGroup = (RadioGroup) findViewById(R.id.segmented_gtype);
        // Checks the radio button that matches the launch game type, so it must run after
        // gtypeGroup is looked up.
        checkGameType(getIntent().getStringExtra("gtype"));
        loader = RankingManager.getInstance();
        loader.addListener(this);
        // Page 0 with no game argument, so loadRanking takes the game type from the intent. It
        // must run before buildTitle because it sets userName, which the title uses for the
        // "opening" category.
        loadRanking(null, 0);
        setTitle(buildTitle(category));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped right after onCreate, which has already registered, so the listener is added
        // once; after onStop has nulled the field, this registers again.
        if (loader == null) {
            loader = RankingManager.getInstance();
            loader.addListener(this);
        }
    }

    @Override
    protected void onStop() {
        // Removes the listener before nulling the field; onStart relies on the null to know it
        // must register again.
        loader.removeListener(this);
        loader = null;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * A null game falls back to the intent's "gtype" extra; page is zero-based. category and
     * userName are re-read from the intent on every call, so each request carries the launch
     * filter.
     */
    private void loadRanking(String game, int page) {
        loadingDialog.show();
        Intent intent = getIntent();
        String gtype = game;
        if (gtype == null) {
            gtype = intent.getStringExtra("gtype");
        }

        this.category = intent.getStringExtra("category");
        this.userName = intent.getStringExtra("name");

        loader.requestRanking(gtype, category, userName, page);
    }

    @Override
    public void onRankingUpdate(RankingManager loader) {
        // Reads the manager through the field rather than the parameter. A missing result or user
        // list returns here and leaves the spinner and the old rows in place.
        if (this.loader.result == null) return;
        if (this.loader.result.users == null) return;

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        adapter.clear();
        int userCount = this.loader.result.users.length;

        for (int i = 0; i < userCount; i++) {
            adapter.add(this.loader.result.users[i]);
        }
        Button first = (Button) findViewById(R.id.first_button);
        Button prev = (Button) findViewById(R.id.prev_button);
        Button next = (Button) findViewById(R.id.next_button);
        // page, start and total come from the returned result, not from what was requested.
        int page = loader.result.page;
        int start = loader.result.start;
        int total = loader.result.total;
        boolean canPrevious = page > 0;
        // Example: start 20, 20 users and total 45 give 40 < 45, so next is enabled; with total 40
        // it is disabled.
        boolean canNext = (start + userCount) < total;

        first.setEnabled(canPrevious);
        prev.setEnabled(canPrevious);
        next.setEnabled(canNext);
    }

    public void onClickPlayer(View v) {
        // The tag is the lower-cased name set on the row in getView, passed on as the user id.
        String userId = (String) v.getTag();
        openUser(this.loader.result.gtype, userId);
    }

    private void openUser(String gtype, String userId) {
        Intent a = new Intent(this, UserActivity.class);
        a.putExtra("gtype", gtype);
        a.putExtra("id", userId);
        startActivity(a);
    }

    public void onClickFirst(View v) {
        if (loader == null || loader.result == null) return;

        if (!loading) {
            loadRanking(loader.result.gtype, 0);
        }
    }

    public void onClickPrev(View v) {
        if (loader == null || loader.result == null) return;

        if (!loading) {
            String gtype = loader.result.gtype;
            // Steps back from the page last shown; on page 0 nothing is loaded.
            int page = loader.result.page;
            if (page > 0) {
                page -= 1;
                loadRanking(gtype, page);
            }
        }
    }

    public void onClickNext(View v) {
        if (loader == null || loader.result == null) return;

        if (!loading) {
            String gtype = loader.result.gtype;
            int page = loader.result.page;
            loadRanking(gtype, page + 1);
        }
    }

    /**
     * Fires on click; only a newly checked button loads, starting again at page 0 with the
     * "reversi" type.
     */
    public void onClickReversi5(View v) {
        boolean checked = ((RadioButton) v).isChecked();

        if (checked) {
            loadRanking("reversi", 0);
        }
    }

    public void onClickReversi1(View v) {
        boolean checked = ((RadioButton) v).isChecked();

        if (checked) {
            loadRanking("reversi1", 0);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Any value other than "reversi" or "reversi1" leaves the group unchecked.
     */
    private void checkGameType(String gtype) {
        if (gtype.equals("reversi")) {
            gtypeGroup.check(R.id.radiobutton_reversi5);
        }
        else if (gtype.equals("reversi1")) {
            gtypeGroup.check(R.id.radiobutton_reversi1);
        }
    }

    /**
     * Only the "opening" category gets the attribute title, built from userName through
     * UiHelper.attributeName; a null or other category keeps the plain ranking title.
     */
    private String buildTitle(String category) {
        String title = getString(R.string.title_activity_ranking);
        if ((category != null) && category.equals("opening")) {
            String shortName = UiHelper.attributeName(this, userName);
            title = getString(R.string.ranking_of_attr_title_format, shortName);
        }
        return title;
    }

    private static class RankingRowHolder {
        TextView rankView;
        TextView nameView;
        TextView ratingView;
    }

    private class RankingRowAdapter extends ArrayAdapter<RankingManager.RankingPage> {

        Context context;
        private int rowLayout;

        public RankingRowAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
            rowLayout = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RankingManager.RankingPage rec = this.getItem(position);
            // Absolute rank across pages: start 20 and position 0 give 21, shown as "21.".
            int rank = loader.result.start + position + 1;
            RankingRowHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(rowLayout, null);
                holder = new RankingRowHolder();
                holder.rankView = (TextView)convertView.findViewById(R.id.rank);
                holder.nameView = (TextView)convertView.findViewById(R.id.name);
                holder.ratingView = (TextView)convertView.findViewById(R.id.rating);
                convertView.setTag(holder);
            }
            else {
                holder = (RankingRowHolder)convertView.getTag();
            }
            // Text size is set again on every bind, from MainActivity.getDensity truncated to
            // whole dip units.
            float density = MainActivity.getDensity(this.context);
            holder.rankView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(.04 * density));
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(.04 * density));
            holder.ratingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(.04 * density));

            String rankStr = rank + ".";
            holder.rankView.setText(rankStr);
            holder.nameView.setTextColor(UiHelper.levelColor(UiHelper.ratingLevel(rec.rating)));
            holder.nameView.setText(rec.name);
            holder.ratingView.setText(((int)rec.rating) + "");
            // onClickPlayer reads this tag as the user id.
            holder.nameView.setTag(rec.name.toLowerCase());
            return convertView;
        }
    }
}
