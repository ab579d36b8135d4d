/*
 * Shows a list of one user's rating and win/loss/draw counts, one row per category, under a banner
 * ad. In onStart it takes the ScoreService singleton, registers as its listener, and reads the
 * current user to fill the list. It also rebuilds the ad on each start. The records are a "total"
 * row built from the user's overall fields plus parsed per-category entries. Only categories
 * ranked in sortOrder are kept, and the rows are sorted by that rank before going to the adapter.
 * onStop unregisters the listener and drops the service reference, so stats is only usable between
 * onStart and onStop.
 */
package fm.wars.reversi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDetailActivity extends BaseListActivity implements ScoreService.ScoreListener {

    /**
     * One list row, whose key is either "total" or "category:variant"; the same key picks the
     * row's sort rank and its label resource.
     */
    private class Record {
        Record (String key, int rating, int wins, int losses, int draws) {
            this.key = key;
            this.rating = rating;
            this.wins = wins;
            this.losses = losses;
            this.draws = draws;
        }
        String key;
        int rating;
        int wins;
        int losses;
        int draws;
        
    }    
    /**
     * Holds a row's child views in the row's tag, so recycled rows skip the findViewById calls.
     */
    private static class RowViews {
        TextView keyView;
        TextView ratingView;
        TextView winLossView;
    }
    
    private ScoreService stats;
    private RecordAdapter rowAdapter;
    private AdView adView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        rowAdapter = new RecordAdapter(this, R.layout.user_detail_row);
        setListAdapter(rowAdapter);
        getListView().setItemsCanFocus(true);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The listener registered here is removed in onStop, keeping registration matched to the
        // visible lifetime.
        stats = ScoreService.getInstance();
        stats.addListener(this);
        populateRecords();
        loadAd();
    };
    @Override
    public void onPause() {
        // adView is null before the first loadAd and after onDestroy, so each ad call is guarded.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // stats was set in onStart, which always runs before onStop.
        stats.removeListener(this);
        stats = null;
        super.onStop();
    }
    private void populateRecords() {
        setTitle(buildTitle(this,stats.user.gtype,stats.user.name));
        // Clearing first keeps rows from piling up, since this runs on every onStart.
        rowAdapter.clear();
        List<Record> records = new ArrayList<>();
        records.add(new Record("total",(int)stats.user.rating,stats.user.win,stats.user.loss,stats.user.draw));
        // each entry is "category/variant/rating/win/loss/draw"
        for(String s : stats.user.srecords)
        {
            // For "teban/sente/1520/10/5/1" the key is "teban:sente" with rating 1520, 10 wins, 5
            // losses and 1 draw. Fewer than six parts or a non-number field throws here, and
            // nothing in this method catches it.
            String[] rec = s.split("/");
            String category = rec[0];
            String variant = rec[1];
            int rating = Integer.parseInt(rec[2]);
            int win = Integer.parseInt(rec[3]);
            int loss = Integer.parseInt(rec[4]);
            int draw = Integer.parseInt(rec[5]);
            String k = category + ":" + variant;
            // Entries whose key has no rank are dropped, which also means the comparator's lookups
            // never return null.
            if(sortOrder.get(k)!=null)
                records.add(new Record(k,rating,win,loss,draw));
        }
        // Collections.sort is stable, so entries with the same key keep their input order. "total"
        // has rank 1, and every parsed key contains ':', so "total" always sorts first.
        Collections.sort(records, new Comparator<Record>() {
            // orders records by the position of their key in sortOrder
            @Override
            public int compare(Record o1, Record o2) {
                return compareByOrder(o1, o2);
            }
            public int compareByOrder(Record r1, Record r2) {
                // Ranks run from 1 to 7, so the difference cannot overflow. For example,
                // teban:gote (3) against opp:human (4) gives -1, which puts gote first.
                return sortOrder.get(r1.key) - sortOrder.get(r2.key);
            }
        });
        for (Record record : records) {
            rowAdapter.add(record);
        }
    }
    private void loadAd()
    {
        FrameLayout adBlock = (FrameLayout)findViewById(R.id.ad_block);
        // loadAd runs on every onStart, so any earlier AdView is removed and destroyed before a
        // new one is made.
        if (adView != null) {
            adBlock.removeView(adView);
            adView.destroy();
            adView = null;
        }
        // The banner is built in code and placed inside the ad_block frame of the layout.
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        adBlock.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    private class RecordAdapter extends ArrayAdapter<Record> {
          private int rowLayout;
          Context context;
          public RecordAdapter(Context context, int rowLayout) {
            super(context, rowLayout);
             this.context = context;
             this.rowLayout = rowLayout;
          }
          @Override
          public View getView(int position, View wrapper, ViewGroup parent) {
             RowViews rowViews;
             Record item = getItem(position);
             // A null wrapper means there is no recycled row, so one is inflated and its holder
             // stored. Otherwise the stored holder is reused.
             if (wrapper == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                wrapper = inflater.inflate(rowLayout, null);
                rowViews = new RowViews();
                rowViews.keyView = (TextView)wrapper.findViewById(R.id.key);
                rowViews.ratingView = (TextView)wrapper.findViewById(R.id.rating);
                rowViews.winLossView = (TextView)wrapper.findViewById(R.id.winloss);
                wrapper.setTag(rowViews);
             }
             else {
                rowViews = (RowViews) wrapper.getTag();
             }
             rowViews.keyView.setText(resolveLabel(context, item.key));
             rowViews.ratingView.setText("" + item.rating);
             // The format gets its arguments in this order: wins, losses, draws, then the win rate
             // from UiHelper.
             rowViews.winLossView.setText(getString(R.string.win_loss_format, item.wins,item.losses,item.draws,UiHelper.formatWinRate(item.wins, item.losses, item.draws)));
             return wrapper;
          }
    }

    /**
     * The callback is empty, so the list is refreshed only in onStart.
     */
    @Override
    public void onStatsChanged(ScoreService scoreService) {
    }
    // looks up a string resource named after the key (':' replaced by '_'), falling back to the key itself
    private static String resolveLabel(Context context, String key) {
        // For example, "opp:cpu" looks up a string named "opp_cpu". getIdentifier returns 0 when
        // no such resource exists.
        String resourceName = key.replace(':', '_');
        int resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        if (resId == 0) {
            return key;
        }
        return context.getString(resId);
    }
    private static String buildTitle(Context context, String gtype, String name) {
        // The format receives the name first and the game type second.
        return context.getString(R.string.user_detail_title_format, name, gtype);
    }

    // display order of the record categories; categories not listed here are not shown
    private final static Map<String, Integer> sortOrder;

    static {
        // Lower numbers come first in the list. The map is made unmodifiable so the ranks cannot
        // change after class load.
        Map<String, Integer> order = new HashMap<String, Integer>();
        order.put("total", 1);
        order.put("teban:sente", 2);
        order.put("teban:gote", 3);
        order.put("opp:human", 4);
        order.put("opp:strong", 5);
        order.put("opp:weak", 6);
        order.put("opp:cpu", 7);
        sortOrder = Collections.unmodifiableMap(order);
    }
}
