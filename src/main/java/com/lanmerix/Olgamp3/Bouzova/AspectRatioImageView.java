/*
 * An ImageView that scales its height, width or both to follow its drawable's aspect ratio. The
 * constructor reads the fit flags, the two ratios and an optional ancestor id from XML attributes.
 * onMeasure first works out a content-size limit from the parent's spec. It may then narrow that
 * limit to a fraction of a named ancestor's size. It then computes exact dimensions from the
 * drawable's intrinsic size and passes them to ImageView.onMeasure, falling back to the original
 * specs when there is no drawable, no fit flag, or no positive intrinsic size.
 */
package com.lanmerix.Olgamp3.Bouzova;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final double widthRatio;
    private final double heightRatio;
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int targetViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int operation = a.getInt(R.styleable.AspectRatioImageView_fitOperation, 0);
        // Bit 0x01 turns on width-driven fitting and bit 0x02 height-driven fitting, so 3 fits
        // inside both limits and the default 0 leaves measuring to ImageView.
        useWidthRatio = ((operation & 0x01) == 0x01);
        useHeightRatio = ((operation & 0x02) == 0x02);
        // View.NO_ID means no target ancestor, and the ancestor search below is skipped.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetAncestor, View.NO_ID);
        // Both ratios default to 1.0, and when both stay at 1.0 onMeasure skips the ancestor
        // search even if a target id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // All attribute values are copied into fields before recycling, since the TypedArray must
        // not be read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Limits describe the content area, so padding is subtracted here and added back when the
        // final specs are built.
        double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        double width;
        double height;

        if ((targetViewId != View.NO_ID) && (widthRatio != 1.0 || heightRatio != 1.0)) {

            ViewParent parent = this.getParent();

            // Stop at the top of the hierarchy, whose parent is not a View.
            while (parent instanceof View) {

                View ancestor = (View) parent;
                if (ancestor.getId() == targetViewId) {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout size is preferred, while MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) are not positive and fall back to the ancestor's last
                        // measured size.
                        if (layoutParams.width > 0) {
                            width = layoutParams.width;
                        } else {
                            width = ancestor.getMeasuredWidth();
                        }

                        // For example, an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives 1000 * 0.5 - 20 = 480.
                        width = width * widthRatio - paddingWidth;
                        if (layoutParams.height > 0) {
                            height = layoutParams.height;
                        } else {
                            height = ancestor.getMeasuredHeight();
                        }

                        height = height * heightRatio - paddingHeight;
                        // The ancestor value can only tighten the limit, and a non-positive result
                        // is ignored so the spec-based limit stays.
                        if (width > 0 && widthLimit > width) {
                            widthLimit = width;
                        }

                        if (height > 0 && heightLimit > height) {
                            heightLimit = height;
                        }
                    }
                    // The search ends at the first ancestor whose id matches, even when that
                    // ancestor has no layout params.
                    break;
                } else {
                    parent = ancestor.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale factor keeps the image inside both limits, and abs keeps
                    // it non-negative when padding exceeds the spec size; limits 300x400 with
                    // intrinsic 100x200 give min(3, 2) = 2, so 200x400.
                    double aspectRatio = Math.min(Math.abs(widthLimit / intrinsicWidth), Math.abs(heightLimit / intrinsicHeight));
                    width = (intrinsicWidth * aspectRatio);
                    height = (intrinsicHeight * aspectRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and EXACTLY
                    // makes ImageView take these sizes as given.
                    int widthVal = (int) (0.5 + width) + paddingWidth;
                    int heightVal = (int) (0.5 + height) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthVal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightVal, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without a positive intrinsic size (a color drawable reports -1)
                    // get default measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    width = (widthLimit);
                    // The width spec is passed on unchanged and only the height is forced; a 300
                    // px limit with a 100x50 drawable gives a height of 150.
                    height = width * drawable.getIntrinsicHeight() / intrinsicWidth;
                    int heightVal = (int) (0.5 + height) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightVal, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    height = (heightLimit);
                    // This mirrors the width case: the height spec is kept and the width is
                    // derived, so a 400 px limit with a 50x100 drawable gives a width of 200.
                    width = height * drawable.getIntrinsicWidth() / intrinsicHeight;
                    int widthVal = (int) (0.5 + width) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthVal, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
