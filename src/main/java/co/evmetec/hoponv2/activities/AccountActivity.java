/*
 * Drives an account menu screen that leads the user either to existing payment methods and
 * profiles or to screens for adding them. onCreate wires up the toolbar, the navigation drawer and
 * two clickable text views, then observes three view models. Payment method list changes set both
 * the payment label and the hasPaymentMethod flag that the click routing reads. Passenger changes
 * set the profile label, and a login signal closes the screen. Selecting a drawer item either
 * closes the drawer, shows the logout prompt, or starts another screen and finishes this one.
 */
package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import co.evmetec.hoponv2.HONavigationHelper;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.viewmodel.LoginViewModel;
import co.evmetec.hoponv2.viewmodel.PassengerViewModel;
import co.evmetec.hoponv2.viewmodel.PaymentMethodListViewModel;

import com.google.android.material.navigation.NavigationView;

/**
 * Menu page with links to Profile(s) and Payment method(s)
 */
public class AccountActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private static final String TAG = AccountActivity.class.getSimpleName();
    /**
     * Built in onCreate before any observer is registered, since the observer callbacks write to
     * its views.
     */
    private VHolder vHolder;
    /**
     * Starts false, so a tap before the first payment-method emission opens the add screen; each
     * later emission overwrites it.
     */
    private boolean hasPaymentMethod;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks this screen's own entry as the selected drawer item.
        navigationView.setCheckedItem(R.id.nav_account);

        vHolder = new VHolder(this);
        vHolder.paymentAction.setOnClickListener(this);
        vHolder.profileAction.setOnClickListener(this);
        hasPaymentMethod = false;

        // These subscriptions come after vHolder is built because their callbacks set text on its
        // views.
        subscribeUi(ViewModelProviders.of(this).get(PaymentMethodListViewModel.class));
        subscribeuiPassenger(ViewModelProviders.of(this).get(PassengerViewModel.class));
        subscribeToLogin();
    }

    private void subscribeToLogin(){
        LoginViewModel loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        loginViewModel.getShouldLogin().observe(this, shouldLogin -> {
            // A null value is treated like false, so only an explicit true closes the screen.
            if(shouldLogin != null && shouldLogin){
                finish();
            }
        });
    }

    private void subscribeuiPassenger(PassengerViewModel model) {
        model.getPassenger().observe(this, passenger -> {
            // A missing passenger and a passenger without an email both show the add-profile
            // label; only a non-null email shows the profiles label.
            if(passenger != null) {
                if(passenger.getEmail() != null) {
                    vHolder.profileAction.setText(R.string.account_profiles);
                } else {
                    vHolder.profileAction.setText(R.string.account_add_profile);
                }
            }else {
                vHolder.profileAction.setText(R.string.account_add_profile);
            }
        });

    }

    static class VHolder {
        private TextView paymentAction;
        private TextView profileAction;
        VHolder(AppCompatActivity activity){
            paymentAction = activity.findViewById(R.id.payment_methods);
            profileAction = activity.findViewById(R.id.profiles);
        }
    }

    private void subscribeUi(PaymentMethodListViewModel model) {
        model.getPaymentMethods().observe(this, paymentMethods -> {
            // For example, a list of two methods sets the flag true and shows the plural label,
            // while null or an empty list resets both to the add variant.
            if(paymentMethods != null && paymentMethods.size()>0){
                hasPaymentMethod = true;
                vHolder.paymentAction.setText(R.string.account_payment_methods);
            }else{
                hasPaymentMethod = false;
                vHolder.paymentAction.setText(R.string.account_add_payment_methods);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Looks the drawer up again instead of using the field; both come from the same view id.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Selecting this screen's own entry only closes the drawer and keeps the activity open.
        if(item.getItemId() == R.id.nav_account){
            drawer.closeDrawers();
            return true;
        }
        if(item.getItemId() == R.id.nav_logout){
            HONavigationHelper.logoutAlert(this);
            return true;
        }
        // Any other item is resolved by the helper; when it returns no intent, nothing is started
        // but the screen still finishes.
        Intent intent = HONavigationHelper.getNavigationIntent(getBaseContext(), item.getItemId());
        if(intent !=null)
            startActivity(intent);
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Views with ids not listed here are ignored.
        switch (view.getId()){
            case R.id.payment_methods:
                doNext();
                break;
            case R.id.profiles:
                startActivity(new Intent(getBaseContext(), MyProfile.class));
                break;

        }
    }

    /**
     * Routes on the flag last set by the payment-method observer: true opens the screen listing
     * existing methods, false the add screen.
     */
    private void doNext(){
        if(hasPaymentMethod)
            startActivity(new Intent(getBaseContext(), PaymentMethod2.class));
        else
            startActivity(new Intent(getBaseContext(), AddPaymentMethod2.class));
    }
}
