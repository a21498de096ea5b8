/*
 * Lets the user choose quantities across several ticket profiles and returns the combined order to
 * the caller. onCreate loads the profiles synchronously from the cache under the key
 * cacheKeyProfiles and gives them to the adapter. The adapter reports each change through
 * onMultiTicketOrderChanged, which updates the quantity and total shown in the footer. Pressing
 * buy asks the adapter for a StoreMultiBuyRequest and, when it holds at least one ticket, returns
 * it with RESULT_OK and closes.
 */
package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.MultiTicketAdapter2;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.requests.StoreMultiBuyRequest;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;

import java.util.ArrayList;

public class MultipleTickets2 extends AppCompatActivity implements MultiTicketAdapter2.MultiTicketOrderListener, View.OnClickListener {
    private VHolder vholder;
    private MultiTicketAdapter2 multiTicketAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_tickets2);
        // VHolder adds the list header and footer, so it is built before setAdapter below, an
        // order older ListView versions require.
        vholder = new VHolder(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        multiTicketAdapter = new MultiTicketAdapter2(this);
        vholder.listView.setAdapter(multiTicketAdapter);
        // Totals show 0 until the adapter reports its first change.
        vholder.quantity.setText("0");
        vholder.totalPrice.setText("0");
        HOCacheManager cacheManager = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());
        ProfilesResponseBodyV2 ticketProfilesResponse = cacheManager.syncFetchFromCache("cacheKeyProfiles", true, ProfilesResponseBodyV2.class);
        multiTicketAdapter.setTicketProfiles((ArrayList) ticketProfilesResponse.getData());
    }

    @Override
    public void onMultiTicketOrderChanged(int quantity, String total) {
        vholder.quantity.setText(String.valueOf(quantity));
        vholder.totalPrice.setText(total);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vholder = null;


    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId){
            case R.id.multi_tickets_buy:
                StoreMultiBuyRequest request = multiTicketAdapter.getStoreMultiBuyRequest();
                // An order with no tickets does nothing and leaves the screen open.
                if(request.tickets.size() > 0){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("storeMultiBuyRequest", request);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
        }
    }

    static class VHolder{
        final View headerView;
        final View footerView;
        final ListView listView;
        final TextView quantity;
        final TextView totalPrice;
        final View buy;

        /**
         * Rows are inflated with the list as parent but not attached, so they get list layout
         * params and are added only once, by addHeaderView and addFooterView.
         */
        public VHolder(AppCompatActivity activity){
            listView = (ListView) activity.findViewById(R.id.multi_tickets2_list);
            LayoutInflater layoutInflater = LayoutInflater.from(activity.getBaseContext());

            headerView = layoutInflater.inflate(R.layout.multi_tickets2_list_header, listView, false);
            listView.addHeaderView(headerView);

            footerView = layoutInflater.inflate(R.layout.multi_tickets2_list_footer, listView, false);
            listView.addFooterView(footerView);

            // The totals views live in the footer row, so they are found through footerView rather
            // than the activity.
            quantity = (TextView) footerView.findViewById(R.id.multi_ticket2_total_quantity);
            totalPrice = (TextView) footerView.findViewById(R.id.multi_ticket2_total_price);
            buy = activity.findViewById(R.id.multi_tickets_buy);
            // The buy button is wired only when the activity implements View.OnClickListener, as
            // MultipleTickets2 does.
            if(activity instanceof View.OnClickListener) {
                buy.setOnClickListener((View.OnClickListener) activity);
            }
        }
    }
}
