/*
 * Shows the stops of one Route, passed in as a parcelable by getCallingIntent, as a vertical list
 * below an action bar that reuses the verification layout. onCreate reads the route before
 * building the action bar and rendering the rows, and renderScreen picks a row layout by position:
 * first stop, last stop or middle stop.
 */
package com.sl.driver.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sl.driver.android.R;
import com.sl.driver.android.model.Route;
import com.sl.driver.android.model.SlStop;
import com.sl.driver.android.utils.Utilties;
import com.sl.driver.android.view.customviews.TextViewBoldFont;

public class RouteDetailActivity extends AppCompatActivity {

    private static final String KEY_ROUTE = "KEY_ROUTE";
    private Route route;

    /**
     * Use this to start the screen, because onCreate reads the route only from this extra key.
     */
    public static Intent getCallingIntent(Context context, Route route){
        Intent intent = new Intent(context, RouteDetailActivity.class);
        intent.putExtra(KEY_ROUTE, route);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);
        route = getIntent().getParcelableExtra(KEY_ROUTE);
        setActionBar();
        renderScreen();
    }

    private void setActionBar() {
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_verfication, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setElevation(5);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setCustomView(viewGroup);

        TextViewBoldFont title = findViewById(R.id.title_verify_phone);
        title.setText("Stops");

        // The reused action bar layout includes a next button, which this screen hides because it
        // has no action for it.
        findViewById(R.id.verify_next_text).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds one inflated row per stop to layout_stops, filled with the stop name, the arrival time
     * after Utilties.transformTimeFormat, and the passenger count, for example "(3 Pax)".
     */
    private void renderScreen(){
        LinearLayout linearLayout = findViewById(R.id.layout_stops);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        SlStop stop;
        int count = route.getSlStops().size();
        for(int i=0;i<count;i++){
            stop = route.getSlStops().get(i);
            // The first check wins, so a single-stop route gets only the pickup row. Three stops
            // give a pickup row, a middle row and a drop row, and an empty list adds nothing.
            if(i==0){
                rowView = inflater.inflate(R.layout.row_pickup_stop,null);
            } else if(i == count-1){
                rowView = inflater.inflate(R.layout.row_drop_stop,null);
            }else {
                rowView = inflater.inflate(R.layout.row_stops,null);
            }

            ((TextView) rowView.findViewById(R.id.tv_stop_name)).setText(stop.getStopName());
            ((TextView) rowView.findViewById(R.id.tv_arr_time)).setText(Utilties.transformTimeFormat(stop.getArrTime()));
            ((TextView) rowView.findViewById(R.id.tv_pax)).setText("("+stop.getPax()+" Pax)");
            linearLayout.addView(rowView);
        }
    }
}
