/*
 * Lists the fixed problem sets as rows. Each row has a button naming the set and a solved-count
 * label from ProblemSetManager. Tapping a button opens ProblemActivity with the set's id and
 * display name as extras. onStart builds a fresh adapter and adds every id, so the counts are
 * recomputed each time the list comes back into view. The activity is registered with
 * RankingManager from onStart until onStop.
 */
package fm.wars.gomoku;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import fm.wars.reversi.R;

public class PracticeActivity extends ListActivity implements RankingManager.RankingListener {
	/**
	 * The order of this array is the row order, and each id needs a matching ProblemSetName_<id>
	 * string resource.
	 */
	private static final String problemSetIds[] = new String[]{
		"b2", "b3", "b4a", "b4b", "b5a", "b5b", "b6a", "b6b", "b7", "b8"
	};

	/**
	 * The name is looked up by resource name only for an id listed in problemSetIds; any other id
	 * gives an empty string.
	 */
	private static String getProblemSetName(Context context, String setId) {
		for (String id: problemSetIds) if (setId.equals(id)) {
			Resources res = context.getResources();
			int nameId = res.getIdentifier("ProblemSetName_" + id, "string", context.getPackageName());
			return context.getString(nameId);
		}
		return "";
	}


	/**
	 * Holds the cached child views of a row and is stored as that row's tag.
	 */
	private static class RowHolder {
		Button openButton;
		TextView statusLabel;
	}

	private class PracticeAdapter extends ArrayAdapter<String> {
		private int layoutId;
		private Context context;

		public PracticeAdapter(Context context, int resource) {
			super(context, resource);
			this.context = context;
			layoutId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String problemSetId = getItem(position);
			RowHolder holder;
			View row = convertView;

			// A new row is inflated and its children are looked up once. A recycled row reuses the
			// holder kept in its tag.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutId, null);

				holder = new RowHolder();
				holder.openButton = (Button) row.findViewById(R.id.open_button);
				holder.statusLabel = (TextView) row.findViewById(R.id.solvingStatusLabel);

				row.setTag(holder);
			} else {
				holder = (RowHolder) row.getTag();
			}
			final String problemSetName = getProblemSetName(context, problemSetId);
			holder.openButton.setText(problemSetName);

			// The listener is replaced on every bind because a recycled row may now show a
			// different set.
			holder.openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProblemActivity.class);
					intent.putExtra("setId", problemSetId);
					intent.putExtra("setName", problemSetName);
					startActivity(intent);
				}
			});

			int solved = ProblemSetManager.getInstance().countSolved(context, problemSetId);
			int count = ProblemSetManager.getInstance().countProblems(context, problemSetId);
			// A set with no problems shows 0% instead of dividing by zero. For example, 3 solved
			// of 8 gives "3/8 (37.5%)".
			float progress = count == 0 ? 0 : solved * 100f / count;
			holder.statusLabel.setText(String.format("%d/%d (%.1f%%)", solved, count, progress));

			return row;
		}

	}

	PracticeAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practice);
	}

	@Override
	protected void onStart() {
		super.onStart();
		adapter = new PracticeAdapter(this, R.layout.practice_row);
		setListAdapter(adapter);

		for (String id: problemSetIds) {
			adapter.add(id);
		}
		RankingManager.getInstance().addListener(this);
	}

	@Override
	protected void onStop() {
		RankingManager.getInstance().removeListener(this);
		super.onStop();
	}

	@Override
	public void onRankingChanged(RankingManager who) {
	}
}
