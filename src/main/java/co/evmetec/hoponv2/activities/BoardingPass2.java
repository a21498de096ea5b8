package co.evmetec.hoponv2.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.MultiReceiptQRDialogFragment;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.BoardingPassProfileRecyclerAdapter;
import co.evmetec.network2.v2.models.ValidationV2;

import java.util.ArrayList;

/**
 * Boarding pass version 2: the pass of BoardingPass laid out as a ticket, with a strip of the
 * other passes of the same ride (up to three faces and a "+N" that lists them all). Tapping a face
 * shows that pass; tapping the code opens every pass's code full screen, one page each.
 */
public class BoardingPass2 extends BoardingPass {

    private static final String DIALOG_CODES = "dialogCodes";

    private BoardingPassProfileRecyclerAdapter profileAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_boarding_pass2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vHolder.code.setOnClickListener(this);
    }

    @Override
    protected void onValidationsReady(ArrayList<ValidationV2> validations) {
        RecyclerView strip = findViewById(R.id.boarding_pass_profiles);
        if (validations.size() < 2) {
            strip.setVisibility(View.GONE);
            return;
        }
        strip.setVisibility(View.VISIBLE);
        strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        profileAdapter = new BoardingPassProfileRecyclerAdapter();
        profileAdapter.setListener(this);
        profileAdapter.setProfiles(validations);
        strip.setAdapter(profileAdapter);
    }

    @Override
    protected void showValidation(ValidationV2 v) {
        super.showValidation(v);
        // The strip shows every pass but the one on the ticket.
        if (profileAdapter != null) {
            profileAdapter.selectItem(v);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.boarding_pass_code) {
            if (selected != null && getSupportFragmentManager().findFragmentByTag(DIALOG_CODES) == null) {
                // The pass on the ticket is the first page.
                ArrayList<ValidationV2> codes = new ArrayList<>(validations);
                codes.remove(selected);
                codes.add(0, selected);
                MultiReceiptQRDialogFragment.newInstance(codes).show(getSupportFragmentManager(), DIALOG_CODES);
            }
        } else {
            super.onClick(v);
        }
    }
}
