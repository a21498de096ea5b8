/*
 * Shows a ticket's name and profile name, plus an Aztec code image built from the plan's encrypted
 * data, as one page of the ticket pager. The plan and pager position go into a Bundle in
 * newInstance and are read back in onCreate. onCreateView fills the text, starts a background task
 * that builds the code bitmap, and sets which arrows are visible. Arrow clicks call prevItem or
 * nextItem on the host activity when it implements TicketInfoPagerNavigation.
 */
package co.evmetec.hoponv2.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.evmetec.barcodescanner.LoadAztecBitmapTask;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.TicketInfoPagerNavigation;
import co.evmetec.network2.v2.models.PlanV2;

public class TicktCodeFragment extends Fragment implements View.OnClickListener {

  /**
   * Bundle keys that newInstance writes and onCreate reads back.
   */
  private static final String ARG_MY_TICKET = "myTicket";
  private static final String ARG_POSITION_IN_PAGER = "positionInPager";

  /**
   * Pager-position values; any other value leaves both arrows as inflated.
   */
  public static final int POSITION_IN_PAGER_NONE = -1;
  public static final int POSITION_IN_PAGER_FIRST = 0;
  public static final int POSITION_IN_PAGER_MIDDLE = 1;
  public static final int POSITION_IN_PAGER_LAST = 2;
  private PlanV2 plan;

  private int mPositionInPager;
  private TicketInfoPagerNavigation ticketInfoPagerNavigation;
  private VHolder vHolder;

  public TicktCodeFragment() {
    // Required empty public constructor
  }


  /**
   * Creates a new instance of this fragment for the given plan
   * and position in the pager.
   *
   * @param plan            the ticket to show.
   * @param positionInPager one of the POSITION_IN_PAGER_* values.
   * @return A new instance of fragment TicktCodeFragment.
   */
  public static TicktCodeFragment newInstance(PlanV2 plan, int positionInPager) {
    TicktCodeFragment fragment = new TicktCodeFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_MY_TICKET, plan);
    args.putInt(ARG_POSITION_IN_PAGER, positionInPager);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() must be non-null, so the fragment has to be created through newInstance.
    plan = getArguments().getParcelable(ARG_MY_TICKET);
    mPositionInPager = getArguments().getInt(ARG_POSITION_IN_PAGER);


  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_ticket_code, container, false);

    vHolder = new VHolder(rootView, this);

    vHolder.ticketName.setText(plan.ticketName);
    vHolder.profileName.setText(plan.profileName);

    // Without encrypted data, no task runs and the code image keeps the layout's default.
    if(plan.encryptedQrData != null) {
    // The bitmap is built off the main thread, and onPostExecute delivers it on the main thread.
    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in the
    // default serial queue.
    new LoadAztecBitmapTask() {
      @Override
      protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Reads the vHolder field when the result arrives, so the bitmap goes into whichever
        // holder is current at that moment.
        vHolder.qr.setImageBitmap(bitmap);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, plan.encryptedQrData);
    }

    // Unlike TicketInfo2Fragment, arrow visibility here is set once and does not depend on the
    // ticket's status.
    switch (mPositionInPager) {
      case POSITION_IN_PAGER_NONE:
        vHolder.setNoPagin();
        break;
      case POSITION_IN_PAGER_FIRST:
        vHolder.setFirstInPager();
        break;
      case POSITION_IN_PAGER_MIDDLE:
        vHolder.setMiddleInPager();
        break;
      case POSITION_IN_PAGER_LAST:
        vHolder.setLastInPager();
        break;
    }

    return rootView;
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Only a host activity that implements the interface receives arrow clicks.
    if (context instanceof TicketInfoPagerNavigation) {
      ticketInfoPagerNavigation = (TicketInfoPagerNavigation) context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    ticketInfoPagerNavigation = null;
  }

  @Override
  public void onClick(View v) {
    // Only the two arrow views get this listener.
    switch (v.getId()) {
      case R.id.ticket_info_arrow_left:
        if (ticketInfoPagerNavigation != null) {
          ticketInfoPagerNavigation.prevItem();
        }
        break;
      case R.id.ticket_info_arrow_right:
        if (ticketInfoPagerNavigation != null) {
          ticketInfoPagerNavigation.nextItem();
        }
        break;
    }
  }

  /**
   * Looks up every view once per inflated layout so later updates reuse the same references.
   */
  private static class VHolder {
    final View rootView;
    final TextView profileName;
    final TextView ticketName;
    final View navigationContainer;
    final View arrowLeft;
    final View arrowRight;
    final ImageView qr;

    VHolder(View rootView, View.OnClickListener clickListener) {
      this.rootView = rootView;
      this.profileName = (TextView) rootView.findViewById(R.id.ticket_code_profile_name);
      this.ticketName = (TextView) rootView.findViewById(R.id.ticket_code_ticket_name);
      this.navigationContainer = rootView.findViewById(R.id.ticket_info_bottom_navigation_container);
      this.arrowLeft = rootView.findViewById(R.id.ticket_info_arrow_left);
      this.arrowRight = rootView.findViewById(R.id.ticket_info_arrow_right);
      this.qr = (ImageView) rootView.findViewById(R.id.ticket_code_ticket_qr);


      // Both arrows must exist in fragment_ticket_code, or these calls fail.
      if (clickListener != null) {
        arrowLeft.setOnClickListener(clickListener);
        arrowRight.setOnClickListener(clickListener);
      }

    }

    /**
     * The four setters hide the arrow that has no page behind it; INVISIBLE keeps each arrow's
     * space so the layout does not shift.
     */
    public void setFirstInPager() {
      arrowLeft.setVisibility(View.INVISIBLE);
      arrowRight.setVisibility(View.VISIBLE);
    }

    public void setMiddleInPager() {
      arrowLeft.setVisibility(View.VISIBLE);
      arrowRight.setVisibility(View.VISIBLE);
    }

    public void setLastInPager() {
      arrowLeft.setVisibility(View.VISIBLE);
      arrowRight.setVisibility(View.INVISIBLE);
    }

    public void setNoPagin() {
      arrowLeft.setVisibility(View.INVISIBLE);
      arrowRight.setVisibility(View.INVISIBLE);
    }
  }
}
