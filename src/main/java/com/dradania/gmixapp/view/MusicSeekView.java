/*
 * Draws a circular seek control: album art clipped to a disc, a ring, a red progress wedge, a
 * draggable pointer and optional A and B repeat markers, each placed by a position that is a
 * fraction of a clockwise turn from the top. onAttachedToWindow decodes the bitmaps and builds the
 * three holders, and onDetachedFromWindow recycles the bitmaps. onMeasure places the ring and
 * gives each holder its centre and radius, onLayout makes the offscreen gauge bitmap, and draw
 * needs all of these first. A touch down picks a holder, each move turns the finger's angle into a
 * position clamped by the other markers, and release reports it through OnSeekChangeListener;
 * positions set before attach are kept in the mInitial fields until the holders exist.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dradania.gmixapp.LogUtil;
import com.dradania.gmixapp.R;

public class MusicSeekView extends View {

	private OnSeekChangeListener mSeekChangeListener;

	private Bitmap mBmpRing;
	private Bitmap mBmpGaugeSrc;
	private Bitmap mBmpGauge;
	private Bitmap mBmpPointer;
	private Bitmap mBmpAlbumArt;
	private Bitmap mBmpRepeatA;
	private Bitmap mBmpRepeatB;
	private Bitmap mBmpABRepeatBg;
	
	private RectF mRingRect = new RectF();
	private RectF mAbRepeatBgRect = new RectF();

	private Region mPlayPauseRegion;

	/**
	 * True while A-B repeat is shown; together with mABRepeatBSelected it decides whether the
	 * markers are drawn, can be grabbed and limit the pointer.
	 */
	private boolean mIsAbRepeat;

	private boolean mABRepeatBSelected;

	private Paint mPaint;

	/**
	 * One draggable item on the ring: keeps its position in 0..1 and a hit rectangle kept in step
	 * with it, and draws its bitmap either orbiting the centre upright (normal) or hanging inward
	 * from the ring edge (pivot).
	 */
	private static class PositionHolder {

		private final float mWidth;
		private final float mHeight;

		private boolean mPivotDrawing;

		private float mCenterX;
		private float mCenterY;
		private float mRadius;

		private final RectF mDrawingRect = new RectF();

		private float mScale = 1.0f;

		private final Bitmap mBitmap;

		/**
		 * Read directly by the outer class, which skips the 0..1 clamp of setPosition; the
		 * constructor also stores start without clamping.
		 */
		public float mPosition;

		public PositionHolder(float start, Bitmap bitmap, float width, float height) {
			mPosition = start;
			mBitmap = bitmap;
			mWidth = width;
			mHeight = height;
			updateDrawingRect();
		}

		public void setScale(float scale) {
			this.mScale = scale;
			updateDrawingRect();
		}

		public void setPivotDrawingMode(boolean mode) {
			mPivotDrawing = mode;
		}

		public void setRadius(float x, float y, float r) {
			mCenterX = x;
			mCenterY = y;
			mRadius = r;
			updateDrawingRect();
		}

		public void setPosition(float pos) {
			mPosition = pos;
			if (mPosition < 0)
				mPosition = 0;
			if (mPosition > 1.0f)
				mPosition = 1.0f;
			updateDrawingRect();
		}

		public float getPosition() {
			return mPosition;
		}

		public void draw(Canvas canvas, RectF ringRect) {
			if (mPivotDrawing) {
				drawPivot(canvas, ringRect);
			}
			else {
				drawNormal(canvas, ringRect);
			}
		}

		public boolean isInRange(float x, float y) {
			return mDrawingRect.contains(x, y);
		}
		
		private final Matrix mMatrixForSmoothMoving = new Matrix();
		/**
		 * A bitmap-sized rectangle centred on the ring centre; drawNormal's matrix carries it out
		 * to the ring and around.
		 */
		private final RectF mDrawingRectForSmoothMoving = new RectF();

		/**
		 * The matrix applies, in order: shift up by the radius to the top of the circle,
		 * counter-rotate by the whole-degree part of the angle about the shifted centre, then
		 * orbit by the full angle about the ring centre. The net tilt is only the fractional
		 * degree, so the bitmap stays nearly upright. The angle stops at 359, so position 1.0 sits
		 * just left of the top instead of on top of 0.
		 */
		private void drawNormal(Canvas canvas, RectF ringRect) {
			if (mBitmap != null) {
				float angle = Math.min(359.0f, (360 * mPosition));
				mMatrixForSmoothMoving.reset();
				float selfRotAngle = (int) angle * -1.0f;
				// The pivot is the bitmap's centre after the shift below, on the top of the circle.
				mMatrixForSmoothMoving.preRotate(selfRotAngle, mDrawingRectForSmoothMoving.centerX(), mDrawingRectForSmoothMoving.centerY() - mRadius);
				mMatrixForSmoothMoving.preTranslate(0, -mRadius);
				mMatrixForSmoothMoving.postRotate(angle, mDrawingRectForSmoothMoving.centerX(), mDrawingRectForSmoothMoving.centerY());
				canvas.save();
				canvas.concat(mMatrixForSmoothMoving);
				canvas.drawBitmap(mBitmap, null, mDrawingRectForSmoothMoving, null);
				canvas.restore();
			}
		}

		/**
		 * Rotates the whole canvas about the holder's centre and draws the bitmap with its top
		 * edge mRadius above the ring centre, so it hangs inward and turns with the angle; mScale
		 * is not used here.
		 */
		private void drawPivot(Canvas canvas, RectF ringRect) {
			if (mBitmap != null) {
				canvas.save();
				float angle = Math.min(359.0f, (360 * mPosition));
				canvas.rotate(angle, mCenterX, mCenterY);
				float cx = ringRect.centerX();
				float cy = ringRect.centerY();
				RectF rect = new RectF(cx - mWidth / 2.0f, cy - mRadius,
						mWidth / 2.0f + cx, cy - mRadius + mHeight);
				canvas.drawBitmap(mBitmap, null, rect, null);
				canvas.restore();
			}
		}

		/**
		 * Recomputes the touch rectangle from the current centre, radius, scale and position: its
		 * centre is (cx + r·sin 2πp, cy − r·cos 2πp), so p = 0.25 gives (cx + r, cy). In pivot
		 * mode r is reduced by half the bitmap height because drawPivot puts the bitmap's top, not
		 * its centre, at distance mRadius. setPivotDrawingMode does not call this, so the pivot
		 * radius takes effect at the next setRadius.
		 */
		private void updateDrawingRect() {
			if (mBitmap != null) {
				mDrawingRect.set(0, 0, mWidth * mScale, mHeight * mScale);
				float r;
				if (mPivotDrawing) {
					r = mRadius - mHeight / 2.0f;
				}
				else {
					r = mRadius;
				}
				float x = (mCenterX + (float) (r * Math
						.sin(2 * PI * mPosition)));
				float y = (mCenterY - (float) (r * Math
						.cos(2 * PI * mPosition)));
				mDrawingRect.offsetTo(x - mDrawingRect.width() / 2,
						y - mDrawingRect.height() / 2);
				mDrawingRectForSmoothMoving.set(0, 0, mWidth * mScale, mHeight * mScale);
				mDrawingRectForSmoothMoving.offset(mCenterX - (mWidth * mScale / 2.0f),
						mCenterY - (mHeight * mScale / 2.0f));
			}
		}
	}

	private PositionHolder mPointerHolder;
	private PositionHolder mRepeatAHolder;
	private PositionHolder mRepeatBHolder;
	/**
	 * The holder being dragged; set on touch down, null when no drag is active, which also makes
	 * setPlayPosition ignore outside updates.
	 */
	private PositionHolder mMovingHolder;

	private static final float PI = (float) Math.PI;
	/**
	 * A move whose position jumps by more than half a turn is taken as crossing the top of the
	 * ring.
	 */
	private static final float POSITION_CHANGE_THRESHOLD = 0.5f;

	/**
	 * Starting positions handed to the holders when they are built in onAttachedToWindow; setters
	 * write here while the holders are still null.
	 */
	private float mInitialAPos = 0.0f;
	private float mInitialBPos = 1.0f;
	private float mInitialPointerPos = 0.0f;

	public interface OnSeekChangeListener {
		public void onSeekPositionChange(float pos);

		public void onSeekCandidatePositionChange(float pos);

		public void onRepeatFromChange(float fromPos);

		public void onRepeatToChange(float toPos);
	}

	public MusicSeekView(Context context) {
		super(context);
		init();
	}

	public MusicSeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MusicSeekView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setOnSeekChangeListener(OnSeekChangeListener listener) {
		mSeekChangeListener = listener;
	}

	private void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mGaugePaint = new Paint();
		mGaugePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.setClickable(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Drawables
		mBmpRing = BitmapFactory.decodeResource(getResources(),
				R.drawable.top_circle_back_resized);
		mBmpGaugeSrc = BitmapFactory.decodeResource(getResources(),
				R.drawable.top_circle_red);
		mBmpPointer = BitmapFactory.decodeResource(getResources(),
				R.drawable.top_circle_button_resized);

		// The A and B bitmaps are turned 180 degrees once at decode time; the source is recycled
		// only when createBitmap returned a new object, since recycling a shared one would break
		// the marker.
		Bitmap repBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.top_ab_button_a);
		Matrix m = new Matrix();
		m.setRotate(180);
		mBmpRepeatA = Bitmap.createBitmap(repBmp, 0, 0, repBmp.getWidth(),
				repBmp.getHeight(), m, false);
		if (mBmpRepeatA != repBmp) {
			repBmp.recycle();
		}

		repBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.top_ab_button_b);
		mBmpRepeatB = Bitmap.createBitmap(repBmp, 0, 0, repBmp.getWidth(),
				repBmp.getHeight(), m, false);
		if (mBmpRepeatB != repBmp) {
			repBmp.recycle();
		}

		mBmpABRepeatBg = BitmapFactory.decodeResource(getResources(),
				R.drawable.top_ab_blueback);

		// PositionHolders
		mPointerHolder = new PositionHolder(mInitialPointerPos, mBmpPointer,
				getResources().getDimension(
						R.dimen.player_seek_button_width),
				getResources().getDimension(
						R.dimen.player_seek_button_height));

		mRepeatAHolder = new PositionHolder(mInitialAPos, mBmpRepeatA,
				getResources().getDimension(
						R.dimen.player_seek_ab_button_width),
				getResources().getDimension(
						R.dimen.player_seek_ab_button_height));
		// Pivot mode is set after construction, so the marker hit rectangles use the pivot radius
		// only once onMeasure has called setRadius.
		mRepeatAHolder.setPivotDrawingMode(true);

		mRepeatBHolder = new PositionHolder(mInitialBPos, mBmpRepeatB,
				getResources().getDimension(
						R.dimen.player_seek_ab_button_width),
				getResources().getDimension(
						R.dimen.player_seek_ab_button_height));
		mRepeatBHolder.setPivotDrawingMode(true);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Each bitmap is recycled and nulled so a later attach decodes fresh ones and onMeasure
		// skips work while they are missing.
		if (mBmpRing != null) {
			mBmpRing.recycle();
			mBmpRing = null;
		}
		if (mBmpGaugeSrc != null) {
			mBmpGaugeSrc.recycle();
			mBmpGaugeSrc = null;
		}
		if (mBmpGauge != null) {
			mBmpGauge.recycle();
			mBmpGauge = null;
		}
		if (mBmpPointer != null) {
			mBmpPointer.recycle();
			mBmpPointer = null;
		}
		if (mBmpAlbumArt != null) {
			mBmpAlbumArt.recycle();
			mBmpAlbumArt = null;
		}
		if (mBmpRepeatA != null) {
			mBmpRepeatA.recycle();
			mBmpRepeatA = null;
		}
		if (mBmpRepeatB != null) {
			mBmpRepeatB.recycle();
			mBmpRepeatB = null;
		}
		if (mBmpABRepeatBg != null) {
			mBmpABRepeatBg.recycle();
			mBmpABRepeatBg = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Geometry is only computed once the bitmaps exist, that is after attach; otherwise the
		// size from super.onMeasure stands.
		if (mBmpPointer != null && mBmpRing != null) {

			float pointerSize = (int) getResources().getDimension(
					R.dimen.player_seek_button_width);
			int ringSize = (int) getResources().getDimension(
					R.dimen.player_seek_width);
			// The ring is a square of player_seek_width centred in the measured space; with width
			// 400 and ring 300 its left edge is 50 and its right edge 350.
			mRingRect.set((width - ringSize) / 2.0f,
					(height - ringSize) / 2.0f, (width + ringSize) / 2.0f,
					(height + ringSize) / 2.0f);

			// calculate drawn bounds
			mPointerHolder.setRadius(
					mRingRect.centerX(),
					mRingRect.centerY(),
					getResources().getDimension(
							R.dimen.player_seek_inner_width) / 2.0f);
			mPointerHolder.setScale(1.0f);

			// The A and B markers share one centre and radius, so at equal positions they overlap
			// exactly.
			mRepeatAHolder.setRadius(mRingRect.centerX(),
					mRingRect.centerY(), getResources()
							.getDimension(
									R.dimen.player_seek_ab_button_left));
			mRepeatBHolder.setRadius(mRingRect.centerX(),
					mRingRect.centerY(), getResources()
							.getDimension(
									R.dimen.player_seek_ab_button_left));

			float abBackSize = getResources().getDimension(
					R.dimen.player_seek_ab_back_width);
			mAbRepeatBgRect
					.set(mRingRect.centerX() - (abBackSize / 2.0f),
							mRingRect.centerY() - (abBackSize / 2.0f),
							mRingRect.centerX() + (abBackSize / 2.0f),
							mRingRect.centerY() + (abBackSize / 2.0f));

			updatePlayPauseRegion((int) pointerSize);

			setMeasuredDimension(width, height);
		}
	}

	/**
	 * Each layout pass rebuilds the gauge bitmap, since drawProgress draws into it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateProgressGaugeArea();
	}

	/**
	 * Layers are painted back to front: album art, ring, progress wedge, repeat background and
	 * markers, then the pointer last so it stays on top. B is drawn only when it is selected.
	 */
	@Override
	public void draw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);

		if (mBmpAlbumArt != null) {
			float cx = mRingRect.centerX();
			float cy = mRingRect.centerY();
			float size = getResources().getDimension(R.dimen.player_seek_album_art_width) / 2.0f;
			RectF rect = new RectF(cx - size, cy - size, cx + size, cy + size);
			canvas.drawBitmap(mBmpAlbumArt, null, rect, null);
		}

		if (mBmpRing != null) {
			canvas.drawBitmap(mBmpRing, null, mRingRect, null);
		}

		drawProgress(canvas);

		if (mIsAbRepeat) {
			if (mBmpABRepeatBg != null) {
				canvas.drawBitmap(mBmpABRepeatBg, null, mAbRepeatBgRect,
						null);
			}
			mRepeatAHolder.draw(canvas, mRingRect);
			if (mABRepeatBSelected) {
				mRepeatBHolder.draw(canvas, mRingRect);
			}
		}

		mPointerHolder.draw(canvas, mRingRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return super.onTouchEvent(event);
		}

		boolean ret = false;
		
		// Only a pointer drag reports candidate positions during movement; every drag reports its
		// final position once, on release.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ret = handleTouchDownEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			ret = handleTouchMoveEvent(event);
			if (mMovingHolder == mPointerHolder) {
				notifyCandidatePositionChange();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mMovingHolder != null) {
				notifyPositionChange(mMovingHolder);
			}
			mMovingHolder = null;
			ret = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A parent took the gesture: the drag ends without a change.
			mMovingHolder = null;
			ret = true;
			break;
		}

		// Any handled event redraws the view; unhandled ones fall back to the default View
		// handling.
		if (ret) {
			invalidate();
		}
		else {
			ret = super.onTouchEvent(event);
		}

		return ret;
	}

	/**
	 * Hit order sets priority where items overlap: pointer first, then B, then A. The markers can
	 * be grabbed only in repeat mode with B selected. mPlayPauseRegion comes from onMeasure, so a
	 * touch before measuring would find it null.
	 */
	private boolean handleTouchDownEvent(MotionEvent event) {
		boolean ret = false;
		int x = (int) event.getX();
		int y = (int) event.getY();

		// check if pointer hit
		if (mPointerHolder.isInRange(x, y)) {
			mMovingHolder = mPointerHolder;
			ret = true;
		} else if (mIsAbRepeat && mABRepeatBSelected) {
			// check if pointer of b hit
			if (mRepeatBHolder.isInRange(x, y)) {
				mMovingHolder = mRepeatBHolder;
				ret = true;
			}
			// check if pointer of a hit
			else if (mRepeatAHolder.isInRange(x, y)) {
				mMovingHolder = mRepeatAHolder;
				ret = true;
			}
		}

		// A touch in the inner disk is consumed and logged; it starts no drag.
		if (!ret && mPlayPauseRegion.contains(x, y)) {
			LogUtil.d(null, "PlayPause");
			ret = true;
		}

		return ret;
	}

	private boolean handleTouchMoveEvent(MotionEvent event) {
		boolean ret = false;

		int x = (int) event.getX();
		int y = (int) event.getY();

		if (mMovingHolder != null) {
			float pos = calcPosition(x, y);
			
			// a jump of more than half a turn means the drag crossed the top; stick to the end
			float div = Math.abs(pos - mMovingHolder.getPosition());
			// Example: holder at 0.98, finger crosses the top to 0.02; the jump 0.96 exceeds 0.5
			// and the holder is past half, so it sticks at 1.0. From 0.02 back across to 0.97 it
			// sticks at Float.MIN_VALUE, the smallest positive float, in effect the start.
			if (div > POSITION_CHANGE_THRESHOLD) {
				if (mMovingHolder.getPosition() < POSITION_CHANGE_THRESHOLD) {
					pos = Float.MIN_VALUE;
				}
				else {
					pos = 1.0f;
				}
			}
			
			// Clamps keep the order A ≤ pointer ≤ B: the pointer stays between the markers while
			// repeat with B is on, A cannot pass the pointer and B cannot fall behind it.
			if (mMovingHolder == mPointerHolder) {
				if (mIsAbRepeat && mABRepeatBSelected) {
					pos = Math.max(pos, mRepeatAHolder.mPosition);
					pos = Math.min(pos, mRepeatBHolder.mPosition);
				}
			} else if (mMovingHolder == mRepeatAHolder) {
				pos = Math.min(pos, getPosition());
			} else if (mABRepeatBSelected && mMovingHolder == mRepeatBHolder) {
				pos = Math.max(pos, getPosition());
			}

			mMovingHolder.setPosition(pos);
			ret = true;
		}

		return ret;
	}

	/**
	 * Acts only when one of the two flags changes; with unchanged flags the given positions are
	 * ignored. B is set to the larger of the two, so A 0.3 and B 0.2 put both markers at 0.3. The
	 * pointer is pulled into range without notifying the listener; turning repeat off puts both
	 * markers at 0.
	 */
	public void setAbRepeat(boolean abRepeat, boolean bSelected,
			float repeatAPos, float repeatBPos) {
		if ((mIsAbRepeat != abRepeat)
				|| (mABRepeatBSelected != bSelected)) {
			// Update the flag.
			mIsAbRepeat = abRepeat;
			mABRepeatBSelected = bSelected;
			if (mIsAbRepeat == true) {

				// keep the player position inside the repeat range
				float max = Math.max(repeatAPos, repeatBPos);
				float pos = getPosition();
				if (pos < repeatAPos) {
					setPlayPosition(repeatAPos, false);
				} else if (bSelected) {
					if (pos > max) {
						setPlayPosition(max, false);
					}
				}
				setAbRepeatPositions(repeatAPos, max);
			} else {
				setAbRepeatPositions(0.0f, 0.0f);
			}
		}
	}

	public boolean isAbRepeatMode() {
		return mIsAbRepeat;
	}

	public RectF getRingRect() {
		return mRingRect;
	}

	/**
	 * Draws a white disc, then draws the art with SRC_IN so only pixels inside the disc keep it,
	 * giving round art of player_seek_album_art_width. The previous art is recycled before being
	 * replaced; callers recycle the source after this returns.
	 */
	private void setAlbumArt(Bitmap albumArt) {
		float size = getResources().getDimension(R.dimen.player_seek_album_art_width);
		Bitmap bmp = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
		if (bmp != null) {
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			float r = size / 2.0f;
			canvas.drawCircle(r, r, r, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			RectF rect = new RectF(0.0f, 0.0f, size, size);
			canvas.drawBitmap(albumArt, null, rect, paint);
		}
		if (mBmpAlbumArt != null) {
			mBmpAlbumArt.recycle();
		}
		mBmpAlbumArt = bmp;
		invalidate();
	}
	
	public void setAlbumArt(String filePath) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		
		int maxSize = (int) getResources().getDimension(R.dimen.player_seek_album_art_width);
		// The sample size divides the shorter side by the target size: 1200×900 with a target of
		// 300 gives 900 / 300 = 3. If the bounds decode fails the sizes are negative, the division
		// gives 0 or less and the sample size falls back to 1.
		int size = Math.min(opts.outWidth, opts.outHeight);
		opts.inSampleSize = Math.max(1, size / maxSize);
		opts.inJustDecodeBounds = false;
		Bitmap albumArt = BitmapFactory.decodeFile(filePath, opts);
		// A file that cannot be decoded shows the default art, as a missing one does.
		if (albumArt == null) {
			setAlbumArt(getResources(), R.drawable.top_circle_image);
			return;
		}
		setAlbumArt(albumArt);
		albumArt.recycle();
	}
	
	public void setAlbumArt(Resources res, int resId) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, opts);
		
		int maxSize = (int) getResources().getDimension(R.dimen.player_seek_album_art_width);
		int size = Math.min(opts.outWidth, opts.outHeight);
		opts.inSampleSize = Math.max(1, size / maxSize);
		opts.inJustDecodeBounds = false;
		Bitmap albumArt = BitmapFactory.decodeResource(res, resId, opts);
		setAlbumArt(albumArt);
		albumArt.recycle();
	}

	public float getPosition() {
		// Returns 0 until the pointer holder exists.
		return mPointerHolder != null ? mPointerHolder.mPosition : 0;
	}

	/**
	 * Ignored while any holder is being dragged, so playback updates cannot fight the finger.
	 * Before attach only the initial pointer position is stored; it is neither clamped nor
	 * reported.
	 */
	public void setPlayPosition(float pos, boolean notifyToListener) {
		if (mPointerHolder != null) {
			if (mMovingHolder == null) {
				// The value is clamped between the markers first, then setPosition clamps it to
				// 0..1, so the listener hears the final value.
				if (mIsAbRepeat && mABRepeatBSelected) {
					pos = Math.max(pos, mRepeatAHolder.mPosition);
					pos = Math.min(pos, mRepeatBHolder.mPosition);
				}
				mPointerHolder.setPosition(pos);
				if (notifyToListener) {
					notifyPositionChange(mPointerHolder);
				}
				invalidate();
			}
		} else {
			if (mRepeatAHolder == null && mRepeatBHolder == null) {
				mInitialPointerPos = pos;
			}
		}
	}

	public float getRepeatAPosition() {
		return mRepeatAHolder != null ? mRepeatAHolder.mPosition
				: this.mInitialAPos;
	}

	public float getRepeatBPosition() {
		return mRepeatBHolder != null ? mRepeatBHolder.mPosition
				: this.mInitialBPos;
	}

	/**
	 * Sets A to the current pointer position and B to the end of the track.
	 */
	public void resetAbRepeatPositions() {
		LogUtil.d("View", "resetAbRepeatPositions");
		setAbRepeatPositions(getPosition(), 1.0f);
	}

	/**
	 * A is clamped to 0..1 and B to A..1, so (0.7, 0.4) gives 0.7 and 0.7, and (−0.2, 1.5) gives 0
	 * and 1. The view is neither invalidated nor the listener told.
	 */
	public synchronized void setAbRepeatPositions(float posA, float posB) {
		posA = Math.min(Math.max(posA, 0.0f), 1.0f);
		posB = Math.max(posA, Math.min(posB, 1.0f));
		if (mRepeatAHolder != null) {
			mRepeatAHolder.setPosition(posA);
			LogUtil.d("View", "reset repeatA : " + mRepeatAHolder.mPosition);
		} else {
			this.mInitialAPos = posA;
		}
		if (mRepeatBHolder != null) {
			mRepeatBHolder.setPosition(posB);
			LogUtil.d("View", "reset repeatB : " + mRepeatBHolder.mPosition);
		} else {
			this.mInitialBPos = posB;
		}
	}

	/**
	 * Maps the holder to the matching callback; a holder that is none of the three reports
	 * nothing.
	 */
	private void notifyPositionChange(PositionHolder holder) {
		if (mSeekChangeListener != null) {
			if (holder == mPointerHolder) {
				mSeekChangeListener.onSeekPositionChange(holder.mPosition);
			} else if (holder == mRepeatAHolder) {
				mSeekChangeListener.onRepeatFromChange(holder.mPosition);
			} else if (holder == mRepeatBHolder) {
				mSeekChangeListener.onRepeatToChange(holder.mPosition);
			}
		}
	}

	private void notifyCandidatePositionChange() {
		if (mSeekChangeListener != null) {
			mSeekChangeListener.onSeekCandidatePositionChange(mPointerHolder.mPosition);
		}
	}

	/**
	 * The play/pause area is the ring's oval inset by the pointer width on each side; the bounding
	 * region limits the path to the ring's pixel bounds.
	 */
	private void updatePlayPauseRegion(int pointerSize) {
		Path path = new Path();
		RectF playPauseRect = new RectF(mRingRect.left + pointerSize,
				mRingRect.top + pointerSize, mRingRect.right - pointerSize,
				mRingRect.bottom - pointerSize);
		path.addOval(playPauseRect, Path.Direction.CW);
		mPlayPauseRegion = new Region();
		Region r = new Region((int) mRingRect.left, (int) mRingRect.top,
				(int) mRingRect.right, (int) mRingRect.bottom);
		mPlayPauseRegion.setPath(path, r);
	}

	private Canvas mGaugeCanvas;
	private Paint mGaugePaint;

	/**
	 * The gauge is a square of the inner ring width plus a line width on each side, e.g. 200 + 2 ×
	 * 10 = 220 pixels; with a size of 0 or less no bitmap is made.
	 */
	private void updateProgressGaugeArea() {
		if (mBmpGauge != null) {
			mBmpGauge.recycle();
			mBmpGauge = null;
			mGaugeCanvas = null;
		}
		float progressInner = getResources().getDimension(R.dimen.player_seek_inner_width);
		float progressLineWidth = getResources().getDimension(R.dimen.player_seek_progress_line_width);
		int gaugeSize = (int) (progressLineWidth * 2.0f + progressInner);
		if (gaugeSize > 0) {
			mBmpGauge = Bitmap.createBitmap(gaugeSize, gaugeSize, Bitmap.Config.ARGB_8888);
			mGaugeCanvas = new Canvas(mBmpGauge);
			mGaugeCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		}
	}

	/**
	 * Needs the gauge bitmap from onLayout and the holders from attach. Each frame clears the
	 * gauge, clips it to a pie wedge from the centre spanning A to the pointer, paints the red
	 * source through it and draws the result centred on the ring.
	 */
	private void drawProgress(Canvas canvas) {
		int progressSize = mBmpGauge.getWidth();
		float progressSizeH = (float) progressSize / 2.0f;
		RectF gaugeRect = new RectF(0, 0, progressSize, progressSize);
		mGaugeCanvas.save();
		mGaugeCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		Path path = new Path();
		float pos = mPointerHolder.mPosition;
		float posA = mRepeatAHolder.mPosition;
		// If A is ahead of the pointer by more than 0.001, repeat is turned off through
		// setAbRepeat, which puts both markers at 0, and the wedge starts from the top.
		if (posA > pos + 0.001f) {
			setAbRepeat(false, true, 0.0f, 0.0f);
			posA = 0.0f;
		}
		float sweepAngle = Math.min(360 * pos, 359.0f);
		float sweepAngleA = Math.min(360 * posA, 359.0f);

		path.moveTo(progressSizeH, progressSizeH);
		// Arc angles start at 3 o'clock, so subtracting 90 starts at the top: A at 0.25 and the
		// pointer at 0.5 give a start of 0 and a sweep of 90, filling 3 to 6 o'clock.
		path.arcTo(gaugeRect, sweepAngleA - 90, sweepAngle - sweepAngleA);
		mGaugeCanvas.clipPath(path);

		mGaugeCanvas.drawBitmap(mBmpGaugeSrc, null, gaugeRect, null);
		mGaugeCanvas.restore();
		float cx = mRingRect.centerX();
		float cy = mRingRect.centerY();
		RectF rect = new RectF(cx - progressSizeH, cy - progressSizeH, cx
				+ progressSizeH, cy + progressSizeH);
		canvas.drawBitmap(mBmpGauge, null, rect, null);
	}

	// Clockwise angle from the top of the ring, as a fraction of a full turn.
	private float calcPosition(float x, float y) {
		float cx = mRingRect.centerX();
		float cy = mRingRect.centerY();

		float dx = (x - cx);
		float dy = (y - cy);
		float r = (float) Math.sqrt(dx * dx + dy * dy);
		float rad = 0;

		if (r > 0) {
			if (dy <= 0) {
				if (dx >= 0) {
					rad = (float) Math.asin(dx / r);
				}
				else {
					rad = 2 * PI - (float) Math.asin(-dx / r);
				}
			}
			else {
				if (dx < 0) {
					rad = PI + (float) Math.asin(-dx / r);
				}
				else {
					rad = PI - (float) Math.asin(+dx / r);
				}
			}
		}

		return rad / (2 * PI);
	}
}
