/*
 * Draws a right-pointing marker whose left side curves inward, filled with white that fades toward
 * transparent from left to right. onSizeChanged stores the size and builds the gradient; onDraw
 * rebuilds the path from those stored sizes on every draw. Only the constructor that takes
 * attributes adds a black shadow.
 */
package com.solviza.android.Extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class DateSelectedIndicator extends View {

	private Paint mPaint = new Paint() {
		{
			setStyle(Style.FILL);
			setStrokeCap(Cap.ROUND);
			setStrokeJoin(Join.ROUND);
			setStrokeWidth(LINE_WIDTH);
			setAntiAlias(true);
		}
	};
	
	private static final int SHADOW_WIDTH = 6;
	private static final int LINE_WIDTH = 1;
	private static final int PADDING = 2;

	private int w;
	private int h;
	private Path mPath = new Path();
	
	public DateSelectedIndicator(Context context) {
		super(context);
	}

	public DateSelectedIndicator(Context context, AttributeSet attr) {
		super(context, attr);
		
		// Replaces the field's paint with one that also casts a black shadow blurred by 6 px,
		// centred under the shape.
		mPaint = new Paint() {
			{
				setStyle(Style.FILL);
				setStrokeCap(Cap.ROUND);
				setStrokeJoin(Join.ROUND);
				setStrokeWidth(LINE_WIDTH);
				setAntiAlias(true);
				setShadowLayer(SHADOW_WIDTH, 0, 0, Color.BLACK);
			}
		};
		

		
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;

		// Centre at -w with radius 3w, so alpha fades from left to right across the view; a
		// gradient needs a radius above 0, so a zero-width view keeps the last one.
		if (w > 0)
			mPaint.setShader(new RadialGradient(-w, h / 2f, w * 3, Color.argb(238, 255, 255, 255), Color.argb(0, 0, 0, 0), Shader.TileMode.MIRROR));
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The inset 0.5 + 2 + 6 = 8.5 px leaves room for line, padding and shadow blur. For a
		// 40×60 view the points are (8.5, 8.5), (31.5, 30) and (8.5, 51.5), and the curve back
		// bends toward (28.5, 30).
		float edge = LINE_WIDTH / 2f + PADDING + SHADOW_WIDTH;
		
		mPath.reset();
		mPath.moveTo(edge, edge);
		mPath.lineTo(w - edge, h / 2f);
		mPath.lineTo(edge, h - edge);
		mPath.quadTo(h/3f + edge, h / 2f, edge, edge);

		canvas.drawPath(mPath, mPaint);
		
	}
	
}
