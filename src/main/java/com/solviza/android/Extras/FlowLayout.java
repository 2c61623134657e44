/*
 * Arranges children in rows. Measurement and layout run the same wrapping pass: a child starts a
 * new row when its width would pass the usable width, and each row is as tall as the largest child
 * height plus vertical spacing found in it. Measuring sums those row heights and keeps the widest
 * row. Layout then places each child at its measured size. Every child must carry this class's
 * LayoutParams, which the generate methods supply with zero spacing.
 */
package com.solviza.android.Extras;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps onto a new line when the next one does not fit.
 * Each child's {@link LayoutParams} give the space kept after it on its line and below its line.
 */
public class FlowLayout extends ViewGroup {

	/** Children are measured at their own size; the two values are the spacing, not the size. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public final int horizontal_spacing;
		public final int vertical_spacing;

		public LayoutParams(int horizontal_spacing, int vertical_spacing) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.horizontal_spacing = horizontal_spacing;
			this.vertical_spacing = vertical_spacing;
		}
	}

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an UNSPECIFIED width there is no limit, so children are not wrapped and stay on one
		// row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		// Heights are unconstrained, so each child takes its own preferred height.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int x = 0, y = 0, lineHeight = 0, usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.measure(childWidthSpec, childHeightSpec);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps a child that is wider than the row on a row of its own, rather
			// than wrapping before the first child. Example: maxWidth 100, widths 60 and 50,
			// spacing 10; the second child starts at 70, and 70 + 50 > 100, so it moves to x 0 on
			// the next row.
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += lineHeight;
				lineHeight = 0;
			}
			// Taken before the spacing is added, so the trailing spacing after a row's last child
			// is not counted in the width.
			usedWidth = Math.max(usedWidth, x + w);
			x += w + lp.horizontal_spacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.vertical_spacing);
		}
		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		// The last row's height is added here because y only accumulates the heights of rows
		// already closed.
		int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// This is the right limit in the view's own coordinates, the same bound onMeasure used
		// when the final width equals the measured one.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Uses the same wrap rule as onMeasure, shifted by the left padding, so rows break
			// where measurement expected them to.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + lp.horizontal_spacing;
			lineHeight = Math.max(lineHeight, h + lp.vertical_spacing);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// When this returns false, addView swaps the params for generateLayoutParams' result, so
		// the casts in onMeasure and onLayout hold.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// XML attributes are not read, so children inflated from a layout get zero spacing.
		return new LayoutParams(0, 0);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(0, 0);
	}
}
