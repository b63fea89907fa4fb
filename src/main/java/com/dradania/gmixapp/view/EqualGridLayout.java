/*
 * Lays children into a grid of equal cells, filled row by row in child order, where each child
 * takes its whole cell minus its margins. Row and column counts come from XML attributes and
 * default to 1. onMeasure fixes the grid's own size and measures each child to its cell. onLayout,
 * which needs that measured size, recomputes the same cell size and places the children. The
 * LayoutParams overrides make every child carry this class's margin params, which both passes cast
 * to.
 */
package com.dradania.gmixapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dradania.gmixapp.R;

public class EqualGridLayout extends ViewGroup {

    /**
     * Both counts are divisors in measure and layout, so a zero from XML throws
     * ArithmeticException.
     */
    private int mColumnCount;
    private int mRowCount;

    public EqualGridLayout(Context aContext) {
        super(aContext);
        // Built from code there are no attributes, so the grid is a single cell.
        mColumnCount = 1;
        mRowCount = 1;
    }

    public EqualGridLayout(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        TypedArray aTypedArray = aContext.obtainStyledAttributes(aAttrs,
                R.styleable.EqualGridLayout);
        // Falls back to 1 row and 1 column when the attributes are absent.
        mRowCount = aTypedArray.getInt(R.styleable.EqualGridLayout_rowCount, 1);
        mColumnCount = aTypedArray.getInt(R.styleable.EqualGridLayout_columnCount,
                1);
        aTypedArray.recycle();
    }

    public EqualGridLayout(Context aContext, AttributeSet aAttrs, int aDefaultStyle) {
        super(aContext, aAttrs, aDefaultStyle);
        TypedArray aTypedArray = aContext.obtainStyledAttributes(aAttrs,
                R.styleable.EqualGridLayout);
        mRowCount = aTypedArray.getInt(R.styleable.EqualGridLayout_rowCount, 1);
        mColumnCount = aTypedArray.getInt(R.styleable.EqualGridLayout_columnCount, 1);
        aTypedArray.recycle();
    }

    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        // The grid sizes only itself, not from its children: EXACTLY 600 gives 600. wrap_content
        // gives the suggested minimum capped at the spec size, which is 0 with no background or
        // minimum set.
        int aSuggestedWidth =
                resolveSize(getSuggestedMinimumWidth(), aWidthMeasureSpec);
        int aSuggestedHeight =
                resolveSize(getSuggestedMinimumHeight(), aHeightMeasureSpec);
        setMeasuredDimension(aSuggestedWidth, aSuggestedHeight);
        int aChildCount = getChildCount();
        // The cell width is width / columns and the cell height is height / rows. For example,
        // 602 px over 3 columns gives 200 px cells, and 2 px stay empty.
        int aCellWidth = (getMeasuredWidth() / mColumnCount);
        int aCellHeight = getMeasuredHeight() / mRowCount;
        for (int aChildIndex = 0; aChildIndex < aChildCount; aChildIndex++) {
            View aNextChild = getChildAt(aChildIndex);
            LayoutParams aChildLayoutParam = (LayoutParams) aNextChild.getLayoutParams();
            // Each child is measured EXACTLY to its cell less its margins, whatever width and
            // height it asked for: a 200 px cell with 10 px side margins gives 180 px.
            int aWidthSize =
                    aCellWidth - aChildLayoutParam.leftMargin - aChildLayoutParam.rightMargin;
            int aHeightSize =
                    aCellHeight - aChildLayoutParam.topMargin - aChildLayoutParam.bottomMargin;
            int aWidthMeasureSpecChild =
                    MeasureSpec.makeMeasureSpec(aWidthSize, MeasureSpec.EXACTLY);
            int aHeightMeasureSpecChild =
                    MeasureSpec.makeMeasureSpec(aHeightSize, MeasureSpec.EXACTLY);
            aNextChild.measure(aWidthMeasureSpecChild, aHeightMeasureSpecChild);
        }
    }

    @Override
    protected void onLayout(boolean aChanged, int aLeftPos, int aTopPos, int aRightPos,
            int aBottomPos) {
        int aChildCount = getChildCount();
        int aCellWidth = getMeasuredWidth() / mColumnCount;
        int aCellHeight = getMeasuredHeight() / mRowCount;
        // These are the running bounds of the current cell, starting at the top-left padding
        // corner.
        int aRowLeftPos = getPaddingLeft();
        int aRowTopPos = getPaddingTop();
        int aRowRightPos = aRowLeftPos + aCellWidth;
        int aRowBottomPos = aRowTopPos + aCellHeight;
        for (int aChildIndex = 0; aChildIndex < aChildCount; aChildIndex++) {
            View aNextChild = getChildAt(aChildIndex);
            LayoutParams aChildLayoutParam = (LayoutParams)aNextChild.getLayoutParams();
            aNextChild.layout(aRowLeftPos + aChildLayoutParam.leftMargin,
                    aRowTopPos + aChildLayoutParam.topMargin,
                    aRowRightPos - aChildLayoutParam.rightMargin,
                    aRowBottomPos - aChildLayoutParam.bottomMargin);
            // Moves one cell right: with no padding and 3 columns of 200 px, children 0, 1 and 2
            // get x 0-200, 200-400 and 400-600 before the wrap below. Children past rows times
            // columns go on in further rows beyond the measured height.
            aRowLeftPos += aCellWidth;
            aRowRightPos += aCellWidth;
            // Start a new row after the last column
            if ((aChildIndex + 1) % mColumnCount == 0) {
               aRowLeftPos = getPaddingLeft();
               aRowRightPos = aRowLeftPos + aCellWidth;
                aRowTopPos += aCellHeight;
                aRowBottomPos += aCellHeight;
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams aParam) {
        // Params of any other type fail this check and are converted by
        // generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
        return aParam instanceof LayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet aAttrs) {
        // XML attributes, margins included, are read by this class's params.
        return new LayoutParams(getContext(), aAttrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams aParam) {
        // Margins carry over only when the source has them; otherwise they start at 0.
        if (aParam instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) aParam);
        }
        return new LayoutParams(aParam);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Width and height here never affect sizing, since onMeasure always measures children
        // EXACTLY to their cell.
        return new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(Context aContext, AttributeSet aAttrs) {
            super(aContext, aAttrs);
            TypedArray aTypedArray = aContext.obtainStyledAttributes(aAttrs,
                    R.styleable.EqualGridLayout_Layout);
            aTypedArray.recycle();
        }

        public LayoutParams(int aWidth, int aHeight) {
            super(aWidth, aHeight);
        }

        public LayoutParams(ViewGroup.LayoutParams aParams) {
            super(aParams);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams aSource) {
            super(aSource);
        }
    }
}
