/*
 * Draws an 8x8 game board as stone images placed on a RelativeLayout, along with short-lived
 * banners, a bottom message line and a win or loss animation, and forwards every touch to the
 * hosting context. The constructor loads drawables and empty cell arrays. setUpLayout must run
 * once the view has a nonzero size, because it computes the cell geometry and creates the banner
 * and message views that showBanner and renderBoard depend on. renderBoard walks the board model
 * and calls drawCell for each cell; drawCell keeps the last rendered state of each cell and
 * replaces an image only when that state changes. columnAt and rowAt invert the same geometry to
 * map touch coordinates back to cells.
 */
package fm.wars.gomoku;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fm.wars.reversi.R;

public class BoardView extends RelativeLayout {
	/**
	 * Size of one grid step in pixels, a ninth of the view. drawCell uses it for placement, and
	 * columnAt and rowAt use it for hit testing.
	 */
	float cellWidth, cellHeight;

	/**
	 * Half a grid step, so the 8 cells sit inside a half-cell margin on each side; for a 900-pixel
	 * width this is 50.
	 */
	float offsetX, offsetY;

	private TextView messageView;
	private TextView leftBannerView, rightBannerView;
	private Handler leftHandler, rightHandler;
	/**
	 * Last rendered state for each [row][column], including the +10 last-move marker; drawCell
	 * compares against it to skip unchanged cells.
	 */
	private int[][] cellStates;
	/**
	 * Image currently added for each [row][column], or null when the cell shows nothing; drawCell
	 * removes it before adding a replacement.
	 */
	private ImageView[][] cellViews;
	private Context context;

	int stoneWidth, stoneHeight;
	private Drawable squareDrawable, blackStoneDrawable, whiteStoneDrawable;
	private Drawable blackLastDrawable, whiteLastDrawable;
	Drawable winDrawable, lossDrawable;

	/**
	 * Stays zero until updateGeometry runs, which lets isMeasured tell whether setUpLayout has run
	 * on a laid-out view.
	 */
	int viewWidth = 0, viewHeight;
	private int bannerWidth, bannerHeight;

	private int messageWidth, messageHeight;

	public interface TouchListener {
		void onBoardTouch(MotionEvent ev);
	}

	private TouchListener touchListener;

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// The hosting context must implement TouchListener; otherwise this cast throws
		// ClassCastException and construction fails.
		touchListener = (TouchListener) context;

		loadDrawables();
	}

	/**
	 * Stones are square and one grid step wide, sized from the width alone. For example, a 900x900
	 * view gives cellWidth 100, offsetX 50 and 100x100 stones, so column 3 starts at x = 50 + 300
	 * = 350.
	 */
	private void updateGeometry() {
		viewWidth = getWidth();
		viewHeight = getHeight();

		stoneWidth = (int) (viewWidth / 9.0);
		stoneHeight = stoneWidth;
		cellWidth = viewWidth / 9f;
		cellHeight = viewHeight / 9f;

		offsetX = viewWidth / 18f;
		offsetY = viewHeight / 18f;
	}

	/**
	 * messageView is reused, and adding a view that already has a parent throws, so the old
	 * message is removed first. A top margin of viewHeight - 1.1*offsetY places the message in the
	 * bottom margin: 900 - 55 = 845 for a 900-pixel height.
	 */
	private void showMessage(String text) {
		clearMessage();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(messageWidth, messageHeight);
		params.leftMargin = 0;
		params.topMargin = (int) (viewHeight - offsetY * 1.1);

		messageView.setText(GameTypes.format(context, text));
		addView(messageView, params);
	}

	/**
	 * Replaces the image at one cell only when its encoded state changes. For example, a black
	 * stone that is the last move is stored as 11; on the next render it is a plain black stone,
	 * encoded as 1, so the view is rebuilt with the ordinary black drawable.
	 */
	private void drawCell(int column, int row, int state, boolean lastMove) {
		ImageView view = cellViews[row][column];
		int oldState = cellStates[row][column];
		// 最後の手は+10で区別する
		int newState = state + (lastMove && state != 16 ? 10 : 0);

		if (oldState == newState) {
			return;
		}
		if (view != null) {
			// 一旦削除
			removeView(view);
			cellViews[row][column] = null;
			cellStates[row][column] = 0;
		}
		// State 0 is an empty cell: the old image has already been removed, and no new one is
		// added.
		if (state == 0) {
			cellStates[row][column] = newState;
			return;
		}
		ImageView iv = new ImageView(context);

		// Any state other than 1 (black) or 2 (white) falls back to the square drawable, which has
		// no last-move variant.
		Drawable drawable = squareDrawable;

		if (state == 1) {
			drawable = lastMove ? blackLastDrawable : blackStoneDrawable;
		} else if (state == 2) {
			drawable = lastMove ? whiteLastDrawable : whiteStoneDrawable;
		}
		iv.setImageDrawable(drawable);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(stoneWidth, stoneHeight);
		int x = (int) (offsetX + cellWidth * column);
		int y = (int) (offsetY + cellHeight * row);

		// x/y座標を設定
		params.leftMargin = x;
		params.topMargin = y;
		addView(iv, params);

		// The view and encoded state are recorded only after adding, so the next call can remove
		// this view and compare against newState.
		cellViews[row][column] = iv;
		cellStates[row][column] = newState;
	}

	/**
	 * Runs from the constructor, so the theme is read from the SessionManager singleton only once;
	 * a later theme change does not affect an existing view. Theme 0 selects the _mizu stone
	 * images.
	 */
	private void loadDrawables() {
		SessionManager session = SessionManager.getInstance();
		int i, j;
		cellViews = new ImageView[8][8];
		cellStates = new int[8][8];
		for (i = 0; i < 8; i++) {
			for (j = 0; j < 8; j++) {
				cellViews[i][j] = null;
				cellStates[i][j] = 0;
			}
		}

		Resources res = getResources();
		squareDrawable = res.getDrawable(R.drawable.good_square);

		blackStoneDrawable = res.getDrawable(session.theme == 0 ? R.drawable.black_mizu : R.drawable.black);
		blackLastDrawable = res.getDrawable(session.theme == 0 ? R.drawable.black_mizu_last : R.drawable.black_last);
		whiteStoneDrawable = res.getDrawable(session.theme == 0 ? R.drawable.white_mizu : R.drawable.white);
		whiteLastDrawable = res.getDrawable(session.theme == 0 ? R.drawable.white_mizu_last : R.drawable.white_last);

		winDrawable = res.getDrawable(R.drawable.win);
		lossDrawable = res.getDrawable(R.drawable.loss);

		// The win and loss drawables must be bitmaps, because their pixel sizes are read here to
		// keep the aspect ratio in showResultAnimation; any other drawable type makes this cast
		// throw.
		BitmapDrawable bdw = (BitmapDrawable) winDrawable;
		winWidth = bdw.getBitmap().getWidth();
		winHeight = bdw.getBitmap().getHeight();

		BitmapDrawable bdl = (BitmapDrawable) lossDrawable;
		lossWidth = bdl.getBitmap().getWidth();
		lossHeight = bdl.getBitmap().getHeight();
	}

	private void createBanners(int width, int height) {
		leftBannerView = new TextView(context);
		rightBannerView = new TextView(context);

		leftBannerView.setTextSize(20f);
		rightBannerView.setTextSize(20f);
		leftBannerView.setTypeface(null, Typeface.BOLD);
		rightBannerView.setTypeface(null, Typeface.BOLD);

		leftBannerView.setTextColor(Color.WHITE);
		rightBannerView.setTextColor(Color.WHITE);
		leftBannerView.setShadowLayer(1.5f, 2, 2, Color.BLACK);
		rightBannerView.setShadowLayer(1.5f, 2, 2, Color.BLACK);

		leftBannerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		rightBannerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		// Banners are 1/1.8 of the width and a tenth of the height, e.g. 500x90 in a 900x900 view,
		// on a translucent black background.
		bannerWidth = (int) (width / 1.8);
		bannerHeight = (int) (height / 10.0);
		leftBannerView.setWidth(bannerWidth);
		leftBannerView.setHeight(bannerHeight);
		leftBannerView.setBackgroundColor(0xA0000000);
		rightBannerView.setWidth(bannerWidth);
		rightBannerView.setHeight(bannerHeight);
		rightBannerView.setBackgroundColor(0xA0000000);
	}

	private void createMessageView(int width, int height) {
		messageView = new TextView(context);
		androidx.core.widget.TextViewCompat.setTextAppearance(messageView, R.style.SmallTextStyle);

		messageView.setTextColor(Color.YELLOW);
		messageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		messageView.setTypeface(null, Typeface.BOLD);

		messageWidth = width;
		// About 5.9% of the height, e.g. 53 pixels for a 900-pixel view.
		messageHeight = (int) (height * 0.054 * 1.1);
	}

	private void clearMessage() {
		removeView(messageView);
	}

	/**
	 * clearBanners runs first, so showing either side hides both earlier banners and cancels their
	 * pending removals; only one banner shows at a time. Side 0 sits two banner heights above
	 * centre (top 270 in a 900 view with 90-pixel banners), and any other side sits one banner
	 * height below (540). Each banner removes itself after 700 ms.
	 */
	public void showBanner(int side, String text) {
		clearBanners();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
		params.leftMargin = (viewWidth - bannerWidth) / 2;

		// 作成して置いておく
		if (side == 0) {
			leftBannerView.setText(text);
			params.topMargin = viewHeight / 2 - bannerHeight * 2;
			addView(leftBannerView, params);
			// Keeping the handler lets clearBanners cancel this delayed removal before the banner
			// is shown again.
			leftHandler = new Handler();
			leftHandler.postDelayed(new Runnable() {
				public void run() {
					BoardView.this.removeView(leftBannerView);
				}
			}, 700);

		} else {
			rightBannerView.setText(text);
			params.topMargin = viewHeight / 2 + bannerHeight;
			addView(rightBannerView, params);
			rightHandler = new Handler();
			rightHandler.postDelayed(new Runnable() {
				public void run() {
					BoardView.this.removeView(rightBannerView);
				}
			}, 700);
		}
	}

	/**
	 * Compares against a fraction of the measured width, e.g. ratio 0.5 on a 900 view tests x <
	 * 450. Before setUpLayout the width is 0, so this is false for any non-negative x.
	 */
	public boolean isLeftOfRatio(float x, float ratio) {
		return x < viewWidth * ratio;
	}

	public boolean isMeasured() {
		return viewWidth > 0;
	}

	/**
	 * Before measurement the width is 0, so any positive x counts as right.
	 */
	public boolean isRightOfRatio(float x, float ratio) {
		return x > viewWidth * ratio;
	}

	/**
	 * Must be called after layout gives the view a size, and before showBanner or renderBoard,
	 * which use the views created here.
	 */
	public void setUpLayout() {
		updateGeometry();
		createBanners(viewWidth, viewHeight);
		createMessageView(viewWidth, viewHeight);
	}

	int winWidth, winHeight, lossWidth, lossHeight;

	/**
	 * Result 1 shows the win image, and any other value shows the loss image. The image starts 10
	 * pixels wide with the bitmap's aspect ratio, grows about its centre to 52% of the view width
	 * over 800 ms, and is then removed. For a 400x200 bitmap in a 900 view, h = 10*200/400 = 5 and
	 * scale = 468/10 = 46.8; h uses integer division, so it rounds down.
	 */
	public void showResultAnimation(int result) {
		ImageView iv = new ImageView(context);
		Drawable drawable = (result == 1 ? winDrawable : lossDrawable);
		iv.setImageDrawable(drawable);
		int w, h;
		// ボードサイズの1/2にする
		// w1/h1 = w2/h2 w2 = w1*h2/h1
		// w1/h1 = ww/hh -> ww = w1*hh/h1
		w = 10;
		h = w * (result == 1 ? winHeight : lossHeight) / (result == 1 ? winWidth : lossWidth);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		float scale = viewWidth * 0.52f / w;
		params.leftMargin = (viewWidth - w) / 2;
		params.topMargin = (viewHeight - h) / 2;
		addView(iv, params);
		ObjectAnimator sx = ObjectAnimator.ofFloat(iv, "scaleX", scale);
		ObjectAnimator sy = ObjectAnimator.ofFloat(iv, "scaleY", scale);
		sx.setDuration(800);
		sy.setDuration(800);
		AnimatorSet as = new AnimatorSet();
		as.playTogether(sx, sy);
		as.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
			}

			public void onAnimationRepeat(Animator animation) {
			}

			public void onAnimationEnd(Animator animation) {
				// Removing the image at the end stops repeated results from stacking images in the
				// layout.
				BoardView.this.removeView(iv);
			}

			public void onAnimationCancel(Animator animation) {
			}
		});
		as.start();
	}

	// x,y位置からcellのrow/columnを割り出す
	public int columnAt(float x) {
		// Inverts drawCell's x placement using floor, so points in the left margin give -1 and
		// points in the right margin give 8. For example, x = 860 in a 900 view gives
		// floor(810/100) = 8, so callers must check the 0..7 range.
		return (int) Math.floor((x - offsetX) / cellWidth);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null) {
			touchListener.onBoardTouch(event);
		}
		// Always consumes the event, so the rest of the gesture keeps arriving at this view even
		// when there is no listener.
		return true;
	}

	public int rowAt(float y) {
		return (int) Math.floor((y - offsetY) / cellHeight);
	}

	/**
	 * The handlers are cancelled before the banners are removed, so a stale delayed removal cannot
	 * fire later on a banner that has been shown again.
	 */
	public void clearBanners() {
		if (leftHandler != null) {
			leftHandler.removeCallbacksAndMessages(null);
			leftHandler = null;
		}
		if (rightHandler != null) {
			rightHandler.removeCallbacksAndMessages(null);
			rightHandler = null;
		}

		removeView(leftBannerView);
		removeView(rightBannerView);
	}

	/**
	 * Reads model cells as [row][column]. With tategaesi both axes are mirrored, so model cell
	 * (0,0) is drawn at screen column 7, row 7. A cell is drawn as the last move when
	 * currentBoard.moveIndex(-1) equals j * 64 + i. Afterwards the last move's text, if there is
	 * any, replaces the bottom message.
	 */
	public void renderBoard(Board currentBoard, boolean tategaesi, boolean showLastMove, boolean animate) {
		for (int j = 0; j < 8; j++) {
			for (int i = 0; i < 8; i++) {
				int c = i;
				int r = j;
				if (tategaesi) {
					c = (7 - i);
					r = 7 - j;
				}
				drawCell(c, r, currentBoard.cells[j][i], currentBoard.moveIndex(-1) == j * 64 + i);
			}
		}

		if (currentBoard.lastMove != null && currentBoard.lastMove.text != null) {
			showMessage(currentBoard.lastMove.text);
		} else {
			clearMessage();
		}
	}
}
