/*
 * A country-code picker screen: it shows phone country entries from PhoneCodeListManager, narrows
 * them as the user types in the search box, and on a tap passes the chosen Country to
 * NeoPhoneLogin and NeoForGotView, then closes. countryList keeps the full set, while
 * filteredCountryList is the very list object the adapter displays. Filtering rebuilds that list
 * in place and then notifies the adapter. The image button only closes the screen.
 */
package com.velrorex.oversea.sdk.module.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.velrorex.oversea.sdk.base.Country;
import com.velrorex.oversea.sdk.base.CountryAdapter;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.module.login.PhoneCodeListManager;
import com.velrorex.oversea.sdk.module.login.newLogin.NeoForGotView;
import com.velrorex.oversea.sdk.module.login.newLogin.NeoPhoneLogin;

import java.util.ArrayList;
import java.util.List;

public class CodeListActivity extends Activity {

    private ListView countryListView;
    private CountryAdapter countryAdapter;
    private List<Country> countryList;
    private List<Country> filteredCountryList;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language chosen through NEOChangeLanguage before the
        // Activity uses it, so every string and layout resolves in that language.
        super.attachBaseContext(NEOChangeLanguage.updateAppLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ResourceUtil resourceUtil = ResourceUtil.getInstance(this);

        // Layout and view ids are looked up by name through ResourceUtil at run time, so the names
        // here must match the resources bundled with the app.
        setContentView(resourceUtil.getLayoutId("neo_code_list"));

        // 初始化 ListView 和 EditText
        countryListView = findViewById(resourceUtil.getIdentifier("countryListView", "id"));
        EditText editTextSearch = findViewById(resourceUtil.getIdentifier("searchEditText", "id"));

        if (PhoneCodeListManager.getInstance().isOk()) {
            countryList = PhoneCodeListManager.getInstance().getPhoneList();
        } else {
            // Not loaded yet: the list opens empty, and the fetch fills it for the next opening.
            countryList = new ArrayList<>();
            PhoneCodeListManager.getInstance().callPhoneCodeList(CodeListActivity.this);
        }

        // 初始化列表和适配器
        filteredCountryList = new ArrayList<>(countryList);
        countryAdapter = new CountryAdapter(CodeListActivity.this, filteredCountryList);
        countryListView.setAdapter(countryAdapter);


        // 编辑框改动监听
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 在文本改变时执行的操作
                filterCountryList(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 列表项点击监听
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered list the adapter shows, not countryList; after a
                // search narrows the list to two rows, position 1 is the second match.
                Country selectedCountry = CodeListActivity.this.filteredCountryList.get(position);
                NeoPhoneLogin.changePhoneCode(selectedCountry);
                NeoForGotView.getInstance().changePhoneCode(selectedCountry);
                finish();
            }
        });

        ImageView imageButton = findViewById(resourceUtil.getIdentifier("imageButton", "id"));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Keeps a country when its lower-cased name contains the lower-cased query, or its code
     * contains the query as typed. An empty query matches every entry and restores the full list,
     * and typing "1" keeps every code containing that digit.
     */
    private void filterCountryList(String searchText) {
        String searchQuery = searchText.toLowerCase();
        filteredCountryList.clear();
        for (Country country : countryList) {
            if (country.getName().toLowerCase().contains(searchQuery) || country.getCode().contains(searchQuery)) {
                filteredCountryList.add(country);
            }
        }
        // 通知适配器更新数据
        countryAdapter.notifyDataSetChanged();
    }
}
