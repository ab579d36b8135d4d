// Stand-in for an outside achievement prompt library, which is not served: it only shows a short message.
package com.achievements.prompt;

import android.app.Activity;
import android.widget.Toast;

public final class AchievementPrompt {
    private AchievementPrompt() {
    }

    /** Shows a short congratulation; the library's own prompt is not available. */
    public static void show(Activity activity) {
        Toast.makeText(activity, "Achievement unlocked!", Toast.LENGTH_SHORT).show();
    }
}
