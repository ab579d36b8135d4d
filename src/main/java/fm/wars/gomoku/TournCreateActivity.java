/*
 * Collects the settings for a new tournament, checks them on the create button and asks the shared
 * TournManager to create it, then reports the outcome through the listener callback. The game-type
 * radio buttons are inflated in the order of GameTypes.gtypes, so a button's child index doubles
 * as the game-type index in both directions. The listener is registered in onStart and removed in
 * onStop or when leaving for the tournament screen, while the session is read at create time.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import fm.wars.reversi.BaseActivity;
import fm.wars.reversi.R;

public class TournCreateActivity extends BaseActivity implements TournManager.TournManagerListener {
	private TournManager tournManager;
	private SessionManager session;
	private EditText nameField;
	private EditText startsInField;
	private EditText durationField;
	private RadioGroup gtypeGroup;

	/**
	 * Maps the checked button's child index back to a game type, falling back to "reversi" when no
	 * button is checked.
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

	/**
	 * The selection is read only when the create button is pressed, so a click here needs no
	 * handling.
	 */
	public void onClickGtype(View view) {
	}

	public void onClickCreate(View v) {
		// The error defaults to the missing-fields message and is cleared only when every check
		// passes. A blank or non-numeric number throws from parseLong before the login check runs,
		// so it reports missing fields even for a logged-out user.
		long startsIn = 0, durationHrs = 0;
		int error = R.string.fill_required_fields;
		String name = null;	
		try {
			name = nameField.getText().toString().trim();
			startsIn = Long.parseLong(startsInField.getText().toString().trim());
			durationHrs = Long.parseLong(durationField.getText().toString().trim());

			// Limits are inclusive: names of 3 to 15 characters after trimming, a start offset of
			// 0 to 120, and 2 to 168 hours (one week).
			if (!session.isLoggedIn())
				error = R.string.need_to_login;
			else if (name.length() < 3 || name.length() > 15)
				error = R.string.tournament_name_length_condition;
			else if (startsIn < 0 || startsIn > 120) 
				error = R.string.tournament_startsIn_condition;
			else if (durationHrs < 2 || durationHrs > 24*7)
				error = R.string.tournament_duration_condition;
			else error = 0;
		} catch(Exception e) {
			error = R.string.fill_required_fields;
		}

		if (error != 0) {
			GameUtil.showMessage(this, error);
			return;
		}

		progressDialog.show();
		// duration is entered in hours and sent in minutes
		tournManager.createTourn(getSelectedGtype(), session.userId, name, startsIn, durationHrs*60);
	}	

	public void onClickTourn(View v) {
		// Once navigating away, the listener is dropped here and the field nulled, which is why
		// onStop checks for null.
		if (tournManager.info.id != null) {
			Intent intent = new Intent(this, TournActivity.class);
			intent.putExtra("id", tournManager.info.id);
			startActivity(intent);
			tournManager.removeListener(this);
			tournManager = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tourn_create);
		nameField  = (EditText) findViewById(R.id.name);
		startsInField  = (EditText) findViewById(R.id.starts_in);
		durationField  = (EditText) findViewById(R.id.duration);
		gtypeGroup  = (RadioGroup) findViewById(R.id.segmented_gtype);

		// Before Lollipop the segmented group gets a plain gray background.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			gtypeGroup.setBackgroundColor(android.graphics.Color.GRAY);
		}
		if (GameTypes.gtypes.length > 0) {
			gtypeGroup.setVisibility(LinearLayout.VISIBLE);
			String gtype;
			LayoutInflater inflater = getLayoutInflater();
			for (int i = 0; i < GameTypes.gtypes.length; i++) {
				RadioButton rb = (RadioButton)inflater.inflate(R.layout.gtype_radiobutton, null, false);
				gtype = 	GameTypes.gtypes[i];
				rb.setText(GameTypes.displayName(this, gtype));
				gtypeGroup.addView(rb);
			}

			// Preselects the game type passed in the "gtype" extra by its index in the list just
			// built.
			Intent intent = getIntent();
			gtype = intent.getStringExtra("gtype");
			selectGtype(gtype);
		} else {
			gtypeGroup.setVisibility(LinearLayout.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		tournManager = TournManager.getInstance();		
		tournManager.addListener(this);
		session = SessionManager.getInstance();
	}

	@Override
	protected void onStop() {
		if (tournManager != null) {
			tournManager.removeListener(this);
			tournManager = null;
		}
		super.onStop();
	}

	@Override
	public void onTournCreateResult(TournManager tournManager) {
		// The dialog is dismissed whether creation succeeded or failed. On success the
		// confirmation's OK button closes this screen.
		if (progressDialog != null)
			progressDialog.dismiss();

		if (tournManager.info.error != null) {
			GameUtil.showMessage(this, R.string.tournament_create_failed);
		} else {
			final Activity activity = this;
			AlertDialog alertDialog;
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  	builder.setTitle(R.string.app_name);
		  builder.setMessage(R.string.tournament_created_message);
		  builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		  	    public void onClick(DialogInterface dialog, int id) {
		  	        activity.finish();
		  	    }
		  	});
		  alertDialog = builder.create();
		  alertDialog.show();
		}
	}

	@Override
	public void onTournUpdate(TournManager tournManager, TournManager.TournInfo ti) {
	}
}
