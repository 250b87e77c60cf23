/*
 * Builds a white horizontal title bar in code, with a title text that fills the spare width and a
 * "×" close button at its right end. The constructor sets up the bar itself and then adds the
 * title before the button, which fixes their left-to-right order. Callers change only the title
 * text and the button's click listener, through the two public setters.
 */
package com.torbenix.m1;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LssWebViewNavbar extends LinearLayout {
    private TextView titleLabel;
    private TextView closeButton;
    public LssWebViewNavbar(Activity activity) {
        super(activity);
        initSelf();
        initTitleTextView();
        initCloseButton();
    }

    private void initSelf() {
        setBackgroundColor(Color.WHITE); // 设置背景颜色为白色
        setOrientation(LinearLayout.HORIZONTAL); // 设置水平排列
        setGravity(Gravity.CENTER_VERTICAL); // 垂直居中
        int padding = LssWebViewUtil.dp2px(getContext(), 4); // 转换为像素
        // Horizontal padding is twice the vertical padding, so 4 dp gives 8 dp at the sides and 4
        // dp at the top and bottom.
        setPadding(padding * 2, padding, padding * 2, padding); // 设置内边距
    }

    private void initTitleTextView() {
        int textSizeInSp = 8; // 字号

        titleLabel = new TextView(getContext());
        titleLabel.setTextSize(textSizeInSp);
        // 设置布局参数，让 titleLabel 占据剩余空间
        titleLabel.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, // 宽度
                ViewGroup.LayoutParams.WRAP_CONTENT, // 高度
                1.0f // 权重，占据剩余空间
        ));

        // 设置文字显示模式
        titleLabel.setEllipsize(TextUtils.TruncateAt.END); // 超出部分显示省略号
        // Right alignment puts a short title next to the close button rather than at the bar's
        // left edge.
        titleLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        titleLabel.setText(""); // 标题文字
        addView(titleLabel);
    }

    private void initCloseButton() {
        int textSizeInSp = 14; // 字号

        closeButton = new TextView(getContext());
        // Weight 0 keeps the button at the width of its own text and leaves the rest of the row to
        // the title.
        closeButton.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, // 宽度
                ViewGroup.LayoutParams.WRAP_CONTENT, // 高度
                0 // 权重，不占剩余空间
        ));
        closeButton.setTextSize(textSizeInSp);
        closeButton.setText("×");
        closeButton.setGravity(Gravity.CENTER);
        addView(closeButton);
    }


    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }
}
