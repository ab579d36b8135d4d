/*
 * Shows the tournaments for the selected game type in a list, loading them through the shared
 * TournManager whenever the screen starts or the game type changes. Results arrive in
 * onTournsLoaded, which refills the adapter, and tapping a row opens that tournament's screen by
 * id. The progress dialog is shown before each fetch and dismissed when results arrive or the
 * screen stops.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fm.wars.reversi.BaseListActivity;
import fm.wars.reversi.R;

public class TournsListActivity extends BaseListActivity implements TournManager.TournManagerListener
{
	private TournManager tournsManager;
	private TextView numTournsView;
	private TournAdapter adapter;
	private RadioGroup gtypeGroup;

	/**
	 * Returns the game type whose button is checked, or "reversi" when none is. This also happens
	 * when only one game type exists, because the group is then hidden and has no buttons.
	 */
	private String getSelectedGtype() {
		int numGtypeButtons = gtypeGroup.getChildCount();
		for (int i = 0; i < numGtypeButtons; i++) {
			RadioButton rb = (RadioButton)gtypeGroup.getChildAt(i);
			if (rb.isChecked()) {
				return GameTypes.gtypeAt(i);
			}
		}
		return "reversi";
	}

	private void selectGtype(String gtype) {
		int gtypeIndex = GameTypes.indexOf(gtype);
		RadioButton rb = (RadioButton)gtypeGroup.getChildAt(gtypeIndex);
		rb.setChecked(true);
	}
	
	@Override
	public void onTournsLoaded(TournManager tournsManager) {
		// The dialog is dismissed even when no result came back. In that case the previous rows
		// and count stay on screen, because the adapter is cleared only once a tournament array is
		// present.
		progressDialog.dismiss();
		if (tournsManager.result != null && tournsManager.result.tourns != null) {
			adapter.clear();
			int length = tournsManager.result.tourns.length;
			numTournsView.setText(getString(R.string.num_tourns_displayed_format, length));
		
			for (int i = 0; i < length; i++) {
				adapter.add(tournsManager.result.tourns[i]);
			}
		}
	}

	void loadTourns(String gtype) {
		// A null game type skips both the fetch and the progress dialog.
		if (gtype != null) {
			progressDialog.show();
			tournsManager.fetchTourns(gtype);
		}
	}

	public void onClickGtype(View view) {
		loadTourns(getSelectedGtype());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tourns_list);
		gtypeGroup  = (RadioGroup) findViewById(R.id.segmented_gtype);

		Intent intent = getIntent();
		// The switcher is built only when there is more than one game type to choose from. Its
		// buttons follow GameTypes.gtypes order so the child index maps to the type, and the
		// "gtype" extra picks the initial one.
		if (GameTypes.gtypes.length > 1) {
			String gtype;
			LayoutInflater inflater = getLayoutInflater();
			for (int i = 0; i < GameTypes.gtypes.length; i++) {
				RadioButton rb = (RadioButton)inflater.inflate(R.layout.gtype_radiobutton, null, false);
				gtype = 	GameTypes.gtypes[i];
				rb.setText(GameTypes.displayName(this, gtype));
				gtypeGroup.addView(rb);
			}

			gtype = intent.getStringExtra("gtype");
			selectGtype(gtype);
		} else {
			gtypeGroup.setVisibility(LinearLayout.GONE);
		}

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			gtypeGroup.setBackgroundColor(android.graphics.Color.GRAY);
		}

		numTournsView  = (TextView) findViewById(R.id.num_tourns);
		adapter = new TournAdapter(this, R.layout.tourns_list_row);
		setListAdapter(adapter); 

		ListView listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TournManager.TournInfo tournInfo = (TournManager.TournInfo) parent.getAdapter().getItem(position);
				Intent intent = new Intent(TournsListActivity.this, TournActivity.class);
				intent.putExtra("id", tournInfo.id);
				startActivity(intent);
			}
		});
	}  

	@Override
	protected void onStart() {
		super.onStart();
		// The manager and listener are acquired on every start, and a fresh load is issued for the
		// current selection. Returning to this screen therefore refreshes the list.
		tournsManager = TournManager.getInstance();
		tournsManager.addListener(this);
		String gtype = getSelectedGtype();
		loadTourns(gtype);
	}

	@Override
	protected void onStop() {
		// This relies on onStart having set the manager, and it releases the manager so no
		// callbacks reach a stopped screen.
		tournsManager.removeListener(this);
		tournsManager = null;
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onStop();
	}

	/**
	 * Caches a row's text views in its tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView nameView;	
		TextView ownerView;	
		TextView styleView;	
		TextView scheduleView;	
	}

	private class TournAdapter extends ArrayAdapter<TournManager.TournInfo> {
		Context context; 
		private int layoutResourceId;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			TournManager.TournInfo tournInfo = getItem(position);

			// New rows are inflated and tagged with a holder. A recycled convertView reuses the
			// holder it already carries.
			if (row == null) {
				LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				row = inflater.inflate(layoutResourceId, null);

				holder = new ViewHolder();
				holder.nameView = (TextView) row.findViewById(R.id.name);
				holder.ownerView = (TextView) row.findViewById(R.id.owner);
				holder.styleView = (TextView) row.findViewById(R.id.style);
				holder.scheduleView = (TextView) row.findViewById(R.id.schedule);
				row.setTag(holder);
			}
			else
				holder = (ViewHolder)row.getTag();

			long startsIn = tournInfo.start;
			long endsIn =   tournInfo.end;
			String 	when;

			String name = GameUtil.displayName(context, tournInfo.name);
			holder.nameView.setText(name);

			String owner = GameUtil.formatUserName(context, tournInfo.owner);
			holder.ownerView.setText(getString(R.string.tournament_owner_is_format, owner));

			// bit 0 of the style marks a non-rated tournament
			if ((tournInfo.style & 1) != 0) {
				holder.styleView.setVisibility(LinearLayout.VISIBLE);
				String style = getString(R.string.tournament_style_none_rated);
				holder.styleView.setText(style);
			 } else {	
				// INVISIBLE rather than GONE keeps the style label's space, so rows line up
				// whether or not they are rated.
				holder.styleView.setVisibility(LinearLayout.INVISIBLE);
			}

			 // Checks are ordered: a negative end means the tournament is over. Otherwise a start
			 // of zero or below means it is running and shows the end value, and anything else
			 // shows the start value. For example, start -5 and end 30 gives "ends in" 30, while
			 // start 10 and end 70 gives "starts in" 10.
			 if (endsIn < 0) {
				when = getString(R.string.tournament_has_ended);
			 } else if (startsIn <= 0) {
				when = getString(R.string.tournament_ends_in_format, GameUtil.formatDuration(endsIn));
			 } else {
				when = getString(R.string.tournament_starts_in_format, GameUtil.formatDuration(startsIn));
			 }
			holder.scheduleView.setText(when);
			return row;
		}
	
		private TournAdapter(Context context, int layoutResourceId) {
		  super(context, layoutResourceId);
		  this.context = context;
		  this.layoutResourceId = layoutResourceId;
		 }
	}
}
