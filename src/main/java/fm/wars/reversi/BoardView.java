/*
 * Board container that passes each touch it receives to the hosting GameActivity's onBoardTouch
 * and returns true, so later events of the same gesture keep arriving here.
 */
package fm.wars.reversi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

// Used to capture touch events in the board area
public class BoardView extends RelativeLayout {

    private GameActivity activity;

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (GameActivity)context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        activity.onBoardTouch(event);
        return true;
    }
}
