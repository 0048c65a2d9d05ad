/*
 * Shows notifications stored locally under notifyjson as a list of rows, without any network
 * request. Opening the screen first copies the unseen count into the seen count.
 * Load_Notifications then parses the stored JSON array into four parallel lists and inflates one
 * row per entry, and back navigation goes to Home.
 */
package com.obsanix.onlyo.History;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsanix.onlyo.Home;
import com.obsanix.onlyo.MainActivity;
import com.obsanix.onlyo.R;

import java.util.ArrayList;

public class Histry_Notifications extends MainActivity {
    /**
     * Number of stored entries. It stays 0 if parsing fails before the array size is read.
     */
    int count = 0;
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> times = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainactivity);
        // Marks every current notification as seen by storing the unseen count as seen. The count
        // falls back to "0" when no unseen count was ever stored.
        putShared("SeenNotificationCount", getShared("UnseenNotificationCount", "0"));
        viewStub = findViewById(R.id.include_layout);
        viewStub.setLayoutResource(R.layout.activity_histry_notify);
        viewStub.inflate();
        setup_sidemenu();
        /*-------------------------------------BACK BUTTON------------------------------------------*/
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goback();
            }
        });
        /*-------------------------------------SET IMAGE PHOTO--------------------------------------*/
        setImgSource(R.id.bell, R.drawable.ic_bell);
        tv(R.id.top_txt2).setText("Notifications");
        Load_Notifications();
    }

    void Load_Notifications() {
        try {
            // Text that is not an array or that lacks a key is swallowed here. The row-building
            // step below still runs with whatever count was reached.
            JsonParser jsonParser = new JsonParser();
            //Changing the arrayResponse to JsonArray
            JsonArray jsonArray = jsonParser.parse(getShared("notifyjson")).getAsJsonArray();

            count = jsonArray.size();

            for (int i = 0; i < count; i++) {
                JsonObject object = jsonArray.get(i).getAsJsonObject();
                dates.add(object.get("add_date").getAsString());
                times.add(object.get("add_time").getAsString());
                titles.add(object.get("title").getAsString());
                messages.add(object.get("message").getAsString());
            }
        } catch (Exception ignored) {}

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = findViewById(R.id.ntcontainer);

            // The loading view is hidden before rows are built. For zero entries it is then given
            // the empty-state text.
            findViewById(R.id.loading).setVisibility(View.GONE);

            if (count == 0) vtv(R.id.loading).setText("No Notifications Found");

            View[] rowView = new View[count];

            for (int i = 0; i < count; i++) {
                rowView[i] = inflater.inflate(R.layout.row_notifications, null);

                TextView title = rowView[i].findViewById(R.id.title);
                TextView desc = rowView[i].findViewById(R.id.desc);
                TextView time = rowView[i].findViewById(R.id.time);

                // The title is wrapped in bold. Html.fromHtml also renders any markup inside the
                // stored titles and messages.
                title.setText(Html.fromHtml("<b>" + titles.get(i)));
                desc.setText(Html.fromHtml(messages.get(i)));
                // Shows the date and the time joined by "at", each converted by indate and intime.
                time.setText(Html.fromHtml(indate(dates.get(i)) + " at " + intime(times.get(i))));

                layout.addView(rowView[i]);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Back always goes to Home through startActivityFade.
     */
    void goback() {
        startActivityFade(Home.class);
    }
}
