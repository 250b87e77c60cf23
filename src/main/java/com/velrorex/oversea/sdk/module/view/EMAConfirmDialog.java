/*
 * A two-button confirm dialog on layout "ema_dialog_base". The constructor inflates the layout and
 * finds every view at once, so the setters can be called right after construction and before show.
 * The buttons start with the "ema_ok" and "ema_cancel" strings and do nothing until setClick gives
 * them listeners, while the close view dismisses. onCreate then sizes the window by screen
 * orientation.
 */
package com.velrorex.oversea.sdk.module.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.module.login.LoginManager;

public class EMAConfirmDialog extends Dialog {
    public Context context;
    public View dialogView;
    public Button btn_cancel, btn_ok;
    public TextView tvContent, tvTitle;
    public View.OnClickListener okClick, cancelClick;


    public EMAConfirmDialog(Context context, CharSequence content) {
        super(context);
        this.context = context;

        // initView runs inside the constructor, so an overriding getLayoutID runs before any
        // subclass fields are initialised.
        initView(content);
    }


    public void setSpanner(SpannableStringBuilder msg) {
        tvContent.setText(msg);
    }

    public void setContextMsg(String msg) {
        tvContent.setText(msg);
    }

    public void setCancelText(String msg) {
        btn_cancel.setText(msg);
    }

    public void setOkText(CharSequence msg) {
        btn_ok.setText(msg);
    }

    public void setOKspanner(SpannableStringBuilder msg) {
        btn_ok.setText(msg);
    }

    /**
     * A null argument leaves that button's current listener in place, although the null is still
     * stored in okClick or cancelClick.
     */
    public void setClick(View.OnClickListener ok, View.OnClickListener cancel) {
        okClick = ok;
        cancelClick = cancel;
        if (cancel != null) {
            btn_cancel.setOnClickListener(cancel);
        }
        if (ok != null) {
            btn_ok.setOnClickListener(ok);
        }
    }

    public void setTitleContent(SpannableStringBuilder title) {
        // The empty listener makes the title accept taps without doing anything, replacing the
        // rules link that setTitleText may have set.
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tvTitle.setText(title);
    }


    public void setTitleText(String title) {
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity for this cast; the rules page opens with the
                // current language as its lang parameter.
                LoginManager.getInstance().loadWebView((Activity) context,
                        "https://www.games.example/site/rules?lang=" + NEOChangeLanguage.getLanguage(getContext()), true, 2, true);
            }

        });
        tvTitle.setText(title);
    }


    public int getLayoutID() {
        return ResourceUtil.getInstance(getContext()).getLayoutId("ema_dialog_base");
    }

    public void initView(CharSequence content) {

        dialogView = LayoutInflater.from(context).inflate(getLayoutID(), null);
        setContentView(dialogView);
        // Touches outside the dialog are ignored, while setCancelable(true) below still lets the
        // back key close it.
        setCanceledOnTouchOutside(false);
        tvContent = dialogView.findViewById(ResourceUtil.getInstance(getContext()).getViewId("text_content"));
        tvTitle = dialogView.findViewById(ResourceUtil.getInstance(getContext()).getViewId("title"));
        btn_cancel = findViewById(ResourceUtil.getInstance(getContext()).getViewId("left_button"));
        btn_ok = findViewById(ResourceUtil.getInstance(getContext()).getViewId("right_button"));
        btn_ok.setText(ResourceUtil.getInstance(getContext()).getString("ema_ok"));
        btn_cancel.setText(ResourceUtil.getInstance(getContext()).getString("ema_cancel"));
        tvContent.setText(content);

        setCancelable(true);
        TextView close = findViewById(ResourceUtil.getInstance(getContext()).getViewId("close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width is 420 dp in landscape and 330 dp in portrait, converted to pixels, and the
        // height follows the content.
        if (EMAUtil.isLandscape(getContext())) {
            lp.width = EMAUtil.dp2px(getContext(), 420); // 宽度
        } else {
            lp.width = EMAUtil.dp2px(getContext(), 330);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        // A transparent background leaves only the layout's own drawing visible.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));

    }
}
