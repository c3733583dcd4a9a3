/*
 * An ImageView that fits its drawable's aspect ratio inside a content area. onMeasure starts from
 * the spec sizes minus padding. It can shrink that area to a fraction of a chosen ancestor's size.
 * It then measures with exact specs built from the drawable's intrinsic size, following the fit
 * flags read in the constructor.
 */
package com.miritix.mercymutsvene;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int ratioTargetId;
    /**
     * Fractions of the target ancestor's width and height. Both default to 1, and when both are 1
     * the ancestor is never consulted.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 enables fitWidth and bit 2 enables fitHeight, so a value of 3 enables both.
        int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
        fitWidth = (fit & 1) == 1;
        fitHeight = (fit & 2) == 2;
        ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	//When overriding onMeasure(), you must call setMeasuredDimension
    	//to store the measured width and height of this view. Failure to do
    	//so will trigger an exception, thrown by measure(int, int).

        int hPadding = getPaddingLeft()+getPaddingRight();
        int vPadding = getPaddingTop()+getPaddingBottom();

        double contentAreaWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double contentAreaHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // The do-while(false) lets each failed check break out and keep the unclamped content
        // area.
        do {
        	if (ratioTargetId == -1)
        		break;

        	if (widthRatio == 1.0 && heightRatio == 1.0)
        		break;

       		ViewParent parent = getParent();
       		View v = null;
       		boolean found = false;
       		// Walks up through ancestor views until one has the target id. Reaching a parent that
       		// is not a View, such as the root, ends the search with found still false.
       		while (parent instanceof View && (v=(View)parent) != null) {
       			if (v.getId() == ratioTargetId) {
       				found = true;
       				break;
       			}
       			parent = v.getParent();
       		}

       		if (!found)
       			break;

       		ViewGroup.LayoutParams lp = v.getLayoutParams();
       		if (lp == null)
       			break;

           	// A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT are
           	// negative, so the ancestor's last measured width is used instead. Example: width 400,
           	// ratio 0.5 and padding 20 give w = 180.
           	double w = (lp.width > 0) 
           		? lp.width 
           		: v.getMeasuredWidth();

           	w*=widthRatio;
           	w-=hPadding;

        	double h; 
        	if (lp.height > 0)
        		h = lp.height*heightRatio-vPadding;
        	else
           		h = v.getMeasuredHeight()*heightRatio-vPadding;

           	// The target can only shrink the content area, never grow it, and a non-positive
           	// result is ignored. With w = 180, a 280-pixel content width becomes 180.
           	if (w > 0 && contentAreaWidth > w)
           		contentAreaWidth = w;

           	if (h > 0 && contentAreaHeight > h)
           		contentAreaHeight = h;

       	} while (false);


        Drawable drawable = getDrawable();
       	if (drawable == null)
       		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       	else if (fitWidth && fitHeight) {
       		double intrinsicWidth = drawable.getIntrinsicWidth();
       		double intrinsicHeight = drawable.getIntrinsicHeight();
       		// Drawables without an intrinsic size report -1, and a 0 would divide by zero, so both
       		// fall back to default measurement.
       		if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
       			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       			return;  //bad drawable
       		}

       		// The smaller scale factor keeps the whole drawable within both limits. Example:
       		// content 200x300 and drawable 100x50 give factors 2 and 6, so 2 is used and the
       		// content becomes 200x100 before padding is added back.
       		double effectiveRatio = Math.abs(contentAreaWidth/intrinsicWidth);
       		double hRatio = Math.abs(contentAreaHeight/intrinsicHeight);
       		if (hRatio < effectiveRatio)
       			effectiveRatio = hRatio;

       		int calculatedContentWidth = (int)((intrinsicWidth * effectiveRatio) + 0.5); 
       		int calculatedContentHeight = (int)((intrinsicHeight * effectiveRatio) + 0.5); 

        	super.onMeasure(
           	MeasureSpec.makeMeasureSpec(calculatedContentWidth+hPadding, MeasureSpec.EXACTLY),
           	MeasureSpec.makeMeasureSpec(calculatedContentHeight+vPadding, MeasureSpec.EXACTLY));
       	} else if (fitWidth) {
       		double intrinsicWidth = drawable.getIntrinsicWidth();
       		if (intrinsicWidth <= 0.0) {
       			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       			return;
       		}

       		double intrinsicHeight = drawable.getIntrinsicHeight();
       		// The height comes from the possibly clamped content width, while the width spec
       		// passes through unchanged. Example: content width 300 and drawable 200x100 give a
       		// height of 150.
       		int calculatedContentHeight = (int)((contentAreaWidth * intrinsicHeight)/intrinsicWidth + 0.5);

        	super.onMeasure(
           	widthMeasureSpec,
           	MeasureSpec.makeMeasureSpec(calculatedContentHeight+vPadding, MeasureSpec.EXACTLY));
       	} else if (fitHeight) {
       		double intrinsicHeight = drawable.getIntrinsicHeight();
       		if (intrinsicHeight <= 0.0) {
       			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       			return;
       		}
       		double intrinsicWidth = drawable.getIntrinsicWidth();
       		int calculatedContentWidth = (int)((contentAreaHeight * intrinsicWidth)/intrinsicHeight+ 0.5);

        	super.onMeasure(
           	 MeasureSpec.makeMeasureSpec(calculatedContentWidth+hPadding, MeasureSpec.EXACTLY),
           	 heightMeasureSpec);
       	} else
       		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
