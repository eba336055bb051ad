/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads the
 * flags, an ancestor ID and two ratios from styled attributes. onMeasure first caps the space from
 * the measure specs by a fraction of that ancestor's size. It then derives one or both sides from
 * the drawable and passes them to ImageView as EXACTLY specs.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean matchHeight;
	private final boolean matchWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defSyle) {
		super(context, attrs, defSyle);
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defSyle, 0);
		// Attribute 0 is a bit field: a value of 1 sets matchWidth, 2 sets matchHeight, and 3 sets
		// both.
		matchWidth = ((a.getInt(0, 0) & 1) == 1);
		matchHeight = ((a.getInt(0, 0) & 2) == 2);
		parentId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1f);
		heightRatio = a.getFloat(1, 1f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;				
		double parentAvailableWidth, parentAvailableHeight;
		
		// The ancestor is searched only when an ID is set and a ratio differs from 1.0, up to the
		// first View with that ID.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = AspectRatioImageView.this.getParent();
			while (parent instanceof View) {
				View parentView = (View) parent;
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams parentParams;
					if ((parentParams = parentView.getLayoutParams()) != null) {
						// A positive layout width is used directly, otherwise the last measured
						// width; for example, 400 with widthRatio 0.5 and 20 px padding gives 180.
						parentAvailableWidth = (parentParams.width > 0 ? parentParams.width : parentView.getMeasuredWidth());
						parentAvailableWidth = (parentAvailableWidth * widthRatio - hPadding);
						parentAvailableHeight = (parentParams.height > 0 ? parentParams.height * heightRatio - vPadding : parentView.getMeasuredHeight() * heightRatio - vPadding);
						// A cap applies only when it is positive and tighter than the spec, so an
						// ancestor measured as zero leaves the spec unchanged.
						if (parentAvailableWidth > 0 && maxWidth > parentAvailableWidth)
							maxWidth = parentAvailableWidth;
						if (parentAvailableHeight > 0 && maxHeight > parentAvailableHeight)
							maxHeight = parentAvailableHeight;							
					}
					break;
				}
				parent = parentView.getParent();
			}
		}	
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			double actualWidth, actualHeight, dWidth, dHeight;
			/* if width and height are to be matched */
			if (matchWidth && matchHeight) {
				dWidth = drawable.getIntrinsicWidth();
				dHeight = drawable.getIntrinsicHeight();
				if (dWidth > 0 && dHeight > 0) {
					// Both sides are scaled by the smaller fit factor: space of 300x200 and a
					// 100x50 drawable give factors 3 and 4, so the view becomes 300x150 plus
					// padding.
					actualWidth = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (dWidth * actualWidth + 0.5) + hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (dHeight * actualWidth + 0.5) + vPadding, MeasureSpec.EXACTLY)
					);
				} else 
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			/* if width is to be matched */
			} else if (matchWidth) {
				// Height follows the available width: 300 px and a 100x50 drawable give 150 px
				// plus vertical padding, while the width spec passes through.
				if ((dWidth = drawable.getIntrinsicWidth()) > 0) {
					dHeight = drawable.getIntrinsicHeight();
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) (maxWidth * dHeight / dWidth + 0.5) + vPadding, MeasureSpec.EXACTLY)
					);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			/* if height is to be matched */
			} else if (matchHeight) {
				// This mirrors the width case: width follows the available height, and the height
				// spec passes through.
				if ((dHeight = drawable.getIntrinsicHeight()) > 0) {
					dWidth = drawable.getIntrinsicWidth();
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (maxHeight * dWidth / dHeight + 0.5) + hPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);				
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}
}
