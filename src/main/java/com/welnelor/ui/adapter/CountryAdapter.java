/*
 * Lists countries with a flag and two text fields parsed from comma-separated entries, and hands
 * the chosen country to NumberActivity. getView reuses row views through CountryViewHolder, loads
 * each flag by drawable name and splits the matching entry. Tapping a row starts NumberActivity
 * with the ISO part and the import flag, then finishes the hosting Activity.
 */
package com.welnelor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.NumberActivity;

import java.util.ArrayList;

public class CountryAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> names;
    /**
     * Drawable resource names parallel to names; each must name a drawable in this package.
     */
    private ArrayList<String> flagNames;
    /**
     * Forwarded unchanged to NumberActivity as the import extra.
     */
    private boolean importMode;

    public CountryAdapter(Context context,
                            int textViewResourceId,
                            ArrayList<String> countryNames,
                            ArrayList<String> countryFlagNames,
                            boolean importMode) {
        super(context, textViewResourceId, countryNames);
        this.context = context;
        this.names = countryNames;
        this.flagNames = countryFlagNames;
        this.importMode = importMode;
    }

    // A view holder keeps the row's child views so they are looked up only once per row
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (null != inflater) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.country_list_item, parent, false);
                ImageView flag = (ImageView) convertView.findViewById(R.id.countryFlag);
                TextView name = (TextView) convertView.findViewById(R.id.countryName);
                TextView code = (TextView) convertView.findViewById(R.id.countryCode);

                CountryViewHolder countryViewHolder = new CountryViewHolder();
                countryViewHolder.setFlag(flag);
                countryViewHolder.setName(name);
                countryViewHolder.setCode(code);
                convertView.setTag(countryViewHolder);
            }

            // Get the view tag
            final CountryViewHolder countryViewHolder = (CountryViewHolder) convertView.getTag();

            ImageView flagImage = countryViewHolder.getFlag();
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
            // Resources.NotFoundException.
            flagImage.setImageDrawable(context.getDrawable(context.getResources().getIdentifier(flagNames.get(position), "drawable", context.getPackageName())));

            // Each entry needs at least three comma-separated parts. For example, "Narnia,99,NN"
            // shows Narnia and 99 and passes NN on click. Fewer than two parts throws here; a
            // missing third part throws only when the row is tapped.
            final String[] parts = names.get(position).split(",");
            countryViewHolder.getName().setText(parts[0]);
            countryViewHolder.getCode().setText(parts[1]);

            // Set the click listener for the number and name view
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the parts array captured at this view's latest bind, so a recycled row
                    // opens the country it currently shows.
                    Intent intent = new Intent(context, NumberActivity.class);

                    // The third comma-separated part of the entry is the ISO code
                    intent.putExtra("country_iso", parts[2]);
                    intent.putExtra("import", importMode);

                    // The context must be an Activity because it is cast to finish it after
                    // starting NumberActivity, so back does not return to this list.
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            });
        }

        return convertView;
    }

    class CountryViewHolder {
        private ImageView flag;
        private TextView name;
        private TextView code;

        public void setFlag(ImageView flag) {
            this.flag = flag;
        }

        public ImageView getFlag() {
            return flag;
        }

        public TextView getName() {
            return name;
        }

        public TextView getCode() {
            return code;
        }

        public void setName(TextView name) {
            this.name = name;
        }

        public void setCode(TextView code) {
            this.code = code;
        }
    }
}
