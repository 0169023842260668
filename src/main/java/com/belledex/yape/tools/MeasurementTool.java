/*
 * Shows a measuring panel over the main image, where the user picks one of three modes (segment
 * length, angle at a vertex, or open polyline length) and places points by touching the picture.
 * initWith copies the source bitmap and installs the inner touch listener on the host's image
 * view. Each touch converts view coordinates to source coordinates, edits the shared point list,
 * refreshes the text readout and calls redraw. redraw paints a grid and markers onto a fresh copy
 * of the source and hands it to the host. initWith must run before any touch or redraw, because
 * release clears the source bitmap.
 */
package com.belledex.yape.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.view.ImageViewWithEditableMask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;

public class MeasurementTool extends RelativeLayout {

	protected MainActivity mContext;

	protected final float mMinValue = -45.0f;
	protected final float mMaxValue = 45.0f;

	protected final int ROTATE_WIDGET_SENSITIVITY_COEFFICIENT = 512 / 4;

	private Bitmap mSource = null;
	private CustomTouchListener mCustomTouchListener = new CustomTouchListener();

	private TextView mDesc;
	private LinearLayout mMeasLength;
	private LinearLayout mMeasAngle;
	private LinearLayout mMeasPerimeter;

	/**
	 * Points in source-bitmap coordinates for the current figure; the last element is the one a
	 * drag moves.
	 */
	private List<PointF> mPoints = new ArrayList<>();
	/**
	 * Pointer id of the gesture that began inside the image, or -1 when none; ACTION_MOVE is
	 * ignored for any other id.
	 */
	private int mActionIdx = -1;
	/**
	 * Number of taps placed in the current angle or polygon figure; zero means the next tap starts
	 * a new figure.
	 */
	private int mCounter = 0;
	/**
	 * -1 means no mode is chosen and touches do nothing; 0 is segment, 1 is angle, 2 is polygon.
	 */
	private int mMode = 0;

	public MeasurementTool(Context context) {
		this(context, null);
	}

	public MeasurementTool(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MeasurementTool(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The layout must be inflated before the findViewById calls below can find the buttons.
		inflate(getContext(), R.layout.measurement_view, this);
		// The hosting context must be a MainActivity or this cast throws ClassCastException.
		mContext = (MainActivity) context;

		mDesc = (TextView) findViewById(R.id.description);

		mMeasLength = (LinearLayout) findViewById(R.id.length);
		mMeasAngle = (LinearLayout) findViewById(R.id.angle);
		mMeasPerimeter = (LinearLayout) findViewById(R.id.perimeter);

		// Each mode button highlights itself, clears the figure and counter, sets its mode,
		// repaints, and shows that mode's tutorial only when the host's shouldShowIntro check for
		// its key passes.
		mMeasLength.setOnClickListener(view -> {
			setSelectedState(mMeasLength, true);
			setSelectedState(mMeasAngle, false);
			setSelectedState(mMeasPerimeter, false);

			mDesc.setText(R.string.draw_line);
			mContext.mExtraDesc.setText("");
			mPoints.clear();

			mCounter = 0;
			mMode = 0;

			redraw();
			if (mContext.shouldShowIntro("FirstUseMeasurement0")) {
				mContext.runMeasurementTutorial(0);
			}
		});

		mMeasAngle.setOnClickListener(view -> {
			setSelectedState(mMeasLength, false);
			setSelectedState(mMeasAngle, true);
			setSelectedState(mMeasPerimeter, false);

			mDesc.setText(R.string.draw_angle);
			mContext.mExtraDesc.setText("");
			mPoints.clear();

			mCounter = 0;
			mMode = 1;

			redraw();
			if (mContext.shouldShowIntro("FirstUseMeasurement1")) {
				mContext.runMeasurementTutorial(1);
			}
		});

		mMeasPerimeter.setOnClickListener(view -> {
			setSelectedState(mMeasLength, false);
			setSelectedState(mMeasAngle, false);
			setSelectedState(mMeasPerimeter, true);

			mDesc.setText(R.string.draw_poly);
			mContext.mExtraDesc.setText("");
			mPoints.clear();

			mCounter = 0;
			mMode = 2;

			redraw();
			if (mContext.shouldShowIntro("FirstUseMeasurement2")) {
				mContext.runMeasurementTutorial(2);
			}
		});
	}

	/**
	 * Confirmation is never offered here, which matches initWith hiding the host's confirm button.
	 */
	public boolean isAllowConfirm() {
		return false;
	}

	/**
	 * Starts a session: copies the initial bitmap and takes over the image view's touches. The
	 * mode is set to -1 so that touches are ignored until a mode button is pressed.
	 */
	public void initWith(Mat temporary, Bitmap initial, OpeningTool.Resolution resolution) {
		setVisibility(VISIBLE);
		mContext.mConfirm.setVisibility(GONE);

		mContext.mExtraDesc.setText("");
		mContext.mExtraDesc.setVisibility(VISIBLE);

		// A mutable copy, so later redraws always start from the unmarked picture.
		mSource = initial.copy(initial.getConfig(), true); // copy of initial

		mContext.mImageView.setGesturesEnabled(true);
		mContext.mImageView.setMaskEditEnabled(false);
		mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
		mContext.mImageView.setCustomTouchListener(mCustomTouchListener);
		mContext.mMenu.setVisibility(VISIBLE);
		mPoints.clear();

		mActionIdx = -1;
		mMode = -1;

		setSelectedState(mMeasLength, false);
		setSelectedState(mMeasAngle, false);
		setSelectedState(mMeasPerimeter, false);

		mDesc.setText("");

		redraw();

		if (mContext.shouldShowIntro("FirstUseMeasurement")) {
			mContext.runMeasurementTutorial(-1);
		}
	}

	/**
	 * Tints each ImageView child with the checked colour or white, and sets each TextView child to
	 * white. A disabled button turns both dark gray whatever the selected flag says. The view must
	 * be a LinearLayout.
	 */
	private void setSelectedState(View view, boolean selected) {
		if (view != null) {
			LinearLayout ll = (LinearLayout) view;
			for (int i = 0; i < ll.getChildCount(); i++) {
				View child = ll.getChildAt(i);
				if (child instanceof ImageView) {
					ImageView imageView = (ImageView) child;
					if (view.isEnabled()) {
						if (selected) {
							imageView.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
						} else {
							imageView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
						}
					} else {
						imageView.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
					}
				} else if (child instanceof TextView) {
					TextView textView = (TextView) child;
					if (view.isEnabled()) {
						textView.setTextColor(getResources().getColor(R.color.white));
					} else {
						textView.setTextColor(getResources().getColor(R.color.dark_gray));
					}
				}
			}
		}
	}

	/**
	 * Keeps an 8-pixel margin inside the source bounds, so a 100x100 bitmap accepts x and y only
	 * strictly between 8 and 92.
	 */
	public boolean isInImage(PointF point) {
		return 8 < point.x && point.x < mSource.getWidth() - 8
				&&
				8 < point.y && point.y < mSource.getHeight() - 8;
	}

	/*
	 *	Angle at pO between the rays to pA and pB, in degrees
	 */
	public float calculateAngle(PointF pA, PointF pO, PointF pB) {
		// Vectors from the vertex O to each end point.
		float ax = pA.x - pO.x;
		float ay = pA.y - pO.y;
		float bx = pB.x - pO.x;
		float by = pB.y - pO.y;

		float oa = (float) Math.sqrt(ax * ax + ay * ay);
		float ob = (float) Math.sqrt(bx * bx + by * by);
		// With an end point on the vertex the angle is undefined, and NaN is passed on to the
		// readout.
		if (oa == 0 || ob == 0) {
			return Float.NaN;
		}

		float skalar = ax * bx + ay * by;
		// Rounding can push the ratio just past ±1, where acos would give NaN, so it is clamped.
		// Example: A=(1,0), O=(0,0), B=(0,1) gives cos 0 and 90 degrees. The result always lies
		// between 0 and 180, with no direction.
		float cos = Math.max(-1.0f, Math.min(1.0f, skalar / (oa * ob)));
		double radians = Math.acos(cos);
		float degrees = (float) Math.toDegrees((float) radians);

		return degrees;
	}

	public int getMode() {
		return mMode;
	}

	private void reset() {
		mPoints.clear();
		mCounter = 0;
		mActionIdx = -1;
	}

	/**
	 * Writes the three points and the angle only once three points exist. The format string joins
	 * three point templates and the angle template, so the arguments go as index, x, y three times
	 * and then the angle.
	 */
	private void updateAngleDesc() {
		if (mPoints.size() >= 3) {
			PointF A = mPoints.get(0);
			PointF O = mPoints.get(1);
			PointF B = mPoints.get(2);
			float angle = calculateAngle(A, O, B);

			mContext.mExtraDesc.setText(String.format(Locale.getDefault(),
					getContext().getString(R.string.measurement_point)
							+ getContext().getString(R.string.measurement_point)
							+ getContext().getString(R.string.measurement_point)
							+ getContext().getString(R.string.measurement_angle),
					1, A.x, A.y,
					2, O.x, O.y,
					3, B.x, B.y,
					angle));
		}
	}

	/**
	 * In segment mode the list holds exactly two points. The drag is compared with a tenth of the
	 * smaller bitmap side; a 1000x800 image needs more than 80 pixels, or a too-short message is
	 * shown.
	 */
	private void updateLineDesc() {
		PointF lastPoint = mPoints.get(mPoints.size() - 1);
		PointF dist = new PointF(
				Math.abs(mPoints.get(0).x - lastPoint.x),
				Math.abs(mPoints.get(0).y - lastPoint.y));

		if (dist.length() > Math.min(mSource.getWidth(), mSource.getHeight()) / 10.0f) {
			mDesc.setText(R.string.draw_line);
			// pLeft gets the point with the larger x
			PointF pLeft = mPoints.get(0);
			PointF pRigh = mPoints.get(1);
			if (pLeft.x < pRigh.x) {
				PointF pTemp = pLeft;
				pLeft = pRigh;
				pRigh = pTemp;
			}

			// Sorting the points by x keeps the horizontal difference at zero or above, so the
			// incline stays between -90 and 90 degrees. Example: (0,0) to (10,10) gives 45.
			float incline = (float) Math.toDegrees(Math.atan2(pLeft.y - pRigh.y, pLeft.x - pRigh.x));
			float length = new PointF(Math.abs(pRigh.x - pLeft.x), Math.abs(pRigh.y - pLeft.y)).length();

			mContext.mExtraDesc.setText(String.format(Locale.getDefault(),
					getContext().getString(R.string.measurement_point)
							+ getContext().getString(R.string.measurement_point)
							+ getContext().getString(R.string.measurement_length)
							+ getContext().getString(R.string.measurement_incline),
					1, pRigh.x, pRigh.y,
					2, pLeft.x, pLeft.y,
					length, incline));
		} else {
			mDesc.setText(R.string.too_shopt_line);
			mContext.mExtraDesc.setText("");
		}
	}

	/**
	 * Sums consecutive segments of an open polyline without closing it back to the first point.
	 * For (0,0), (3,4), (3,10) the total is 5 + 6 = 11. Point labels are numbered from 1.
	 */
	private void updatePerimeterDesc() {
		if (mPoints.size() >= 2) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(Locale.getDefault(),
					getContext().getString(R.string.measurement_point),
					1, mPoints.get(0).x, mPoints.get(0).y));

			float perimeter = 0.0f;
			for (int i = 0; i < mPoints.size() - 1; i++) {
				PointF pLeft = mPoints.get(i);
				PointF pRigh = mPoints.get(i + 1);
				float length = new PointF(Math.abs(pRigh.x - pLeft.x), Math.abs(pRigh.y - pLeft.y)).length();
				perimeter += length;
				sb.append(String.format(Locale.getDefault(),
						getContext().getString(R.string.measurement_point),
						i + 2, mPoints.get(i + 1).x, mPoints.get(i + 1).y));
			}

			sb.append(String.format(Locale.getDefault(),
					getContext().getString(R.string.measurement_full_length),
					perimeter));

			mContext.mExtraDesc.setText(sb.toString());
		}
	}

	private Bitmap redraw() {
		return redraw(true);
	}

	/**
	 * Paints on a new copy of the source each time, so markers from the previous state vanish.
	 */
	private Bitmap redraw(boolean withGrid) {
		Bitmap mask = mSource.copy(mSource.getConfig(), true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Canvas canvas = new Canvas(mask);

		// draw a 9x9 grid
		if (withGrid) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(Color.rgb(255, 255, 255));
			// Lines at i/9 of each side for i from 0 to 8 draw the top and left edges plus eight
			// inner lines, which gives nine cells per side.
			for (int i = 0; i < 9; i++) {
				canvas.drawLine(0, canvas.getHeight() / 9.f * i, canvas.getWidth() - 1, canvas.getHeight() / 9.f * i, paint);
				canvas.drawLine(canvas.getWidth() / 9.f * i, 0, canvas.getWidth() / 9.f * i, canvas.getHeight() - 1, paint);
			}
		}

		// Stroke and marker sizes scale with the smaller side. For 1080 pixels the stroke is
		// max(3, 8) = 8 and the circle radius is max(8, 22.5) = 22.5.
		float max = Math.min(canvas.getHeight(), canvas.getWidth());
		float min = 8;
		float bar = Math.max(3.0f, max / 135);
		float circle = Math.max(min, max / 6 / 8);

		paint.setStrokeWidth(bar);
		paint.setColor(Color.rgb(255, 255, 255));

		if (mMode == 1 || mMode == 2) {
			// A lone point is drawn as a green disc with a white ring. With two or more points,
			// each consecutive pair longer than 16 pixels gets a line and end markers, green if
			// longer than a tenth of the smaller side and red otherwise; shorter pairs are not
			// drawn at all.
			if (mPoints.size() == 1) {
				PointF p1 = mPoints.get(0);

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.rgb(0, 255, 0));
				canvas.drawCircle(p1.x, p1.y, circle, paint);

				paint.setStrokeWidth(bar);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.rgb(255, 255, 255));
				canvas.drawCircle(p1.x, p1.y, circle, paint);
			} else {
				for (int i = 0; i < mPoints.size() - 1; i++) {
					PointF p1 = mPoints.get(i);
					PointF p2 = mPoints.get(i + 1);
					float length = new PointF(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y)).length();
					if (length > min * 2) {
						canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);

						// LENGHT
						paint.setStyle(Paint.Style.FILL);
						if (length > Math.min(mSource.getWidth(), mSource.getHeight()) / 10.0f) {
							paint.setColor(Color.rgb(0, 255, 0));
						} else {
							paint.setColor(Color.rgb(255, 0, 0));
						}
						canvas.drawCircle(p1.x, p1.y, circle, paint);
						canvas.drawCircle(p2.x, p2.y, circle, paint);

						paint.setStrokeWidth(bar);
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(Color.rgb(255, 255, 255));
						canvas.drawCircle(p1.x, p1.y, circle, paint);
						canvas.drawCircle(p2.x, p2.y, circle, paint);
					}
				}
			}
		} else if (mMode == 0) {
			// A non-empty list here always has two points, because ACTION_DOWN in segment mode
			// adds two.
			if (!mPoints.isEmpty()) {
				PointF p1 = mPoints.get(0);
				PointF p2 = mPoints.get(1);
				float length = new PointF(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y)).length();

				if (length > min * 2) {
					canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);

					// LENGHT
					paint.setStyle(Paint.Style.FILL);
					if (length > Math.min(mSource.getWidth(), mSource.getHeight()) / 10.0f) {
						paint.setColor(Color.rgb(0, 255, 0));
					} else {
						paint.setColor(Color.rgb(255, 0, 0));
					}
					canvas.drawCircle(p1.x, p1.y, circle, paint);
					canvas.drawCircle(p2.x, p2.y, circle, paint);

					paint.setStrokeWidth(bar);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.rgb(255, 255, 255));
					canvas.drawCircle(p1.x, p1.y, circle, paint);
					canvas.drawCircle(p2.x, p2.y, circle, paint);
				}
			}
		}

		// The marked copy replaces the displayed image, and the view is invalidated so it
		// repaints.
		mContext.setImage(mask);
		mContext.mImageView.invalidate();
		return mask;
	}

	/**
	 * Ends the session and detaches the touch and undo handlers. Clearing mSource means initWith
	 * must run again before any redraw or isInImage call.
	 */
	public void release() {
		setVisibility(GONE);
		mContext.mExtraDesc.setVisibility(GONE);
		mContext.mImageView.resetForeground();
		mContext.mImageView.setMaskEditEnabled(false);
		mContext.mImageView.setForegroundUpdateEnabled(false);
		mContext.mImageView.setCustomTouchListener(null);
		mContext.mUndo.setOnClickListener(null);
		mContext.mUndo.setVisibility(GONE);
		mSource = null;
	}

	public class CustomTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The event is reported as handled but changes nothing while no mode is chosen.
			if (mMode < 0) {
				return true;
			}
			PointF pointF;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Touch positions are mapped to source-bitmap coordinates so that the points
					// match the bitmap that redraw paints on.
					pointF = mContext.mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
					if (isInImage(pointF)) {
						// Records which pointer owns the gesture so that moves from other pointers
						// are ignored.
						mActionIdx = event.getPointerId(event.getActionIndex());

						if (mMode == 1) { // ANGLE
							// The first tap of a figure clears the old points; later taps append a
							// new point that the following drag will move.
							if (mCounter == 0) {
								mPoints.clear();
								mPoints.add(pointF);
								mContext.mExtraDesc.setText("");
								mCounter++;
							} else {
								mPoints.add(pointF);
								mCounter++;
							}
							redraw();
						} else if (mMode == 2) { // POLYGON
							if (mCounter == 0) {
								mPoints.clear();
								mPoints.add(pointF);
								mContext.mExtraDesc.setText("");
								mCounter++;
							} else {
								mPoints.add(pointF);
								mCounter++;
								updatePerimeterDesc();
							}
							redraw();
						} else { // SEGMENT
							// Two separate objects for the same point: the second is the end point
							// moved by the drag, and it does not alias the start.
							mPoints.clear();
							mPoints.add(pointF);
							mPoints.add(new PointF(pointF.x, pointF.y)); // for redraw
							mContext.mExtraDesc.setText("");
						}
					} else {
						// A touch outside the image drops the whole figure and its counter.
						reset();
						redraw();
					}
					break;

				case MotionEvent.ACTION_MOVE:
					int index = event.getActionIndex();
					int pointerID = event.getPointerId(index);

					if (pointerID == mActionIdx) {
						pointF = mContext.mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
						if (isInImage(pointF)) {
							if (mMode == 1) { // ANGLE
								// Only the newest point follows the finger, so earlier taps stay
								// fixed.
								mPoints.set(mPoints.size() - 1, pointF);
								updateAngleDesc();
							} else if (mMode == 2) { // POLYGON
								mPoints.set(mPoints.size() - 1, pointF);
								updatePerimeterDesc();
							} else { // SEGMENT
								mPoints.set(mPoints.size() - 1, pointF);
								updateLineDesc();
							}
							redraw();
						} else {
							// The point keeps its last position inside the image; only the message
							// changes.
							mDesc.setText(R.string.incorrect_points_config);
						}
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// After the first or second angle tap the user is prompted for the next point.
					// After the third, the counter resets so the next tap starts a new angle.
					// Polygons keep growing until a mode button or a tap outside the image resets
					// them.
					if (mMode == 1) { // ANGLE
						if (mCounter == 1) {
							mDesc.setText(R.string.measurement_fix_2_point);
						} else if (mCounter == 2) {
							mDesc.setText(R.string.measurement_fix_3_point);
						} else {
							mCounter = 0;
						}
					} else if (mMode == 2) {
						if (mCounter == 1) {
							mDesc.setText(R.string.measurement_fix_all_next_points);
						}
					}
					// Clearing the pointer id stops later moves from editing points until a new
					// ACTION_DOWN.
					mActionIdx = -1;
					break;

				default:
					break;
			}
			return true;
		}
	}
}
