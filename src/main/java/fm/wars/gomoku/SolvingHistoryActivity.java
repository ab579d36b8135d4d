/*
 * Lists a user's past puzzle attempts in a list. HistoryManager loads them using the id and gtype
 * extras, and each row shows a board preview with the result, difficulty, ratio and date. The
 * history is requested on every start, and onHistoryLoaded replaces the adapter's contents with
 * the loaded games. A row's view button carries the game id, and onClickView opens SolvingActivity
 * on that saved game.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.reversi.BaseListActivity;
import fm.wars.reversi.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SolvingHistoryActivity extends BaseListActivity implements HistoryManager.HistoryListener, BoardView.TouchListener {
  private GameAdapter adapter;

  private void loadHistory() {
	      progressDialog.show();
	    Intent intent = getIntent();
	    String id = intent.getStringExtra("id");
	    String gtype = intent.getStringExtra("gtype");
	    HistoryManager.getInstance().load(id, gtype);
	  }

	    @Override
	    public void onHistoryLoaded(HistoryManager hm) {
		    if (progressDialog != null)  progressDialog.dismiss();
		    adapter.clear();
		    for (int i=0; i< hm.history.games.length; i++) {
		        HistoryManager.HistoryGame g = hm.history.games[i];
		        adapter.add(g);
		     }
	  }

  /**
   * Holds a row's child views, stored in the row's tag, so that reused rows skip repeated
   * findViewById calls.
   */
  static class GameRowHolder {
    TextView difficultyLabel;
    TextView resultLabel;
    TextView correctRatioLabel;
    BoardView boardView;
    Button viewButton;
    TextView dateLabel;
  }

  class GameAdapter extends ArrayAdapter<HistoryManager.HistoryGame> {
    Context context;

    private int layoutId;

    public GameAdapter(Context context, int layoutId) {
      super(context, layoutId);
      this.context = context;

      this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
      final HistoryManager.HistoryGame g = getItem(position);
  
	      final GameRowHolder holder;
      	if (row == null) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(layoutId, null);

        holder = new GameRowHolder();
        holder.difficultyLabel = (TextView)row.findViewById(R.id.difficulty_label); 
        holder.resultLabel = (TextView)row.findViewById(R.id.result_label);
        holder.correctRatioLabel = (TextView)row.findViewById(R.id.correct_ratio_label);
        holder.boardView = (BoardView)row.findViewById(R.id.board);
        holder.viewButton = (Button)row.findViewById(R.id.view_button);
        holder.dateLabel = (TextView)row.findViewById(R.id.date_label);
        row.setTag(holder);
      } else {
        holder = (GameRowHolder)row.getTag();
      }

      // Highlight success/failure rows
      row.setBackgroundColor(g.result == 1 ? Color.rgb(255, 255, 204) : Color.rgb(204, 230, 255));

      holder.difficultyLabel.setText(context.getString(R.string.solving_difficulty_format, (int)g.newPR));
      holder.resultLabel.setText((g.result == 1) ? "✓" : "✕");
      // When the total is zero, the floating-point division gives NaN instead of throwing, and the
      // next line replaces that value with 0.
      double correctRatio = g.ploss * 100.0 / (g.pwin + g.ploss);
      if (g.pwin + g.ploss == 0)  correctRatio = 0;
      holder.correctRatioLabel.setText(String.format(Locale.ENGLISH, "%.1f%% (%d/%d)", correctRatio, g.ploss, g.pwin + g.ploss));
      // The game id is stored on the button for onClickView to read.
      holder.viewButton.setTag(g._id);

      // The game time is shown by subtracting its age in seconds from the current time: an ago of
      // 3600 shows the time one hour earlier.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.SECOND, (int)-(g.ago));
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
      String dateStr = sdf.format(cal.getTime());
      holder.dateLabel.setText(dateStr);

      final GameState state = new GameState();
      Board b = new Board();
      b.load(g.pdata, g.isotope, 0);      
      
      state.setBoard(b);
      // The board is drawn in a posted runnable because a new row's BoardView has no size until it
      // has been laid out.
      holder.boardView.post(new Runnable() {
        public void run() {
          holder.boardView.setUpLayout();
          holder.boardView.renderBoard(state, false, false, false);
        }
      });
      
      return row;
    }

  }

  /**
   * Opens SolvingActivity with loadGameId set, which makes it load this saved game instead of
   * requesting a new problem.
   */
  public void onClickView(View v) {
    String gameId = (String)v.getTag();
    Intent intent = new Intent(this, SolvingActivity.class);
    intent.putExtra("loadGameId", gameId);
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_solving_history);
    adapter = new GameAdapter(this, R.layout.solving_history_row);
    setListAdapter(adapter);
    
    ListView lv = getListView();
    lv.setItemsCanFocus(true);
  }
  
  
  @Override
  protected void onStart() {
    super.onStart();
    HistoryManager.getInstance().addListener(this);
    loadHistory();
  }

  @Override
  protected void onStop() {
    HistoryManager.getInstance().removeListener(this);
    super.onStop();
  }
  
  
  @Override
  public void onBoardTouch(MotionEvent event) {

  }

  @Override
  public void onHistoryError(HistoryManager hm) {
    if (progressDialog != null)  progressDialog.dismiss();
  }
}
