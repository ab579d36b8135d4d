/*
 * Collects static helpers that show messages and turn server values into display text: dialogs,
 * toasts, durations, rating colours, dan and kyu labels, game results and resource lookups by key.
 * Several helpers fall back to the key itself when no string resource matches, so unknown server
 * values still appear. Notice manages one reusable text strip per activity, with an optional timed
 * hide on the main looper.
 */
package fm.wars.reversi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Static helpers for messages and display texts, shared by the screens of both folders
 * (fm.wars.gomoku.GameUtil extends it).
 */
public class UiHelper {
    /** Name colours by rating level, from the lowest level up. */
    private static final int[] LEVEL_COLORS = {
            Color.GRAY, 0xFF8B4513, 0xFF008000, 0xFF008B8B, Color.BLUE, 0xFFB8860B, 0xFFFF8C00, Color.RED };

    /** Whether a game screen of the app is in the foreground. */
    static boolean foreground;

    /** Shows a string resource in a dialog with an OK button. */
    public static void showMessage(Context context, int resId) {
        showAlert(context, 0, context.getString(resId));
    }

    /** Shows a message in a dialog; a titleRes of 0 shows no title. */
    public static void showAlert(Context context, int titleRes, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleRes != 0) builder.setTitle(titleRes);
        // With a null listener, the OK button only closes the dialog.
        builder.setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public static void showLoginRequired(Context context) {
        showMessage(context, R.string.need_to_login);
    }

    public static void showNetworkError(Context context) {
        showMessage(context, R.string.network_error);
    }

    public static void notifyReconnected(Context context) {
        Toast.makeText(context, R.string.reconnected, Toast.LENGTH_SHORT).show();
    }

    public static void setForeground(Activity activity, boolean inForeground) {
        foreground = inForeground;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Formats a time in seconds by its two largest units, e.g. "2d 3h", "5m 07s". */
    public static String formatDuration(long seconds) {
        // Each unit is the remainder within the next larger one; e.g. 183600 gives d 2 and h 51 %
        // 24 = 3, so "2d 3h", and 307 gives m 5 and s 7, so "5m 07s".
        long d = seconds / 86400, h = seconds / 3600 % 24, m = seconds / 60 % 60, s = seconds % 60;
        // Only the largest non-zero unit and the unit below it are shown; smaller units are
        // dropped, not rounded.
        if (d > 0) return String.format(Locale.US, "%dd %dh", d, h);
        if (h > 0) return String.format(Locale.US, "%dh %02dm", h, m);
        if (m > 0) return String.format(Locale.US, "%dm %02ds", m, s);
        return String.format(Locale.US, "%ds", s);
    }

    /** A tournament's name; an unnamed one is called after its game type. */
    public static String formatTournamentName(Context context, String name, String gtype) {
        if (name == null || name.isEmpty()) {
            return context.getString(R.string.tournament_default_name_format, gameTypeName(context, gtype));
        }
        return name;
    }

    /** A tournament's name where its game type is not known. */
    public static String displayName(Context context, String name) {
        return name == null || name.isEmpty() ? context.getString(R.string.untitled_tournament) : name;
    }

    /** "reversi" is the 5-minute game and "reversi1" the 1-minute game; other keys show as they are. */
    public static String gameTypeName(Context context, String gtype) {
        if ("reversi".equals(gtype)) return context.getString(R.string.gtype_reversi);
        if ("reversi1".equals(gtype)) return context.getString(R.string.gtype_reversi1);
        return gtype;
    }

    public static String getErrorMessage(Context context, String error) {
        return context.getString(R.string.error_format, error);
    }

    /** A rating range such as "1500R - 1800R"; a bound of 0 or below is left open. */
    public static String formatRatingRange(int min, int max, String unit) {
        // E.g. (1500, 0, "R") gives "1500R - " and (0, 0, "R") gives " - ".
        return (min > 0 ? min + unit : "") + " - " + (max > 0 ? max + unit : "");
    }

    /** Percentage of wins among all games, e.g. "66.7%". */
    public static String formatWinRate(int win, int loss, int draw) {
        int total = win + loss + draw;
        // E.g. 2 wins, 1 loss and 0 draws give 200.0 / 3, shown as "66.7%"; with no games the
        // total-zero check gives "0.0%" instead of dividing by zero.
        return String.format(Locale.US, "%.1f%%", total == 0 ? 0.0 : 100.0 * win / total);
    }

    /**
     * Dan label: dan 1 and above are dan ranks, negative values kyu ranks (-9 is 9 kyu), and 0 (no
     * rank yet) gives "". The abbreviated form is "3d" / "9k".
     */
    public static String danLabel(Context context, int dan, boolean abbreviated) {
        if (dan == 0) return "";
        // The sign picks dan or kyu and the magnitude fills the format, so -9 becomes 9 in a kyu
        // format.
        int format = dan > 0 ? (abbreviated ? R.string.dan_short_format : R.string.dan_format)
                : (abbreviated ? R.string.kyu_short_format : R.string.kyu_format);
        return context.getString(format, Math.abs(dan));
    }

    /** A player's rating with the dan label, as the game-list rows show it: "1650 (1 dan)". */
    public static String formatDan(Context context, int rating, int dan) {
        String label = danLabel(context, dan, false);
        // Without a rank only the number shows; e.g. rating 1650 with dan 0 gives "1650".
        return label.isEmpty() ? "" + rating : rating + " (" + label + ")";
    }

    /** Rating level: 0 below 1200, one more per 200 points, up to the top of the colour table. */
    public static int ratingLevel(float rating) {
        // The cast applies to rating - 1000 before the integer division; e.g. 1650 gives 650 / 200
        // = 3, 1199 gives 0, 900 gives -100 / 200 = 0, 800 gives -1 raised to 0, and 2700 gives 8
        // capped at 7.
        return Math.max(0, Math.min(LEVEL_COLORS.length - 1, (int) (rating - 1000) / 200));
    }

    public static int levelColor(int level) {
        // level must lie within the table; every value from ratingLevel does.
        return LEVEL_COLORS[level];
    }

    /** Label for a private-match phrase. */
    public static String phraseLabel(Context context, String phrase) {
        return context.getString(R.string.phrase_label_format, phrase);
    }

    /** A board notice, shown through the string resource "notice_&lt;notice&gt;" when there is one. */
    public static CharSequence noticeText(Context context, String notice) {
        return localized(context, "notice_", notice);
    }

    /** Short name of an opening or attribute, through the string resource "attr_&lt;name&gt;" when there is one. */
    public static String attributeName(Context context, String attr) {
        return localized(context, "attr_", attr);
    }

    /** "SCORE:n" gives the disc margin (0 a draw); "WIN…"/"LOSE…" give how the game ended. */
    public static String finalStatusText(Context context, String finalStatus) {
        if (finalStatus == null) return "";
        if (finalStatus.startsWith("SCORE:")) {
            // The sign is dropped, so "SCORE:-12" and "SCORE:12" both show a 12-disc margin; text
            // after the prefix that is not an integer throws NumberFormatException.
            int margin = Math.abs(Integer.parseInt(finalStatus.substring(6)));
            return margin == 0 ? context.getString(R.string.draw) : context.getString(R.string.won_by_format, margin);
        }
        // The checks use contains and run in this order, so a status that names both RESIGN and
        // TIME shows as a resignation.
        if (finalStatus.contains("RESIGN")) return context.getString(R.string.status_resign);
        if (finalStatus.contains("TIME")) return context.getString(R.string.status_timeup);
        if (finalStatus.contains("DISCONNECT")) return context.getString(R.string.status_disconnect);
        return "";
    }

    /** The string resource prefix + key (lower case, ':' and '-' as '_'), or the key itself if none. */
    protected static String localized(Context context, String prefix, String key) {
        if (key == null) return "";
        // E.g. prefix "attr_" and key "Foo-Bar:2" look up "attr_foo_bar_2"; Locale.US keeps the
        // lower-casing independent of the device language.
        String name = prefix + key.toLowerCase(Locale.US).replace(':', '_').replace('-', '_');
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name, and then the raw key is shown.
        return id == 0 ? key : context.getString(id);
    }

    /** A notice strip at the bottom of an activity's content, shown for a time (0: until cancelled). */
    static class Notice {
        private final Activity activity;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One TextView is built on the first show and reused by later ones.
         */
        private TextView view;

        Notice(Activity activity) {
            this.activity = activity;
        }

        void show(int resId, long duration) {
            // The view must be removed first because a view that still has a parent cannot be
            // added again; this also drops the earlier timed hide, so it cannot cut this notice
            // short.
            cancel();
            if (view == null) {
                view = new TextView(activity);
                view.setBackgroundColor(0xCC000000);
                view.setTextColor(Color.WHITE);
                view.setGravity(Gravity.CENTER);
                view.setPadding(16, 16, 16, 16);
            }
            view.setText(resId);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // duration is in milliseconds; 0 or less leaves the notice up until cancel is called.
            if (duration > 0) handler.postDelayed(this::cancel, duration);
        }

        /** Drops a pending hide and removes the notice. */
        void cancel() {
            // The handler belongs to this Notice alone, so clearing all its callbacks drops only
            // its own pending hide.
            handler.removeCallbacksAndMessages(null);
            if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
