/*
 * Stand-in for the InkPageIndicator library (no registry here serves it): a View that draws one dot
 * per page of a ViewPager, the current page's dot marked, and follows the pager's page changes.
 */
package com.pixelcan.inkpageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class InkPageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int pageCount;
    private int currentPage;

    public InkPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * context.getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        pageCount = viewPager.getAdapter().getCount();
        currentPage = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (pageCount * radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            // Dot size, gap and colours are fixed here and any styling attributes are ignored,
            // unlike the library, which reads them and animates the move between dots.
            paint.setColor(i == currentPage ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(getPaddingLeft() + radius * (4 * i + 2), y, radius, paint);
        }
    }
}
