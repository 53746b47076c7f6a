// Stand-in for the country picker library: a dialog that lists the countries java.util.Locale knows
// and hands the picked one's name and code to the listener (no dial codes or flags).
package com.mukesh.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Names are in the default locale and in plain string order, and a pick made while no listener is
 * set is dropped.
 */
public class CountryPicker extends DialogFragment {
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Map<String, String> countries = new TreeMap<String, String>();
        for (String code : Locale.getISOCountries())
            countries.put(new Locale("", code).getDisplayCountry(), code);
        final String[] names = countries.keySet().toArray(new String[0]);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onSelectCountry(names[which], countries.get(names[which]), "", 0);
                    }
                }).create();
    }
}
