/*
 * Shows one store plan passed in the intent extra "planStore": its name, the price of its first
 * ticket profile, and its information lines as a bulleted list. onCreate reads the plan, inflates
 * the layout and toolbar, caches the three text views in a VHolder, then setTicket fills them
 * through setPrice.
 */
package co.evmetec.hoponv2.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.StorePlanV2;

import java.text.NumberFormat;

public class StoreTicketDetails extends AppCompatActivity  {

    private StorePlanV2 storePlanV2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plan is read once and never null-checked; setTicket dereferences it straight away,
        // so the extra must be present.
        storePlanV2 = (StorePlanV2) getIntent().getParcelableExtra("planStore");
        setContentView(R.layout.activity_store_ticket_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // VHolder must be built after setContentView, because its constructor looks its views up
        // in the inflated layout.
        holder = new VHolder(this);
        setTicket();
    }

    private void setTicket() {
        holder.ticketName.setText(storePlanV2.name);
        // Only the first ticket profile's price is shown, and an empty profile list would throw
        // here.
        setPrice(holder, storePlanV2.ticketProfiles.get(0).profilePrice);
        if (storePlanV2.ticketInformation != null) {
            String lineSeparator = "\n";
            StringBuilder sb = new StringBuilder();
            for (String string : storePlanV2.ticketInformation) {
                // Each entry becomes its own bullet line, e.g. ["Zone A", "Zone B"] gives "* Zone
                // A\n* Zone B\n", ending with a newline.
                sb.append("* ").append(string + lineSeparator);
            }
            holder.info.setText(sb);
        }
    }

    private VHolder holder;

    static class VHolder {
        private TextView ticketName;
        private TextView price;
        private TextView info;

        VHolder(AppCompatActivity act) {
            ticketName = act.findViewById(R.id.store_ticket_details_ticket_name);
            price = act.findViewById(R.id.store_ticket_details_ticket_price);
            info = act.findViewById(R.id.store_ticket_details_ticket_info);
        }
    }

    private static void setPrice(VHolder holder, float price) {
        // Only an exact zero shows the free label; any other value, even a tiny fraction, goes
        // through the currency path.
        if (price == 0) {
            holder.price.setText(R.string.store_price_free);
        } else {
            // price is stored in hundredths of the currency unit
            NumberFormat format = NumberFormat.getCurrencyInstance(
                    AppLaunchBase.getInstance(holder.price.getContext()).getTargetLocale());
            // Example: a stored price of 1250 becomes 12.5, which the target locale's currency
            // format then renders with its own symbol and decimals.
            String p = format.format(price / 100.0f);
            holder.price.setText(p);
        }
    }

}
