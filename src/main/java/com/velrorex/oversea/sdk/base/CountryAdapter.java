/*
 * Binds a list of Country entries to rows showing a flag, a name and a dial code. Layout and view
 * ids are resolved by name through ResourceUtil at runtime, not through generated resource fields.
 * Flag images are read from the app's assets by the country's upper-cased code. Rows are recycled
 * through convertView, and a row whose flag can't be loaded shows no image on a white background.
 */
package com.velrorex.oversea.sdk.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends ArrayAdapter<Country> {
        private Context context;
        private List<Country> countryList;

        public CountryAdapter(Context context, List<Country> countryList) {
            // The row layout id is looked up by name here and again in getView, so both use the
            // same layout.
            super(context, ResourceUtil.getInstance(context).getLayoutId("neo_item_country"), countryList);
            this.context = context;
            this.countryList = countryList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled one is given; a recycled row keeps its
            // old values until the setters below overwrite them.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(ResourceUtil.getInstance(context).getLayoutId("neo_item_country"), parent, false);
            }

            // Position indexes the list given to the constructor.
            Country country = countryList.get(position);

            ImageView flagImageView = (ImageView) convertView.findViewById(ResourceUtil.getInstance(context).getIdentifier("flagImageView","id"));
            TextView countryNameTextView = (TextView) convertView.findViewById(ResourceUtil.getInstance(context).getIdentifier("countryNameTextView","id"));
            TextView dialCodeTextView = (TextView) convertView.findViewById(ResourceUtil.getInstance(context).getIdentifier("dialCodeTextView","id"));

            countryNameTextView.setText(country.getName());
            dialCodeTextView.setText(country.getCode());

            try {

                AssetManager assetManager = context.getAssets();
                // Example: country code "us" opens countries_flags/US.png; Locale.ROOT keeps the
                // upper-casing the same whatever the device's language.
                InputStream istr = assetManager.open("countries_flags/" + country.getCountryCode().toUpperCase(Locale.ROOT)+".png");
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                flagImageView.setImageBitmap(bitmap);
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
                flagImageView.setImageDrawable(null);
                flagImageView.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }
    }
