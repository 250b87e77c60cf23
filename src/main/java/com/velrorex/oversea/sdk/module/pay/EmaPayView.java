/*
 * Builds and drives the payment-channel chooser screen inside an Activity the caller supplies.
 * payView inflates the layout, fills the discount and balance texts, marks one of three channel
 * tiles as selected and wires the clicks. The OK button passes EMAManager's stored pay parameters
 * and callback to PayManager or PayMentManager, according to the chosen tile. The singleton keeps
 * two ints across calls: paychannel, the tile currently chosen, and pay, the channel of the last
 * OK press, which the next payView call preselects. dismiss closes the progress dialog, resets
 * both ints to 0 and finishes the Activity; it does nothing until payView has stored one.
 */
package com.velrorex.oversea.sdk.module.pay;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.module.EMAManager;
import com.velrorex.oversea.sdk.module.init.InitManager;

public class EmaPayView {

	private static EmaPayView instance = null;
	/**
	 * Activity last passed to payView. dismiss and the close and OK handlers read this field
	 * rather than the parameter, so a later payView call redirects all of them to the new
	 * Activity.
	 */
	private Activity act;
	/**
	 * Tile chosen on screen: 0 for neolayout, 1 for layout, 2 for gLayout. Only the OK handler
	 * reads it.
	 */
	private int paychannel = 0;
	/**
	 * Channel used at the last OK press. It survives between payView calls and is reset to 0 only
	 * by dismiss.
	 */
	private int pay = 0;

	private EmaPayView() {
	}

	public static EmaPayView getInstance() {
		if (instance == null) {
			instance = new EmaPayView();
		}
		return instance;
	}

	/**
	 * Resets both selections, so the next screen starts on channel 0 again. Any exception from
	 * closing the dialog or finishing the Activity is logged and swallowed.
	 */
	public void dismiss() {
		EMALog.e("NeoPlatformDialog dismiss:");
		try {
			if (act != null) {
				ProgressUtil.getInstance().closeProgressDialog(act);
				paychannel = 0;
				pay = 0;
				act.finish();
			}

		} catch (Exception e) {
			EMALog.e("dismiss Exception" + e.getLocalizedMessage());
		}
	}

	/**
	 * percent and oldPercent arrive as text. Null, empty or "0" all count as "no value".
	 */
	public void payView(final Activity activity, boolean isOpenGoogle, boolean isOpenPayMent, boolean isOpenNeoB, double balance,
			String percent, String oldPercent) {
		// Stored first because every later lookup and handler goes through act.
		this.act = activity;
		EMALog.i("NeoPlatformDialog login:");

		final ResourceUtil mResourceUtil = ResourceUtil.getInstance(activity);
		// setContentView replaces whatever the Activity showed. Each findViewById below depends on
		// ids in this layout, and a missing id gives null and a NullPointerException at its first
		// use.
		act.setContentView(mResourceUtil.getLayoutId("ema_pay_view_new"));

		final RelativeLayout neolayout = act.findViewById(mResourceUtil.getIdentifier("neo_payment_layout",
				"id"));
		final RelativeLayout layout = act.findViewById(mResourceUtil.getIdentifier("ema_payment_layout",
				"id"));
		final RelativeLayout gLayout = act.findViewById(mResourceUtil.getIdentifier("ema_google_layout",
				"id"));

		TextView paymentText = act.findViewById(mResourceUtil.getIdentifier("ema_pay_text", "id"));
		String template = paymentText.getText().toString();
		// An empty or "0" payment-wall value clears the text. Otherwise every literal "20" in the
		// layout's template is replaced, so a template "Extra 20% bonus" with value "15" becomes
		// "Extra 15% bonus".
		if (TextUtils.isEmpty(InitManager.getInstance().getPaymentWall()) || InitManager.getInstance().getPaymentWall().equals("0")) {
			paymentText.setText("");
		} else {
			String paymentHint = template.replace("20", InitManager.getInstance().getPaymentWall());
			EMALog.i("NeoPlatformDialog str:" + template + " , str1 = " + paymentHint);
			paymentText.setText(paymentHint);
		}

		TextView neopay = act.findViewById(mResourceUtil.getIdentifier("neo_pay_text", "id"));

		String content = neopay.getText().toString();

		if (TextUtils.isEmpty(percent) || percent.equals("0")) {
			neopay.setText("");
		} else if (TextUtils.isEmpty(oldPercent) || oldPercent.equals("0")) {
			// With no old percent, the text comes from the ema_pay_text template read above, with
			// every "20" replaced by percent.
			content = template.replace("20", percent);
			EMALog.i("NeoPlatformDialog str4:" + template + " , str5 = " + content);
			neopay.setText(content);
		} else {
			// In this branch neopay's own layout text is a String.format pattern that takes the
			// old percent first and the new one second, each wrapped in font HTML, and only for
			// Arabic is the old one also struck through. With oldPercent "10" and percent "15",
			// the first argument renders " 10% " small and grey, and the second " 15% " big and
			// red.
			if (NEOChangeLanguage.getLanguage(activity).equals("ar")) {
				content = String.format(content, "<small><font color='#808080' size='12px'>" + " " + "<s>" + oldPercent + "" +
						"%" + " " + "</s>" + "</font></small>", "<big><font color='#ff0000' style='font-size: 18px;'>" + " " + percent + "%"
						+ " " + " " + "</font></big>");
			} else {
				content = String.format(content, "<small><font color='#808080' size='12px'>" + " " + oldPercent + "%" + " " +
								"</font></small>",
						"<big><font color='#ff0000' style='font-size: 18px;'>" + " " + percent + "%" + " " + " " + "</font></big>");
			}
			EMALog.i("NeoPlatformDialog str2:" + template + " , content = " + content);
			// Only this branch parses HTML; the two branches above set plain text.
			neopay.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
		}

		TextView balanceText = act.findViewById(mResourceUtil.getIdentifier("neo_pay_yuer", "id"));
		// Appends ": " and the formatted balance to the label's layout text. Because payView
		// re-inflates the layout each time, the suffix does not pile up across calls.
		balanceText.setText(balanceText.getText() + ": " + EMAUtil.getDecim(balance));


		// Highlights the channel of the last confirmed payment, and picks it, so that OK pays
		// through the tile shown. Any value other than 0 to 2 leaves the layout's default
		// backgrounds.
		paychannel = pay;
		if (pay == 0) {
			neolayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_selected", "drawable"));
			layout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
			gLayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
		} else if (pay == 1) {
			neolayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
			layout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_selected", "drawable"));
			gLayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
		} else if (pay == 2) {
			neolayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
			gLayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_selected", "drawable"));
			layout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
		}
		// These checks run after the preselection and override it. With the neo tile hidden,
		// channel 1 is forced, and with both the neo and payment tiles hidden, channel 2 is
		// forced. For example, pay 0 with isOpenNeoB false ends with paychannel 1.
		if (!isOpenNeoB) {
			neolayout.setVisibility(View.GONE);
			paychannel = 1;
			neolayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
			layout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_selected", "drawable"));
			gLayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
		}
		if (!isOpenPayMent) {
			layout.setVisibility(View.GONE);
			if (!isOpenNeoB) {
				paychannel = 2;
				neolayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
				gLayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_selected", "drawable"));
				layout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
			}
		}
		if (!isOpenGoogle) {
			gLayout.setVisibility(View.GONE);
		}


		// Each tile click sets paychannel and swaps all three backgrounds, so only the clicked
		// tile looks selected. pay is left unchanged until OK is pressed.
		neolayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EMALog.i("neo_payment_layout OnClickListener:");
				paychannel = 0;
				layout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
				gLayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
				neolayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_selected", "drawable"));
			}
		});

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EMALog.i("ema_payment_layout OnClickListener:");
				paychannel = 1;
				layout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_selected", "drawable"));
				gLayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
				neolayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
			}
		});

		gLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EMALog.i("ema_google_layout OnClickListener:");
				paychannel = 2;
				gLayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_selected", "drawable"));
				layout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));
				neolayout.setBackgroundResource(mResourceUtil.getIdentifier("pay_layout_normal", "drawable"));

			}
		});

		final TextView close = act.findViewById(mResourceUtil.getIdentifier("close_pay", "id"));
		// Finishes the Activity without resetting paychannel or pay, so the last confirmed channel
		// stays preselected next time. dismiss, by contrast, resets both.
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EMALog.i("close_pay OnClickListener:");
				act.finish();
			}
		});

		final Button ok = act.findViewById(mResourceUtil.getIdentifier("ema_pay_ok", "id"));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EMALog.i("ema_pay_ok OnClickListener:");

				// When EMAUtil.onCheck returns true, the click ends here and no payment starts.
				if (EMAUtil.onCheck("pay", act, true)) {
					return;
				}
				// Each branch records pay before paying, so reopening the screen preselects this
				// channel, and it calls initServer on the matching manager first. Channels 0 and 2
				// both use PayManager, through NeoBPay and pay respectively.
				if (paychannel == 0) {
					pay = 0;
					PayManager.getInstance().initServer(activity);
					PayManager.getInstance().NeoBPay(act, EMAManager.getInstance().getmPayParams(), EMAManager.getInstance().getmPayCallBack());
				} else if (paychannel == 1) {
					pay = 1;
					PayMentManager.getInstance().initServer(activity);
					PayMentManager.getInstance().pay(EMAManager.getInstance().getmPayParams(), EMAManager.getInstance().getmPayCallBack());
				} else if (paychannel == 2) {
					pay = 2;
					PayManager.getInstance().initServer(activity);
					PayManager.getInstance().pay(EMAManager.getInstance().getmPayParams(), EMAManager.getInstance().getmPayCallBack());
				} else {
					pay = 2;
					EMALog.i("未选择支付方式，默认谷歌支付：");
					PayManager.getInstance().initServer(activity);
					PayManager.getInstance().pay(EMAManager.getInstance().getmPayParams(), EMAManager.getInstance().getmPayCallBack());
				}
			}
		});


		final TextView help = act.findViewById(mResourceUtil.getIdentifier("ema_help", "id"));
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EMALog.i("ema_help OnClickListener:");

			}
		});
		// The help click only logs, and the view is hidden right after being wired.
		help.setVisibility(View.GONE);

	}

}
