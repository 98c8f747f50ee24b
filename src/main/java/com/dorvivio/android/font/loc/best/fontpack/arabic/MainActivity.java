/*
 * Lists the pack's font files and installs the tapped one with root. On start, RootHelper backs up
 * first, then the list is filled from getNewFonts plus DroidSans.ttf, which is last. A tap checks
 * canSU before installFont, and a toast reports one of three outcomes.
 */
package com.dorvivio.android.font.loc.best.fontpack.arabic;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends ListActivity {

    RootHelper rootHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootHelper = new RootHelper(this);
        rootHelper.backup();

        // The pack's fonts, then DroidSans.ttf, which puts the stock fonts back.
        ArrayList<String> fonts = rootHelper.getNewFonts();
        fonts.add("DroidSans.ttf");
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fonts));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String message;
        // Root is checked first, so installFont is reached only when su works and a missing root
        // never looks like a failed copy.
        if (!rootHelper.canSU()) {
            message = "Root access is needed";
        } else if (rootHelper.installFont((String) l.getItemAtPosition(position))) {
            message = "Font installed";
        } else {
            message = "Font could not be installed";
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
