/*
 * An image view forced square. Its side comes from the width spec, or from the height spec when
 * the orientation is VERTICAL.
 */
package com.personal.stickers;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.widget.LinearLayout;

/**
 * 正方形的贴纸缩略图：默认以宽度（网格的列宽）为边长，VERTICAL时以高度（已添加贴纸栏的高度）为边长
 */
public class StickerGridItemView extends AppCompatImageView {
    private int orientation = LinearLayout.HORIZONTAL;

    public StickerGridItemView(Context context) {
        super(context);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // Measurement depends on the orientation, so changing it asks for a new layout.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int side = MeasureSpec.getSize(orientation == LinearLayout.VERTICAL ? heightMeasureSpec : widthMeasureSpec);
        final int squareSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        super.onMeasure(squareSpec, squareSpec);
    }
}
