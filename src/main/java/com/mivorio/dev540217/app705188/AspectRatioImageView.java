/*
 * Image view that sizes itself to keep its drawable's proportions. The constructor reads flags, an
 * optional ancestor id and two scale ratios from styled attributes. onMeasure first takes the
 * space the spec allows minus padding, and may cap it by a scaled size of that ancestor. It then
 * derives one or both dimensions from the drawable's intrinsic size and passes EXACTLY specs to
 * ImageView's onMeasure.
 */
package com.mivorio.dev540217.app705188;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	// Bit patterns 1 = width, 2 = height
	private final int ratioParentId;
	/**
	 * Set from bits 1 and 2 of the first attribute; with both set, the drawable is scaled to fit
	 * both limits.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Fractions of the ancestor's size used as limits; when both are 1.0 the ancestor is not
	 * looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Read by index into the styleable array; defaults are no flags, no ancestor (-1) and
		// ratios of 1.0, and recycle must follow the last read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		this.useWidthRatio = (a.getInt(0, 0x00) & 0x01) == 0x01;
		this.useHeightRatio = (a.getInt(0, 0x00) & 0x02) == 0x02;
		this.ratioParentId = a.getResourceId(1, -1);
		this.widthRatio = a.getFloat(2, 1.00f);
		this.heightRatio = a.getFloat(3, 1.00f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingX = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingY = this.getPaddingTop() + this.getPaddingBottom();
		// Room for the image itself, before any ancestor cap lowers it.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		if (this.ratioParentId != -1)
		{
			if (widthRatio != 1.0 || heightRatio != 1.0)
			{
				View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
				// Walks up the view tree until an ancestor with the given id is found or a
				// non-View parent ends the walk.
				while (parent != null)
				{
					if (parent.getId() == this.ratioParentId)
					{
						ViewGroup.LayoutParams params = parent.getLayoutParams();
						if (params != null)
						{
							double max;

							// A positive layout width is an explicit size and is used over the
							// measured width; e.g. measured 1000, widthRatio 0.5 and padding 20
							// give a cap of 480.
							if (params.width > 0)
								max = (params.width * widthRatio - paddingX);
							else
								max = (parent.getMeasuredWidth() * widthRatio - paddingX);
							// The cap can only shrink the limit and is ignored when it is zero or
							// negative.
							if (max > 0 && maxWidth > max)
								maxWidth = max;

							if (params.height > 0)
								max = (params.height * heightRatio - paddingY);
							else
								max = (parent.getMeasuredHeight() * heightRatio - paddingY);
							if (max > 0 && maxHeight > max)
								maxHeight = max;
						}
						// Only the nearest ancestor with the id is used.
						break;
					}
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
				}
			}
		}
		
		final Drawable d = getDrawable();
		
		if (d != null)
		{
			if (this.useWidthRatio && this.useHeightRatio)
			{
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report non-positive values here, so they
				// fall back to default measuring.
				if (w > 0 && h > 0)
				{
					// Fits the drawable inside both limits: 200x100 into 300x300 gives min(1.5, 3)
					// = 1.5, so 300x150 plus padding.
					double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));

					w = w * ratio;
					h = h * ratio;

					// Adding 0.5 before the int cast rounds the positive size to the nearest
					// pixel.
					int finalWidth = (int)(w + 0.5) + paddingX;
					int finalHeight = (int)(h + 0.5) + paddingY;

					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.useWidthRatio)
			{
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				if (w > 0)
				{
					// Width keeps the incoming spec and height follows the drawable's proportion,
					// e.g. 200x100 with maxWidth 300 gives 150.
					h = maxWidth * h / w;
					int finalHeight = (int)(h + 0.5) + paddingY;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.useHeightRatio)
			{
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				if (h > 0)
				{
					// Mirror of the width case: height keeps its spec and width is scaled from
					// maxHeight.
					w = maxHeight * w / h;
					int finalWidth = (int)(w + 0.5) + paddingX;
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
