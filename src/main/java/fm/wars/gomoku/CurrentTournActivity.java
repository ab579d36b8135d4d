/*
 * Shows a given user's latest tournament for a chosen game type: rating, rank, win/loss record and
 * a countdown, with buttons to open it, list running ones or create one. onStart registers with
 * the TournamentManager singleton and starts a load for the selected game type. The result arrives
 * in onTournamentLoaded, which fills the views and decides whether creation is allowed. onCreate
 * adds game-type radio buttons only when more than one type exists, and their positions double as
 * GameTypes indexes; the banner ad follows the pause, resume and destroy callbacks.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import fm.wars.reversi.BaseActivity;
import fm.wars.reversi.R;

public class CurrentTournActivity extends BaseActivity
	implements TournamentManager.TournamentListener
{
	private TextView latestTournamentLabel;
	private TextView nameView;
	private TextView scheduleView;
	private TextView ratingView;
	private TextView positionView;
	private TextView winLossView;
	private Button viewButton;
	private Button createButton;

	/**
	 * Set in onStart and cleared in onStop, so it is null while the activity is stopped.
	 */
	private TournamentManager tournamentManager;
	private SessionManager session;

	/**
	 * Used only for the label; loadTournament reads the extra again.
	 */
	private String userName;

    private AdView adView;
    private RadioGroup gtypeGroup;

	/**
	 * A button's position is used as an index into GameTypes, so the children must stay in
	 * GameTypes.gtypes order as added in onCreate. With no group or no checked button, the result is
	 * "reversi".
	 */
	private String selectedGtype()
	{
	    if(gtypeGroup != null)
        {
            for(int ii = 0, count = gtypeGroup.getChildCount(); ii < count; ++ii){
                RadioButton rb = (RadioButton)gtypeGroup.getChildAt(ii);
                if(rb.isChecked())
                {
                    return GameTypes.gtypeAt(ii);
                }
            }
        }
	    return "reversi";
	}
	
	/**
	 * Without a userName extra, nothing is requested and no progress dialog opens. Otherwise the
	 * dialog stays up until onTournamentLoaded dismisses it.
	 */
	private void loadTournament(String gtype)
	{
		String name = getIntent().getStringExtra("userName");

		if(name == null){
			return;
		}
		
		tournamentManager.load(gtype, name);
		progressDialog.show();
	}

	/**
	 * Checks the button whose position matches the game type's index, falling back to the first
	 * button when the index is at or past the end of GameTypes.gtypes. It must run after the
	 * buttons have been added.
	 */
	private void selectGtype(String gtype)
	{
        if(gtypeGroup != null) {
            int pos = GameTypes.indexOf(gtype);
            if(pos >= GameTypes.gtypes.length) {
                pos = 0;
            }
            RadioButton rb = (RadioButton)gtypeGroup.getChildAt(pos);
            rb.setChecked(true);
        }
	}

	/**
	 * Fills the schedule line with a format resource and the formatted duration, used for both the
	 * start and the end countdown.
	 */
	private void showTimeText(long timeLeft, int resId)
	{
		scheduleView.setText(getString(resId, GameUtil.formatDuration(timeLeft)));
	}
	
	// TournamentManager.TournamentListenerの実装
	@Override
	public void onTournamentLoaded(TournamentManager manager)
	{
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		

		// Clearing first ensures the error path leaves no values from an earlier load.
		scheduleView.setText("");
		ratingView.setText("");
		positionView.setText("");
		winLossView.setText("");
		boolean canCreate = session.isLoggedIn();
		
		// A non-empty error shows the not-in-tournament text and disables the view button.
		if(manager.info.error != null && manager.info.error.length() != 0) {
			nameView.setText(R.string.not_in_tournament);
			viewButton.setEnabled(false);
		} else {
			// The score is expected as rating/wins/losses/draws, e.g. "1520/3/1/0" gives rating
			// 1520 and a 3-1-0 record. The -1 limit keeps trailing empty fields; fewer than four
			// fields, or a count that is not an integer, throws here.
			String[] texts = manager.info.score.split("/", -1);
			String rating = texts[0];
			int wins = Integer.parseInt(texts[1]);
			int losses = Integer.parseInt(texts[2]);
			int draws = Integer.parseInt(texts[3]);
			
			nameView.setText(GameUtil.formatTournamentName(this, manager.info.name, manager.info.gtype));
			ratingView.setText(rating);
			// rank + 1 is shown out of n, so rank 0 displays as first.
			positionView.setText(getString(R.string.position_among_format, manager.info.rank + 1, manager.info.n));
			winLossView.setText(getString(R.string.win_loss_format, wins, losses, draws, GameUtil.formatWinRate(wins, losses, draws)));
			
			long start = manager.info.start;
			long end = manager.info.end;

			// Together with the branches below, creation stays enabled only when the user is
			// logged in and either the load returned an error or the tournament has ended (end <
			// 0); an upcoming or running tournament disables it.
			if(end >= 0 && manager.info.userName.equals(session.userName)){
				canCreate = false;
			}
			// A negative end marks an ended tournament. Otherwise a positive start counts down to
			// the start, and anything else counts down to the end.
			if(end < 0){
				// 終了済み
				scheduleView.setText(R.string.tournament_has_ended);
			} else if(start > 0){
				// 開始前
				canCreate = false;
				showTimeText(start, R.string.tournament_starts_in_format);
			} else {
				// 開始済み
				canCreate = false;
				showTimeText(end, R.string.tournament_ends_in_format);
			}

			viewButton.setEnabled(true);
		}
		createButton.setEnabled(canCreate);
	}
	
	@SuppressWarnings("UnusedParameters")
	public void onClickCreate(View view)
	{
		Intent intent = new Intent(this, TournCreateActivity.class);
		intent.putExtra("gtype", selectedGtype());
		startActivity(intent);
	}
	@SuppressWarnings("UnusedParameters")
	public void onClickGtype(View view)
	{
		loadTournament(selectedGtype());
	}
	@SuppressWarnings("UnusedParameters")
	public void onClickOngoing(View view)
	{
		Intent intent = new Intent(this, TournsListActivity.class);
		intent.putExtra("gtype", selectedGtype());
		startActivity(intent);
	}
	@SuppressWarnings("UnusedParameters")
	public void onClickTourn(View view)
	{
		// The tap does nothing when no tournament id has been loaded.
		if(tournamentManager.info.id != null){
			Intent intent = new Intent(this, TournActivity.class);
			intent.putExtra("id", tournamentManager.info.id);
			startActivity(intent);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_current_tourn);

		// The layout's adView acts as a container: it is resized to the smart banner's pixel
		// height and a new AdView is added inside it. The field then points at that inner view,
		// which the lifecycle methods pause, resume and destroy.
		adView = (AdView)this.findViewById(R.id.adView);
		ViewGroup.LayoutParams adParams = adView.getLayoutParams();
        com.google.android.gms.ads.AdSize bannerSize = com.google.android.gms.ads.AdSize.SMART_BANNER;
		adParams.height = bannerSize.getHeightInPixels(this);
		adView.setLayoutParams(adParams);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(bannerSize);
		ViewGroup vg = (ViewGroup)this.findViewById(R.id.adView);
		vg.addView(adView);

        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(this);
        // The ad request is skipped when AdRequestBuilder says not to load.
        if(adRequestBuilder.shouldLoad()) {
            // req to LOAD ad
            adView.loadAd(adRequestBuilder.build());
        }
		
		gtypeGroup = (RadioGroup)findViewById(R.id.segmented_gtype);
        final Intent intent = getIntent();
        // Buttons are inflated in GameTypes.gtypes order, which both selectedGtype and selectGtype
        // depend on. With only one game type the group is hidden and has no buttons.
        if(GameTypes.gtypes.length > 1) {
            LayoutInflater inflater = getLayoutInflater();
            for(int ii = 0; ii < GameTypes.gtypes.length; ++ii) {
                RadioButton radiobutton = (RadioButton)inflater.inflate(R.layout.gtype_radiobutton, null, false);
                radiobutton.setText(GameTypes.displayName(this, GameTypes.gtypes[ii]));
                gtypeGroup.addView(radiobutton);
            }
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                gtypeGroup.setBackgroundColor(Color.GRAY);
            }
            // Pre-selects the type passed in the gtype extra.
            selectGtype(intent.getStringExtra("gtype"));
		} else {
            gtypeGroup.setVisibility(View.GONE);
		}
		userName = intent.getStringExtra("userName");
		latestTournamentLabel = (TextView)this.findViewById(R.id.latest_tournament_label);
		nameView = (TextView)this.findViewById(R.id.name);
		scheduleView = (TextView)this.findViewById(R.id.schedule);
		ratingView = (TextView)this.findViewById(R.id.rating);
		positionView = (TextView)this.findViewById(R.id.position);
		winLossView = (TextView)this.findViewById(R.id.win_loss);
		viewButton = (Button)this.findViewById(R.id.view_button);
		createButton = (Button)this.findViewById(R.id.create_button);
		
		latestTournamentLabel.setText(getString(R.string.latest_tournament_format, userName));
	}

    @Override
    public void onDestroy(){
        if(adView != null){
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }
    @Override
    public void onPause(){
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();
        if(adView != null) {
            adView.resume();
        }
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// session must be set before loadTournament, since onTournamentLoaded reads it.
		session = SessionManager.getInstance();

		tournamentManager = TournamentManager.getInstance();
		// The listener is registered on each start and paired with removeListener in onStop, so
		// callbacks arrive only while the activity is started.
		tournamentManager.addListener(this);
		loadTournament(selectedGtype());
	}
	
	@Override
	protected void onStop()
	{
		if(tournamentManager != null){
			tournamentManager.removeListener(this);
			tournamentManager = null;
		}
		super.onStop();
	}
}
