/*
 * Shows one row per string in the accounts list passed in. The list is kept by reference, so
 * changes to it appear once the adapter is told the data changed. getView binds each row and
 * forwards taps, by position, to the two listeners set from outside.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.ResourceUtil;

import java.util.ArrayList;

/**
 * Rows of saved accounts (layout "ema_item": the row "input_selectitem_item", its text
 * "input_selectitem_account" and its delete button "input_selectitem_delete"). A tap on a row
 * picks the account, a tap on its delete button removes it.
 */
public class SelectListAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public interface OnDelBtnClickListener {
        void onDelBtnClicked(int position);
    }

    private final Activity activity;
    /**
     * The caller's own list, not a copy, so positions passed to the listeners index straight into
     * it.
     */
    private final ArrayList<String> accounts;
    private OnItemClickListener onItemClickListener;
    private OnDelBtnClickListener onDelBtnClickListener;

    public SelectListAdapter(Activity activity, ArrayList<String> accounts) {
        this.activity = activity;
        this.accounts = accounts;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnDelBtnClickListener(OnDelBtnClickListener listener) {
        onDelBtnClickListener = listener;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids shift when an account before it is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ResourceUtil resourceUtil = ResourceUtil.getInstance(activity);
        // A recycled row is reused, and a new one is inflated only when the list has none to give.
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(resourceUtil.getLayoutId("ema_item"), parent, false);
        TextView account = view.findViewById(resourceUtil.getViewId("input_selectitem_account"));
        account.setText(accounts.get(position));
        // Listeners are set again on every call because a recycled row would otherwise still
        // report the position it showed before.
        view.findViewById(resourceUtil.getViewId("input_selectitem_item")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no listener set does nothing.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClicked(position);
                }
            }
        });
        view.findViewById(resourceUtil.getViewId("input_selectitem_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDelBtnClickListener != null) {
                    onDelBtnClickListener.onDelBtnClicked(position);
                }
            }
        });
        return view;
    }
}
