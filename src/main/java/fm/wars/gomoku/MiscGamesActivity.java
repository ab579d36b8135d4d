/*
 * Shows the signed-in player's profile across several board games: a title with the player's name,
 * total score and rank, and one line of ranks per game family, all taken from the RankingManager
 * snapshot. onStart takes the RankingManager singleton, registers as its listener and fills the
 * views. onStop unregisters and drops the reference, so ranking is non-null only between those two
 * calls. The per-game buttons open store pages for sibling apps through
 * OpenGoogleAppStoreListener, the position line opens TotalRankingActivity, and onCreate sizes and
 * loads a banner ad.
 */
package fm.wars.gomoku;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import fm.wars.reversi.BaseActivity;
import fm.wars.reversi.R;

public class MiscGamesActivity extends BaseActivity implements RankingManager.RankingListener {
	private TextView titleView;
	private RankingManager ranking;
	private AdView adView;

	/**
	 * Opens the store details page for a fixed app id through a market: URI. The clicked View is
	 * never read, so the onClick* handlers below build one and call onClick(null) directly.
	 */
	private class OpenGoogleAppStoreListener implements View.OnClickListener {
		private String appId;

		public OpenGoogleAppStoreListener(String appId) {
			super();
			this.appId = appId;
		}

		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse("market://details?id=" + appId);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(MiscGamesActivity.this,
					       "You don't have Google Play installed",
					       Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Rebuilds every record view from ranking.rankingData. It returns at once while no snapshot
	 * exists, leaving the views as they were. It needs ranking set, so it must run between onStart
	 * and onStop.
	 */
	public void updateRecords() {
		RankingManager.RankingData rd = ranking.rankingData;
		if (rd == null) return;

		titleView.setText(getString(R.string.title_activity_misc_games_format, rd.name));

		TextView scoreView = (TextView) findViewById(R.id.score);
		TextView rankingView = (TextView) findViewById(R.id.position);
		scoreView.setText(getString(R.string.score_format, rd.totalScore));
		rankingView.setText(getString(R.string.position_among_format, rd.totalRank, rd.totalNum));

		TextView shogiRecordView = (TextView) findViewById(R.id.shogi_record);
		TextView goRecordView = (TextView) findViewById(R.id.go_record);
		TextView tsuitateRecordView = (TextView) findViewById(R.id.tsuitate_record);
		TextView chessRecordView = (TextView) findViewById(R.id.chess_record);
		TextView reversiRecordView = (TextView) findViewById(R.id.reversi_record);
		TextView renjuRecordView = (TextView) findViewById(R.id.renju_record);
		TextView gammonRecordView = (TextView) findViewById(R.id.gammon_record);
		// Each game line starts empty and grows by one entry per matching record, so a game with
		// no records ends up blank.
		Spanned shogiText = Html.fromHtml("");
		Spanned goText = Html.fromHtml("");
		Spanned tsuitateText = Html.fromHtml("");
		Spanned chessText = Html.fromHtml("");
		Spanned reversiText = Html.fromHtml("");
		Spanned renjuText = Html.fromHtml("");
		Spanned gammonText = Html.fromHtml("");

		for (GameUtil.RecordEntry entry: GameUtil.parseRecords(rd.records)) {
			String gameType = entry.gameType;
			int rank = entry.rank;
			String strategyName = GameUtil.getStrategyName(this, gameType);
			// Parentheses wrap the strategy name only when it is non-empty, so a rank-5 record
			// with no strategy renders as just "5".
			if (strategyName.length() > 0) strategyName = "(" + strategyName + ")";
			int grade = GameUtil.gradeOf(rank);

			// The rank is drawn in its grade's colour through an HTML font tag, and concat keeps
			// that span when the plain strategy text is appended.
			Spanned recordText = (Spanned) TextUtils.concat(
				Html.fromHtml("<font color='" + GameUtil.gradeColor(grade) + "'>" +
					      rank + "</font>"),
				strategyName
			);
			// Records are routed by gameType prefix in this order, so the first prefix that
			// matches wins, and a gameType matching none is dropped. Each entry gets a trailing
			// space: two shogi records of ranks 3 and 12 with no strategy give "3 12 ".
			if (gameType.startsWith("shogi")) {
				shogiText = (Spanned) TextUtils.concat(shogiText, recordText, " ");
			} else if (gameType.startsWith("go")) {
				goText = (Spanned) TextUtils.concat(goText, recordText, " ");
			} else if (gameType.startsWith("tsuitate")) {
				tsuitateText = (Spanned) TextUtils.concat(tsuitateText, recordText, " ");
			} else if (gameType.startsWith("chess")) {
				chessText = (Spanned) TextUtils.concat(chessText, recordText, " ");
			} else if (gameType.startsWith("reversi")) {
				reversiText = (Spanned) TextUtils.concat(reversiText, recordText, " ");
			} else if (gameType.startsWith("renju")) {
				renjuText = (Spanned) TextUtils.concat(renjuText, recordText, " ");
			} else if (gameType.startsWith("gammon")) {
				gammonText = (Spanned) TextUtils.concat(gammonText, recordText, " ");
			}
		}
		shogiRecordView.setText(shogiText);
		goRecordView.setText(goText);
		tsuitateRecordView.setText(tsuitateText);
		chessRecordView.setText(chessText);
		reversiRecordView.setText(reversiText);
		renjuRecordView.setText(renjuText);
		gammonRecordView.setText(gammonText);
	}

	@Override
	public void onRankingChanged(RankingManager who) {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registering here and unregistering in onStop ties the listener to the started activity.
		ranking = RankingManager.getInstance();
		ranking.addListener(this);

		// The views are filled right away from whatever snapshot the manager already holds.
		updateRecords();
	}

	@Override
	protected void onStop() {
		ranking.removeListener(this);
		ranking = null;
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_misc_games);

		titleView = (TextView) findViewById(R.id.titleBar);

		adView = (AdView) findViewById(R.id.adView);
		// The ad view's height is set to this device's smart banner height in pixels before any ad
		// loads.
		ViewGroup.LayoutParams ap = adView.getLayoutParams();
		ap.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
		adView.setLayoutParams(ap);
		AdRequestBuilder adHelper = new AdRequestBuilder(this);
		// An ad request is sent only when AdRequestBuilder reports ads as on.
		if (adHelper.shouldLoad()) {
			adView.loadAd(adHelper.build());
		}
	}

	public void onClickPosition(View view) {
		Intent intent = new Intent(this, TotalRankingActivity.class);
		startActivity(intent);
	}
	public void onClickShogi(View view) {
		new OpenGoogleAppStoreListener("fm.wars.shogiquest").onClick(null);
	}
	public void onClickGo(View view) {
		new OpenGoogleAppStoreListener("fm.wars.goquest").onClick(null);
	}
	public void onClickChess(View view) {
		new OpenGoogleAppStoreListener("fm.wars.chessquest").onClick(null);
	}
	public void onClickReversi(View view) {
		new OpenGoogleAppStoreListener("fm.wars.reversi").onClick(null);
	}
	public void onClickRenju(View view) {
		new OpenGoogleAppStoreListener("fm.wars.gomoku").onClick(null);
	}
	public void onClickGammon(View view) {
		// Gammon gets no store link here; a message from resources is shown instead.
		GameUtil.showMessage(this, R.string.about_gammon_quest);
	}
}
