package com.dormevo.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Rectangle frame layout with rounded corners.
 *
 * Corner radius is set using "radius" attribute.
 * 
 * A border can be added using the "thickness" attribute, colored by the "shadowColor" attribute.
 * @attr ref android.R.styleable#radius
 * @attr ref android.R.styleable#thickness
 * @attr android:shadowColor The color of the border
 */

public class RoundedFrameLayout extends FrameLayout 
{
	private float fRadius;
	private float fBorder;
	private int fBorderColor;

	{
		fRadius = 0.0f;
		fBorder = 0.0f;
		// CYAN is kept only when no attributes are given. With attributes, a missing shadowColor
		// gives white.
		fBorderColor = Color.CYAN;
	}

	public RoundedFrameLayout(Context context) {
		this(context, null);
	}

	public RoundedFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public RoundedFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// Indices 0 and 1 below follow the order of this attribute array.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.radius, android.R.attr.thickness});
		fRadius = typedArray.getDimension(0, 0);
		fBorder = typedArray.getDimension(1, 0);

		if (attrs != null) {
			// shadowColor is read as a resource reference. A literal color value gives the white
			// default.
			fBorderColor = context.getResources().getColor(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "shadowColor", android.R.color.white));
		}

		typedArray.recycle();
	}

	@Override
	public void draw(Canvas canvas) {
		//-- clip your canvas
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		// Eight values: the x and y radius of each of the four corners, all equal.
		float[] radii = new float[] {this.fRadius, this.fRadius, this.fRadius, this.fRadius, this.fRadius, this.fRadius, this.fRadius, this.fRadius};
		Path path = new Path();
		RectF rectf = new RectF(0, 0, this.getWidth(), this.getHeight());
		// keep location of View in the parent. Important for scrollable views
		rectf.offset(this.getScrollX(), this.getScrollY());
		path.addRoundRect(rectf, radii, Path.Direction.CCW);

		//-- clip your path
		canvas.clipPath(path);
		super.draw(canvas);
		Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setColor(this.fBorderColor);
		// The stroke is centred on the clip path, so its outer half is clipped away. Thickness 2px
		// gives a 4px stroke, of which 2px is visible.
		shadowPaint.setStrokeWidth(this.fBorder * 2.0f);
		canvas.drawPath(path, shadowPaint);
		//-- restore in order to keep the state consistent
		canvas.restore();
	}

}
