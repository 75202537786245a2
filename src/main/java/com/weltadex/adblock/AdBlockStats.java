/*
 * Shows ad-block statistics in an Activity whose layout and extra options come from the launching
 * Intent. onCreate binds views by resource name, wires the close and more-info cards, and then
 * calls updateAdBlockStatsJSON. That method reads a JSON snapshot from ActAPI.actGetAdBlockStats
 * and fills two lists, one for blocked and one for passed, with "name (count)" rows and a summed
 * total for each. It must run after every view lookup, because it writes into those views.
 */
package com.weltadex.adblock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.weltadex.common.util.NoResizeActivity;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.common.util.WebViewController;
import com.weltadex.dash.actclient.ActAPI;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class AdBlockStats extends NoResizeActivity
{
    private static final String TAG = "ActAdBlockStats";

    TextView      totalBlockedCount;
    TextView      totalPassedCount;
    CardView      adblockMoreInfo;

    ListView      adblockBlockedListView;
    ListView      adblockPassedListView;

    /**
     * Looks the id up by resource name through UtilMethods.getResId, so the layout passed in the
     * "layout" extra must define views with the names used in onCreate.
     */
    private View getView(String name) {
        return findViewById(UtilMethods.getResId(getApplicationContext(), name, getPackageName()));
    }

    /**
     * Each entry under "adblock_blocked" or "adblock_passed" maps a name to a count string. For
     * example, {"a.com":"3","b.net":"5"} yields rows "a.com (3)" and "b.net (5)" and a total of 8.
     * Any exception, such as bad JSON or a non-numeric count, is swallowed and ends the update at
     * that point.
     */
    private void updateAdBlockStatsJSON() {

        try {
            JSONObject stats = new JSONObject(ActAPI.actGetAdBlockStats());

            long totalBlocked = 0;
            if(stats.has("adblock_blocked")) {
                JSONObject blockedObj = stats.getJSONObject("adblock_blocked");
                ArrayList<String> blockStats = new ArrayList<>();
                Iterator<String> iter = blockedObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = blockedObj.getString(key);
                    // Long.parseLong throws on a non-numeric count, which skips the rest of the
                    // method, including the passed section.
                    totalBlocked += Long.parseLong(value);
                    blockStats.add(key + " ("+value+")");
                }

                adblockBlockedListView.setVisibility(View.VISIBLE);
                // The row layout comes from the "adlist_item" extra and defaults to
                // simple_list_item_1. Whichever layout is used must contain android.R.id.text1,
                // the TextView the adapter fills.
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        getApplicationContext(),
                        getIntent().getIntExtra("adlist_item",android.R.layout.simple_list_item_1),
                        android.R.id.text1,
                        blockStats.toArray(new String[0]));
                adblockBlockedListView.setAdapter(arrayAdapter);
                // Runs after setAdapter so the helper measures the rows that were just set.
                UtilMethods.setListViewHeightBasedOnChildren(adblockBlockedListView);

            } else {
                // When the key is missing, the list is hidden and the total stays 0, so the label
                // still shows a count of zero.
                adblockBlockedListView.setVisibility(View.GONE);
            }
            totalBlockedCount.setText("("+totalBlocked+" заблокировано)");

            long totalPassed = 0;
            if(stats.has("adblock_passed")) {
                JSONObject passedObj = stats.getJSONObject("adblock_passed");
                ArrayList<String> passStats = new ArrayList<>();
                Iterator<String> iter = passedObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = passedObj.getString(key);
                    passStats.add(key + " ("+value+")");
                    totalPassed += Long.parseLong(value);
                }

                adblockPassedListView.setVisibility(View.VISIBLE);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        getApplicationContext(),
                        getIntent().getIntExtra("adlist_item",android.R.layout.simple_list_item_1),
                        android.R.id.text1,
                        passStats.toArray(new String[0]));
                adblockPassedListView.setAdapter(arrayAdapter);
                UtilMethods.setListViewHeightBasedOnChildren(adblockPassedListView);
            } else {
                adblockPassedListView.setVisibility(View.GONE);
            }
            totalPassedCount.setText("("+totalPassed+" пропущено)");

        } catch(Exception e) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the Intent carries no extras, so the launcher must always
        // supply at least "layout".
        setContentView(extras.getInt("layout"));

        if(extras.getBoolean("hide_toolbar", false)) {
            if(getSupportActionBar() != null ) {
                getSupportActionBar().hide();
            }
        }

        totalBlockedCount = (TextView) getView("total_blocked_count");
        totalPassedCount = (TextView) getView("total_passed_count");
        adblockMoreInfo = (CardView) getView("global_adblock_more_info");

        adblockBlockedListView = (ListView) getView("ad_block_list");
        adblockPassedListView = (ListView) getView("ad_pass_list");

        ImageView closeButton = (ImageView) getView("action_close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The listener reads the captured extras at click time for "webview_layout". The page URL
        // comes from the string resource named "adblock_website".
        adblockMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewController.class);
                intent.putExtra("layout", extras.getInt("webview_layout"));
                intent.putExtra("title", "О Суперблоке рекламы");
                intent.putExtra("url", getString(
                        UtilMethods.getStringId(getApplicationContext(), "adblock_website", getPackageName())));
                startActivity(intent);
            }
        });

        // Must come last, because it writes into the views bound above.
        updateAdBlockStatsJSON();

    }
}
