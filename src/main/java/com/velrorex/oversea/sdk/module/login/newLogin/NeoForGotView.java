/*
 * Runs a password-recovery screen. forgotView puts the layout into the given Activity, stores its
 * views in fields of the one shared instance, and wires up the account-type menu, the country-code
 * picker, the role menu and the send button. The chosen type (1 to 4) decides whether the email
 * field or the country code and phone field are shown and sent. The send button normally runs
 * sendCode, which gets a token from LoginView or an image code from NeoImgCodeDialog, checks the
 * input, calls sendCodeHttps, and on success opens NeoForGotCheckCodeView. getRoleHttp posts to
 * the verify endpoint; on success it fills roleNames and roleAccounts and sets isShowRole, and
 * after that the send button opens NeoForGotRePassView with a stored account and code. Network
 * work runs on a background thread through ThreadUtil, and most methods read view fields that only
 * forgotView sets.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.Country;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.HttpCallback;
import com.velrorex.oversea.sdk.callback.HttpCallback2;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.PhoneCodeListManager;
import com.velrorex.oversea.sdk.module.view.CodeListActivity;
import com.velrorex.oversea.sdk.module.view.NeoImgCodeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in this one instance, so each call to forgotView rebinds the view fields to
 * the newly set layout and resets the role data.
 */
public class NeoForGotView {
	private Activity act;
	private LayoutInflater mInflater;
	/**
	 * Both the type menu and the role menu use this field, so it holds whichever popup was built
	 * last; each item click handler dismisses it.
	 */
	private PopupWindow mSelectWindow;
    ImageButton mArrow;

	static private NeoForGotView neoView = null;
	
	private int type = 1; // 1 and 2 by email, 3 and 4 by phone
	/**
	 * Role names in the order the server sent them. The role dropdown adapter wraps this list
	 * directly, so clear() also empties that menu's data.
	 */
	ArrayList roleNames = new ArrayList();
	/**
	 * Maps a role name to a JSON object with account and code fields. Types 1 and 4 use the fixed
	 * key "accountList" instead. The send button reads it once isShowRole is true.
	 */
	Map<String, JSONObject> roleAccounts = new HashMap<String, JSONObject>();
	EditText userName;
	TextView typeChoice;
    TextView phone_code;
    EditText forgot_phone;
    ImageButton forgot_phone_input_arrow;
	
	TextView forgot_role;
	ImageButton role_input;
	
	/**
	 * Set true only when getRoleHttp gets code 0. While true, the send button opens the reset view
	 * instead of asking for a new code.
	 */
	private boolean isShowRole = false;

	private NeoForGotView() {
	}

	/**
	 * Creates the instance on the first call. Later calls return the same object with whatever
	 * state it already holds.
	 */
	static public NeoForGotView getInstance() {
		if (neoView == null) {
			neoView = new NeoForGotView();
		}
		return neoView;
	}


	/**
	 * Kept as a field so the HTTP callback inside sendCode can dismiss this dialog or refresh its
	 * image.
	 */
	NeoImgCodeDialog imgDialog;


	/**
	 * Token read by the four-argument sendCodeHttps. It is set when a 127 reply arrives in token
	 * mode and reset to empty after every post.
	 */
	String mCfToken = "";

	/**
	 * Must run on the UI thread before the other methods, because it sets the Activity and every
	 * view field they read.
	 */
	public void forgotView(final Activity act, final ResourceUtil mResourceUtil) {
		this.act = act;
		// Set Layout
        act.setContentView(mResourceUtil.getLayoutId("ema_forgot_new"));
		// The instance outlives the screen, so role data, role mode and type from an earlier visit
		// are reset here.
		clear();
		isShowRole = false;
		type = 1;
		// Find by .xml
		TextView back = act.findViewById(mResourceUtil.getIdentifier("back_forgot", "id"));
		Button sendCode = act.findViewById(mResourceUtil.getIdentifier("forgot_send", "id"));
		userName = act.findViewById(mResourceUtil.getIdentifier("forgot_email", "id"));
		typeChoice = act.findViewById(mResourceUtil.getIdentifier("forgot_list", "id"));

		mArrow = act.findViewById(mResourceUtil.getIdentifier("input_arrow", "id"));

        phone_code = act.findViewById(mResourceUtil.getIdentifier("phone_code", "id"));
        // Must follow the phone_code lookup, since changePhoneCode writes into that view.
        changePhoneCode(PhoneCodeListManager.getInstance().getDefaultPhoneData());
        forgot_phone = act.findViewById(mResourceUtil.getIdentifier("forgot_phone", "id"));
        forgot_phone_input_arrow = act.findViewById(mResourceUtil.getIdentifier("forgot_phone_input_arrow", "id"));

         forgot_role = act.findViewById(mResourceUtil.getIdentifier("forgot_role", "id"));
         role_input = act.findViewById(mResourceUtil.getIdentifier("role_input", "id"));
		setRoleList(mResourceUtil);
		// The role field and its arrow stay hidden until getRoleHttp succeeds for a
		// phone-or-secure type and shows them.
		forgot_role.setVisibility(View.GONE);
		role_input.setVisibility(View.GONE);

		// SET Event
		setSureButton(sendCode);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back replaces this content with the login screen by calling LoginNEO.
				LoginNEO.getInstance().setLoginNEO(act, mResourceUtil);
			}

		});
		
		setTypeList(mResourceUtil);



		// type was just set to 1, so only the email branch runs here: the email field is shown and
		// the phone controls are hidden.
		if(type == 1 || type == 2){
			userName.setVisibility(View.VISIBLE);
			phone_code.setVisibility(View.GONE);
			forgot_phone.setVisibility(View.GONE);
			forgot_phone_input_arrow.setVisibility(View.GONE);
		} else if(type == 3 || type == 4){
			phone_code.setVisibility(View.VISIBLE);
			forgot_phone.setVisibility(View.VISIBLE);
			forgot_phone_input_arrow.setVisibility(View.VISIBLE);
			userName.setVisibility(View.VISIBLE);
		}

		// The code label and its arrow both open CodeListActivity. changePhoneCode is the public
		// method that writes a code into the label.
		phone_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act, CodeListActivity.class);
				act.startActivity(intent);
			}
		});
		forgot_phone_input_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act, CodeListActivity.class);
				act.startActivity(intent);
			}
		});

	}

	/**
	 * Writes " +" plus the country code; for example code "86" gives " +86". Any exception, such
	 * as a null country or an unbound label, is logged and the label keeps its text.
	 */
	public void changePhoneCode(Country mCountry){
		try {
			phone_code.setText(" +"+mCountry.getCode());
		} catch (Exception e) {
            EMALog.i("Exception:"+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Empties both role collections together, so a name in roleNames never outlives its entry in
	 * roleAccounts.
	 */
	private void clear(){
		roleNames.clear();
		roleAccounts.clear();
	}
	/**
	 * The arrow icon shows "dropdown" while the menu is closed and "dropup" while it is open; the
	 * popup's dismiss listener sets it back.
	 */
	private void setTypeList(final ResourceUtil mResourceUtil) {
		mArrow.setBackgroundResource(mResourceUtil.getIdentifier("dropdown", "drawable"));
		mArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mArrow.setBackgroundResource(mResourceUtil.getIdentifier("dropup", "drawable"));
				showTypeWindow(typeChoice, mResourceUtil);
			}
		});
	}

	/**
	 * Opens the account-type menu under typeChoice, as wide as that view's last measured width.
	 * Item order must match the position-to-type mapping below.
	 */
	private void showTypeWindow(final TextView typeChoice,final ResourceUtil mResourceUtil) {
		// The labels are looked up each time the menu opens, so they follow the current locale,
		// which is logged below.
		String Neo_Choice_Login_Email = mResourceUtil.getString("Neo_Choice_Login_Email");
		String Neo_Choice_Secure_Email = mResourceUtil.getString("Neo_Choice_Secure_Email");
		String Neo_Choice_Secure_Phone = mResourceUtil.getString("Neo_Choice_Secure_Phone");
		String Neo_phone = mResourceUtil.getString("Neo_phone");
		EMALog.e("Language Current language: " + act.getResources().getConfiguration().locale.getLanguage());
		EMALog.e("#############," + Neo_Choice_Login_Email + "," + Neo_Choice_Secure_Email + "," + Neo_Choice_Secure_Phone
				+ "," + Neo_phone);
		// This local list is the menu; the stored role names are not touched by building it.
		final ArrayList info = new ArrayList();
		info.add(Neo_Choice_Login_Email);
		info.add(Neo_Choice_Secure_Email);
		info.add(Neo_Choice_Secure_Phone);
		info.add(Neo_phone);

		
		mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(mResourceUtil.getLayoutId("ema_mylist"), null);
		RelativeLayout layout = view.findViewById(mResourceUtil.getIdentifier("input_select_listlayout", "id"));
		ListView listView = view.findViewById(mResourceUtil.getIdentifier("input_select_list", "id"));
		listView.setDividerHeight(0);
		listView.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, info) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view2 = super.getView(position, convertView, parent);
				view2.setBackgroundColor(Color.WHITE);
				TextView textView = view2.findViewById(android.R.id.text1);
				textView.setGravity(Gravity.CENTER);
				return view2;
			}
		});
		// The popup width is typeChoice's measured width, which is 0 until that view has been laid
		// out.
		mSelectWindow = new PopupWindow(layout, typeChoice.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, true);
		mSelectWindow.setOutsideTouchable(true);
		mSelectWindow.setFocusable(true);
		mSelectWindow.showAsDropDown(typeChoice, 0, 0);
		mSelectWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				mArrow.setBackgroundResource(mResourceUtil.getIdentifier("dropdown", "drawable"));
			}
		});
		// Picking an item maps menu position 0 to 3 onto type 1 to 4 and switches which input
		// fields are visible.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectWindow.dismiss();
				typeChoice.setText("" + info.get(position));
				EMALog.i("showChoiceWindow show position:" + String.valueOf(position));
				// Any type change discards role data and unlocks the inputs, so a role list
				// fetched for one type is never used under another.
				isShowRole = false;
				forgot_role.setVisibility(View.GONE);
				role_input.setVisibility(View.GONE);
				clear();
				setCanInput(true);
				// Example: position 2 sets type 3 and shows the code label, phone field and arrow,
				// and the else branch below then hides the email field.
				if (position == 0) {
					type = 1;
					userName.setVisibility(View.VISIBLE);
				} else if (position == 1) {
					type = 2;
					userName.setVisibility(View.VISIBLE);
				} else if (position == 2) {
					type = 3;

					phone_code.setVisibility(View.VISIBLE);
					forgot_phone.setVisibility(View.VISIBLE);
					forgot_phone_input_arrow.setVisibility(View.VISIBLE);
				} else if (position == 3) {
					type = 4;
					phone_code.setVisibility(View.VISIBLE);
					forgot_phone.setVisibility(View.VISIBLE);
					forgot_phone_input_arrow.setVisibility(View.VISIBLE);

				}
				// Second pass: email types hide the phone controls, phone types hide the email
				// field, so only one input set stays visible.
				if (position == 0 || position == 1) {
					phone_code.setVisibility(View.GONE);
					forgot_phone.setVisibility(View.GONE);
					forgot_phone_input_arrow.setVisibility(View.GONE);
				} else {
					userName.setVisibility(View.GONE);
				}
				
			}

		});
		mSelectWindow.showAsDropDown(typeChoice, 0, 0);
	}

	/**
	 * Same arrow pattern as the type menu, applied to the role field.
	 */
	private void setRoleList(final ResourceUtil mResourceUtil) {
		EMALog.i("setListsetListsetListsetList setList\u3002\u3002\u3002\u3002\u3002\u3002");
		role_input.setBackgroundResource(mResourceUtil.getIdentifier("dropdown", "drawable"));
		role_input.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				role_input.setBackgroundResource(mResourceUtil.getIdentifier("dropup", "drawable"));
				showRoleWindow(mResourceUtil,forgot_role);
			}
		});
	}
	
	/**
	 * Role dropdown over the field list of role names. A picked name is the key the send button
	 * uses to find account and code in roleAccounts.
	 */
	private void showRoleWindow(final ResourceUtil mResourceUtil,final TextView forgot_role) {
			mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(mResourceUtil.getLayoutId("ema_mylist"), null);
			RelativeLayout layout = view.findViewById(mResourceUtil.getIdentifier("input_select_listlayout", "id"));
			ListView listView = view.findViewById(mResourceUtil.getIdentifier("input_select_list", "id"));
			listView.setDividerHeight(0);
			// The adapter uses the roleNames list itself, so the menu shows whatever getRoleHttp
			// put there last.
			listView.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, roleNames) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View view2 = super.getView(position, convertView, parent);
					view2.setBackgroundColor(Color.WHITE);
					TextView textView = view2.findViewById(android.R.id.text1);
					textView.setGravity(Gravity.CENTER);
					return view2;
				}
			});
			mSelectWindow = new PopupWindow(layout, forgot_role.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, true);
			mSelectWindow.setOutsideTouchable(true);
			mSelectWindow.setFocusable(true);
			mSelectWindow.showAsDropDown(forgot_role, 0, 0);
			mSelectWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					role_input.setBackgroundResource(mResourceUtil.getIdentifier("dropdown", "drawable"));
				}
			});
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mSelectWindow.dismiss();
					EMALog.i("showChoiceWindow show position info:" + roleNames.get(position));
					// The text shown becomes the key the send button passes to roleAccounts.get.
					forgot_role.setText("" + roleNames.get(position));
					EMALog.i("showChoiceWindow show position:" + position);
				}

			});
			mSelectWindow.showAsDropDown(typeChoice, 0, 0);
	}

	/**
	 * Decides between requesting a code and going straight to the reset view, based on isShowRole
	 * and type.
	 */
	private void setSureButton(Button sendCode) {
		EMAUtil.setOnTouch(sendCode);
		sendCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EMALog.i("get account isShowRole\uff1a"+isShowRole+",type:"+type);
				// When EMAUtil.onCheck returns true, the click does nothing.
				if(EMAUtil.onCheck("setSureButton",act, false)){return;}
				if(isShowRole){
					String account = "";
					String code = "";
					// Types 1 and 4 store their single account under the fixed key "accountList",
					// not under a role name.
					if(type == 1 || type == 4){
						try {
							EMALog.i("get accountList:" + roleAccounts.containsKey("accountList"));
							// A missing key makes roleAccounts.get return null. The exception is caught,
							// account stays empty, and the flow falls back to sendCode().
							JSONObject jsonObject = new JSONObject(roleAccounts.get("accountList").toString());
							EMALog.i("get accountList jsonObject:" + jsonObject.toString());
							account = jsonObject.getString("account");
							code = jsonObject.getString("code");
						} catch (Exception e) {
							EMALog.e("get accountList error\uff1a" + e);
						}
					} else {
						// Stops only when the role field is visible but empty. A hidden field
						// skips this check, the lookup below fails, and the flow falls through to
						// sendCode.
						if(forgot_role.getVisibility() == View.VISIBLE && TextUtils.isEmpty(forgot_role.getText())){
							ToastHelper.toast(act,ResourceUtil.getInstance(act ).getString("Neo_choose_role"));
							return;
						}

						try {
							EMALog.i("get account checkUser:" + forgot_role.getText().toString());
							EMALog.i("get account map:" + roleAccounts.containsKey(forgot_role.getText().toString()));
							// The displayed role name is the map key. A name with no entry gives
							// null, the exception is caught, and account stays empty.
							JSONObject jsonObject = new JSONObject(roleAccounts.get(forgot_role.getText().toString()).toString());
							EMALog.i("get account jsonObject:" + jsonObject.toString());
							account = jsonObject.getString("account");
							code = jsonObject.getString("code");
						} catch (Exception e) {
							EMALog.e("get account checkUser error\uff1a" + e);
						}
					}

					EMALog.e("get account account\uff1a"+account+",code:"+code);
					// If either value is missing, a fresh code is requested instead of opening the
					// reset view with partial data.
					if (TextUtils.isEmpty(account) || TextUtils.isEmpty(code)) {
						sendCode();
					} else {
						// Passes the stored account and code, three empty strings and false, with
						// an empty callback.
						NeoForGotRePassView.getInstance().showView(act,account,code,"","","",false,new NeoOKCallBack() {
							@Override
							void onOk() {
								
							}
						});
					}

				} else {
					sendCode();
				}
			}
		});
	}

    /**
     * Requests a verification code. InitManager's captcha setting picks the token path or the
     * image-code dialog; both check the input before posting.
     */
    private void sendCode(){

		// Token path: input is checked only after LoginView returns a token, and an invalid entry
		// shows a toast without posting.
		if(InitManager.getInstance().getCaptchaMethod() ){
			LoginView.getInstance().getCloudflareToken(act,new BaseResultCallBack() {
				@Override
				public void didSuccess(String cfToken) {
					String email = "";
					// Spaces are removed before the check; for example "12 34 56" is tested as
					// "123456". Phone types leave email empty because the request reads the fields
					// itself.
					if(type == 3 || type == 4){
						String phone = forgot_phone.getText().toString().trim().replaceAll(" ", "");
						if (!Patterns.PHONE.matcher(phone).matches()) {
							ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("Neo_not_phone"));
							return;
						}
					}else{
						email = userName.getText().toString().trim().replaceAll(" ", "");

						if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_not_email"));
							return;
						}
					}

					// Posts with an empty image code and the token just received.
					sendCodeHttps(act, type, "", new HttpCallback2<String>() {
						@Override
						public void callback(int code, String codeUrl) {
							// The fields are read and checked again because they may have changed
							// while the request was running. The checked value becomes the account
							// for the next view.
							if (code == 0) {
								String account;
								if(type == 3 || type == 4){
									account = forgot_phone.getText().toString().trim().replaceAll(" ", "");
									if (!Patterns.PHONE.matcher(account).matches()) {
										ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("Neo_not_phone"));
										return;
									}
								}else{
									account = userName.getText().toString().trim().replaceAll(" ", "");
									if (!Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
										ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_not_email"));
										return;
									}
								}
								NeoForGotCheckCodeView.getInstance().showView(act, account, type);
							}else{
								ToastHelper.toast(act, codeUrl);
							}
						}
					}, cfToken);

				}

				@Override
				public void didFail(int error, String msg) {
					ToastHelper.toast(act, msg);
				}
			});
		}else{
			// Image-code path: a new dialog is built on each call, and its callback runs every
			// time the user submits a code.
			imgDialog = new NeoImgCodeDialog(act);
			imgDialog.setClick(new NeoImgCodeDialog.ImgCallBack() {
				@Override
				public void callBack(String imageCode) {
					EMALog.i("imgDialog callBack  imgCode:"+imageCode);
					String email = "";
					if(type == 3 || type == 4){
						String phone = forgot_phone.getText().toString().trim().replaceAll(" ", "");
						if (!Patterns.PHONE.matcher(phone).matches()) {
							ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("Neo_not_phone"));
							return;
						}
					}else{
						email = userName.getText().toString().trim().replaceAll(" ", "");
						if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_not_email"));
							return;
						}
					}
					// Uses the four-argument overload, so the request carries whatever mCfToken
					// currently holds.
					sendCodeHttps(act, type, imageCode, new HttpCallback2<String>() {
						@Override
						public void callback(int code, String codeUrl) {
							if (code == 0) {
								imgDialog.dismiss();
								String account;
								if(type == 3 || type == 4){
									account = forgot_phone.getText().toString().trim().replaceAll(" ", "");
									if (!Patterns.PHONE.matcher(account).matches()) {
										ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("Neo_not_phone"));
										return;
									}
								}else{
									account = userName.getText().toString().trim().replaceAll(" ", "");
									if (!Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
										ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_not_email"));
										return;
									}
								}
								NeoForGotCheckCodeView.getInstance().showView(act, account, type);
							} else if(code == 127){
								try {
									imgDialog.refreshBitmap(codeUrl);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else {
								imgDialog.dismiss();
							}
						}
					});
				}
			});
			imgDialog.show();
		}
    }


	/**
	 * Convenience overload that sends the stored mCfToken, which is empty unless a token-mode 127
	 * reply stored one.
	 */
	public void sendCodeHttps(final Context context,final int type,String sendCode,HttpCallback2<String> httpCallback){
		sendCodeHttps(context,type,sendCode,httpCallback,mCfToken);
	}


	/**
	 * Posts the send-code request on a background thread. The callback runs on the UI thread for
	 * code 0, and for code 127 outside token mode.
	 */
	public void sendCodeHttps(final Context context,final int type,String sendCode, final HttpCallback2<String> callback,final String cfToken){
    	EMALog.i("sendCodeHttps forgotSendCode  imageCode:"+sendCode);
        // The progress dialog opens on the screen's Activity, not on the context parameter.
        ProgressUtil.getInstance().openProgressDialog(act);
        ThreadUtil.runInSubThread(() -> {
            try {
				HashMap<String, Object> dataParams = new HashMap<>();
				String timestamp = EMAUtil.getTimestamp(false);
				// The type goes to the server unchanged as emailTypes; types 1 and 2 send
				// username, the others send mobileCode and mobile.
				dataParams.put("emailTypes", type);
				dataParams.put("client_id", SdkConfig.getInstance().getClient_id());
				dataParams.put("op_id", "" + ResourceUtil.getOpId(context));
				dataParams.put("game_id", "" + ResourceUtil.getGameId(context));
				if (type == 1 || type == 2) {
					dataParams.put("username", userName.getText().toString().trim().replaceAll(" ", ""));
				} else {
					// The regex removes whitespace and plus signs, so a label of " +86" is sent as
					// "86".
					String countryCode = phone_code.getText().toString().trim().replaceAll("[\\s+]","");
					String mobile = forgot_phone.getText().toString().trim().replaceAll(" ", "");
					dataParams.put("mobileCode", countryCode);
					dataParams.put("mobile", mobile);

				}
				dataParams.put("timestamp", timestamp);
                dataParams.put("imageCode",sendCode);
				// The signature covers only the entries added above. cfToken is added after it, so
				// the token is not part of the signature.
				dataParams.put("sign", EMAUtil.getSign(dataParams));
				if (!TextUtils.isEmpty(cfToken)) {
					dataParams.put("cfToken", cfToken);
				}
                EMALog.i("sendCodeHttps forgotSendCode  dataParams:"+dataParams.toString());
				String result = new HttpRequestor().doPost(CheckUrl.forgotSendCode(), dataParams);
				// Cleared after any completed post, so a stored token is sent at most once.
				mCfToken = "";
                EMALog.i("sendCodeHttps forgotSendCode  result:"+result);
				JSONObject jsonObject = new JSONObject(result);
				final int code = jsonObject.getInt("code");
				final String msg = jsonObject.getString("msg");
				// On success the caller gets an empty string and the server message is shown as a
				// toast.
				if (code == 0) {
					ThreadUtil.runInUiThread(() -> callback.callback(code,""));
					EMAUtil.showToast(((Activity) context), msg, code);
				}else if(code == 127){
					try {
						// In token mode a 127 reply fetches a new token into mCfToken and does not
						// call the callback, so the caller's flow stops there.
						if(InitManager.getInstance().getCaptchaMethod() ){
							LoginView.getInstance().getCloudflareToken((Activity) context, new BaseResultCallBack() {
								@Override
								public void didSuccess(String cfToken) {
									mCfToken = cfToken;
								}
								@Override
								public void didFail(int error, String msg) {
									ToastHelper.toast((Activity) context,msg);
								}
							});
						}else{
							// Otherwise the new image URL comes from data.codeUrl and is handed to
							// the callback.
							String codeUrl = jsonObject.getJSONObject("data").getString("codeUrl");
							ThreadUtil.runInUiThread(() -> callback.callback(code,codeUrl));
							EMAUtil.showToast((((Activity) context)), msg, code);
						}
					} catch (Exception e) {
						EMALog.e("forgotSendCode jsonObject Exception:"+e.getLocalizedMessage());
					}
				} else {
					// Any other code only shows the server message; the callback is not called.
					EMAUtil.showToast(((Activity) context), msg, code);
				}
			} catch (Exception e) {
				e.printStackTrace();
                EMALog.e("forgotSendCode Exception:"+e.getLocalizedMessage());
			}
            // Always reached because every exception above is caught, so the progress dialog is
            // always closed.
            ProgressUtil.getInstance().closeProgressDialog();
		});
    }
    

	
	/**
	 * Posts the entered code to the verify endpoint. On code 0 it loads the account or role data
	 * that the send button uses later.
	 */
	public void getRoleHttp(final Context context,final int type,String sendCode, final HttpCallback<String> callback){
    	EMALog.i("getRoleHttp forgotSendCode  sendCode:"+sendCode);
        ProgressUtil.getInstance().openProgressDialog(act);
        ThreadUtil.runInSubThread(() -> {
            try {
				HashMap<String, Object> dataParams = new HashMap<>();
				String timestamp = EMAUtil.getTimestamp(false);
				dataParams.put("emailTypes", type);
				dataParams.put("client_id", SdkConfig.getInstance().getClient_id());
				dataParams.put("op_id", "" + ResourceUtil.getOpId(context));
				dataParams.put("game_id", "" + ResourceUtil.getGameId(context));
				if (type == 1 || type == 2) {
					dataParams.put("username", userName.getText().toString().trim().replaceAll(" ", ""));
				} else {
					String countryCode = phone_code.getText().toString().trim().replaceAll("[\\s+]","");
					String mobile = forgot_phone.getText().toString().trim().replaceAll(" ", "");
					dataParams.put("mobileCode", countryCode);
					dataParams.put("mobile", mobile);

				}
				dataParams.put("timestamp", timestamp);
				// The code field is sent only when it is non-empty, and always before the
				// signature is computed.
				if (!TextUtils.isEmpty(sendCode)) {
					dataParams.put("code",sendCode);
				}
				dataParams.put("sign", EMAUtil.getSign(dataParams));
				String result = new HttpRequestor().doPost(CheckUrl.forgotVerifyCode(), dataParams);
                EMALog.i("sendCodeHttps forgotSendCode  result:"+result);
				JSONObject jsonObject = new JSONObject(result);
				final int code = jsonObject.getInt("code");
				final String msg = jsonObject.getString("msg");

				// The callback gets the reply code as a string, for example "0" or "127", for
				// every reply that parses, before success is checked.
				if (callback != null) {
                    ThreadUtil.runInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(code + "");
                        }
                    });
                }
				if (code == 0) {
					// A verified account locks the email and phone fields, so the stored roles
					// keep matching what was verified.
					setCanInput(false);
					ProgressUtil.getInstance().closeProgressDialog();
					JSONObject jsonObjectData = new JSONObject(jsonObject.getString("data"));
					// Data from an earlier verify is dropped before the new reply is stored.
					clear();
					// Types 1 and 4 get one account: it is stored under "accountList" and the
					// reset view opens at once on the UI thread.
					if(type == 1 || type == 4){
						isShowRole = true;
						final JSONObject accountList = jsonObjectData.getJSONObject("accountList");
						final String account = accountList.getString("account");
						final String accountCode = accountList.getString("code");
						JSONObject entry = new JSONObject();
						entry.put("account", account);
						entry.put("code", accountCode);
						roleAccounts.put("accountList", entry);
						ThreadUtil.runInUiThread(new Runnable() {
							@Override
							public void run() {
								NeoForGotRePassView.getInstance().showView(act,account,accountCode,"","","",false,new NeoOKCallBack() {
									@Override
									void onOk() {
										
									}
								});
							}
						});
					}else{
						// isShowRole is set before the list is parsed, so it is true even if
						// parsing fails partway.
						isShowRole = true;
						try {
							JSONArray jsonArray = jsonObjectData.getJSONArray("serverList");
							for (int i = 0; i < jsonArray.length(); i++) {
								EMALog.i("getRoleHttp getRoleHttp i:"+i+" , list:"+jsonArray.getString(i));
								JSONObject server = new JSONObject(jsonArray.getString(i));
								String name = server.getString("name");
								// A duplicate name appears twice in roleNames, but roleAccounts keeps only the
								// last account for it. A parse error partway through keeps the
								// entries added so far.
								roleNames.add(name);
								JSONObject entry = new JSONObject();
								entry.put("account", server.getString("account"));
								entry.put("code", server.getString("code"));
								roleAccounts.put(server.getString("name"), entry);
								EMALog.i("getRoleHttp  map"+roleAccounts.containsKey(server.getString("name")));
							}
						} catch (Exception e) {
							// A parse error unlocks the inputs again so the user can change the
							// entry and retry.
							setCanInput(true);
							EMALog.e("getRoleHttp JSONObject Exception:"+e);
						}
						// View changes go to the UI thread. The first role is preselected; with no
						// roles the field is cleared and the inputs are unlocked.
						ThreadUtil.runInUiThread(new Runnable() {
							@Override
							public void run() {
								forgot_role.setVisibility(View.VISIBLE);
								if(roleNames.size()>=1){
									forgot_role.setText("" + roleNames.get(0));
								} else {
									setCanInput(true);
									forgot_role.setText("");
								}
								role_input.setVisibility(View.VISIBLE);
							}
						});
						
						EMALog.i("getRoleHttp result data:" + jsonObjectData);
					}

				}else{
					// A non-zero code shows the server message; the stored role data and the input
					// lock are left as they were.
					EMAUtil.showToast(((Activity) context), msg, code);
				}
			} catch (Exception e) {
				// A failed request or bad JSON is only logged; the progress dialog below still
				// closes.
				EMALog.e("getRoleHttp JSONObject error\uff1a"+e);
			}
            ProgressUtil.getInstance().closeProgressDialog();
		});
    }

	/**
	 * Runs on the UI thread so background callers can use it. The null checks cover calls made
	 * before forgotView has bound the fields.
	 */
	private void setCanInput(final boolean canInput) {
		ThreadUtil.runInUiThread(new Runnable() {
			@Override
			public void run() {
				if(userName != null) {
					userName.setFocusable(canInput);
					userName.setFocusableInTouchMode(canInput);
				}

				if(forgot_phone != null) {
					forgot_phone.setFocusable(canInput);
					forgot_phone.setFocusableInTouchMode(canInput);
				}
			}});
	}    
	
}
