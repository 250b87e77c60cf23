package com.velrorex.oversea.sdk.module.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.velrorex.oversea.sdk.base.NEOChangeLanguage;

/**
 * The choice of payment channel (EmaPayView) when more than one is open; the extras say which
 * are open, the coin balance and the bonus percentages.
 */
public class EmaPayActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(NEOChangeLanguage.updateAppLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        EmaPayView.getInstance().payView(this, intent.getBooleanExtra("isOpenGoogle", false),
                intent.getBooleanExtra("isOpenPayMent", false), intent.getBooleanExtra("isOpenNeoB", false),
                intent.getDoubleExtra("neoCoins", 0), intent.getStringExtra("neo_buff"), intent.getStringExtra("old_buff"));
    }
}
