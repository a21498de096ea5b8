/*
 * Shows one purchased ticket's name, price, profile, zone and validity inside a pager. The ticket,
 * passenger and pager position go into a Bundle in newInstance and are read back in onCreate.
 * onCreateView fills the fixed fields, draws the status once with updateTicketTime, and starts a
 * pulsing animation on the green indicator. RefreshTimer then repeats updateTicketTime every 15
 * seconds between onResume and onPause. updateTicketTime picks one of four layouts from
 * plan.getCurrentStatus(), and only the active layout shows the navigation arrows, whose clicks go
 * to the host activity.
 */
package co.evmetec.hoponv2.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.TicketInfoPagerNavigation;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.PlanV2;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.NumberFormat;
import java.util.Locale;

import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class TicketInfo2Fragment extends Fragment implements View.OnClickListener {

  /**
   * Bundle keys that newInstance writes and onCreate reads back, so both sides must use the same
   * strings.
   */
  private static final String ARG_MY_TICKET = "myTicket";
  private static final String ARG_POSITION_IN_PAGER = "positionInPager";

  /**
   * Values for the pager-position argument; the active branch of updateTicketTime maps each to one
   * VHolder arrow setter, and any other value leaves the arrows as inflated.
   */
  public static final int POSITION_IN_PAGER_NONE = -1;
  public static final int POSITION_IN_PAGER_FIRST = 0;
  public static final int POSITION_IN_PAGER_MIDDLE = 1;
  public static final int POSITION_IN_PAGER_LAST = 2;

  private static final String ARG_PASSENGER = "passenger";
  /**
   * Set in onCreate from the arguments and read by onCreateView and updateTicketTime, so it must
   * be set before the view is built.
   */
  private PlanV2 plan;

  private int mPositionInPager;
  private TicketInfoPagerNavigation ticketInfoPagerNavigation;
  private VHolder vHolder;
  /**
   * Created in onCreateView, started in onResume, cancelled in onPause and cleared in onDestroy.
   */
  private RefreshTimer refreshTimer;
  private PassengerV2 passenger;
  /**
   * Stays null when the layout has no green indicator; cancelled in onDestroyView.
   */
  private ObjectAnimator greenAlpha;

  public TicketInfo2Fragment() {
    // Required empty public constructor
  }


  /**
   * Creates a new instance of this fragment for the given passenger,
   * plan and position in the pager.
   *
   * @param passenger       the ticket's passenger.
   * @param plan            the ticket to show.
   * @param positionInPager one of the POSITION_IN_PAGER_* values.
   * @return A new instance of fragment TicketInfo2Fragment.
   */
  public static TicketInfo2Fragment newInstance(PassengerV2 passenger, PlanV2 plan, int positionInPager) {
    // The data goes into the arguments rather than constructor fields because the framework
    // recreates fragments through the empty constructor and keeps only the arguments.
    TicketInfo2Fragment fragment = new TicketInfo2Fragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_MY_TICKET, plan);
    args.putInt(ARG_POSITION_IN_PAGER, positionInPager);
    args.putParcelable(ARG_PASSENGER, passenger);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments() must be non-null, so creating the fragment without newInstance fails here.
    plan = getArguments().getParcelable(ARG_MY_TICKET);
    mPositionInPager = getArguments().getInt(ARG_POSITION_IN_PAGER);
    passenger = getArguments().getParcelable(ARG_PASSENGER);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_ticket_info, container, false);

    vHolder = new VHolder(rootView, this);
    vHolder.ticketName.setText(plan.ticketName);
    // pricePaid is a whole number of minor units that getDisplayPrice scales by 100.
    vHolder.ticketPrice.setText(getDisplayPrice(getContext(), plan.pricePaid));
    vHolder.profileName.setText(plan.profileName);
    // For example, zoneName "A" and zoneDescription "Center" give "A - Center".
    vHolder.zoneDescription.setText(String.format(Locale.getDefault(), "%s - %s", plan.zoneName, plan.zoneDescription));
    vHolder.zoneShort.setText(plan.zoneName);

    // Draws the status once so the view is correct before the first timer tick; the timer itself
    // is only started later, in onResume.
    updateTicketTime();
    refreshTimer = new RefreshTimer();

    if (vHolder.greenIndicator != null) {
      // Alpha moves 0.1 to 1 to 0.7 over 2000 ms and repeats without end until onDestroyView
      // cancels it.
      greenAlpha = ObjectAnimator.ofFloat(vHolder.greenIndicator, View.ALPHA, 0.1f, 1f, 0.7f);
      greenAlpha.setDuration(2000);
      greenAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
      greenAlpha.setRepeatCount(ObjectAnimator.INFINITE);
      greenAlpha.start();
    }

    // Without the plan's permission or a URL, profileImage keeps whatever image the layout gives
    // it.
    if (plan.shouldShowPhoto() && passenger.photoUrl != null) {
      // Picasso crops the photo to a square of ticket_info_profile_photo_size, and this
      // transformation then draws it as an oval.
      Transformation transformation = new RoundedTransformationBuilder()
          .scaleType(ImageView.ScaleType.CENTER_INSIDE)
          .oval(true)
          .build();

      Picasso.with(getContext())
          .load(passenger.photoUrl)
          .resizeDimen(R.dimen.ticket_info_profile_photo_size, R.dimen.ticket_info_profile_photo_size)
          .centerCrop()
          .transform(transformation)
          .into(vHolder.profileImage);

    }

    return rootView;
  }

  /**
   * Shows the black-and-white zone image used by the non-active statuses; a zoneId other than "0",
   * "1" or "2" leaves the image unchanged, and a null zoneId throws from the string switch.
   */
  private void setBWZone() {
    switch (plan.zoneId) {
      case "0":
        vHolder.ticketImage.setImageResource(R.drawable.zone0_bw);
        break;
      case "1":
        vHolder.ticketImage.setImageResource(R.drawable.zone1_bw);
        break;
      case "2":
        vHolder.ticketImage.setImageResource(R.drawable.zone1and2_bw);
        break;
    }
  }


  @Override
  public void onPause() {
    super.onPause();
    // The timer is null when no view was ever created, so this check avoids a crash.
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }

  }

  @Override
  public void onResume() {
    super.onResume();
    if (refreshTimer != null) {
      // start() after a cancel() begins a fresh countdown, so the 15-second ticks resume after
      // each pause.
      refreshTimer.start();
    }

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (greenAlpha != null) {
      greenAlpha.cancel();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    refreshTimer = null;


  }

  /**
   * Divides the amount by 100 and formats it with the target locale's currency; for example, 1250
   * becomes 12.5 and is shown with that currency's symbol and decimals.
   */
  private static String getDisplayPrice(Context context, long priceInAgorot) {
    Locale locale = AppLaunchBase.getInstance(context).getTargetLocale();

    return NumberFormat.getCurrencyInstance(locale).format(priceInAgorot / 100f);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Only the host activity is checked; if it does not implement the interface, the arrows do
    // nothing.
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
    // Only the two arrows get this listener, through VHolder.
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
   * Looks up every view once when the layout is inflated, so later updates reuse the same
   * references.
   */
  private static class VHolder {
    final View rootView;
    final TextView timeRemain;
    final TextView zoneShort;
    final ImageView profileImage;
    final TextView profileName;
    final TextView ticketName;
    final TextView ticketPrice;
    final TextView ticketTimeValid;
    final TextView ticketTimeNoValid;
    final View navigationContainer;
    final TextView timeLabel;
    final View arrowLeft;
    final View arrowRight;
    final View greenIndicator;
    final ImageView ticketImage;
    final TextView zoneDescription;


    VHolder(View rootView, View.OnClickListener clickListener) {
      this.rootView = rootView;
      this.timeRemain = (TextView) rootView.findViewById(R.id.ticket_info_time_remain);
      this.zoneShort = (TextView) rootView.findViewById(R.id.ticket_info_zone_short);
      this.profileImage = (ImageView) rootView.findViewById(R.id.ticket_info_profile_image);
      this.profileName = (TextView) rootView.findViewById(R.id.ticket_info_profile_name);
      this.ticketName = (TextView) rootView.findViewById(R.id.ticket_info_ticket_name);
      this.ticketPrice = (TextView) rootView.findViewById(R.id.ticket_icon_ticket_price);
      this.zoneDescription = (TextView) rootView.findViewById(R.id.zone_description);
      this.ticketTimeValid = (TextView) rootView.findViewById(R.id.ticket_info_ticket_time);
      this.ticketTimeNoValid = (TextView) rootView.findViewById(R.id.ticket_info_ticket_time_no_valid);
      this.navigationContainer = rootView.findViewById(R.id.ticket_info_bottom_navigation_container);
      this.timeLabel = (TextView) rootView.findViewById(R.id.ticket_info_ticket_time_label);
      this.arrowLeft = rootView.findViewById(R.id.ticket_info_arrow_left);
      this.arrowRight = rootView.findViewById(R.id.ticket_info_arrow_right);
      this.greenIndicator = rootView.findViewById(R.id.green_indicator);
      this.ticketImage = (ImageView) rootView.findViewById(R.id.ticket_info_ticket_image);

      // Both arrows must exist in the layout, or these calls fail.
      if (clickListener != null) {
        arrowLeft.setOnClickListener(clickListener);
        arrowRight.setOnClickListener(clickListener);
      }

    }

    /**
     * The four setters below hide the arrow that has no page behind it; INVISIBLE keeps each
     * arrow's space so the layout does not shift.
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

  /**
   * Long.MAX_VALUE as the total makes the countdown run with no practical end, so onFinish has
   * nothing to do; it stops only through cancel().
   */
  private class RefreshTimer extends CountDownTimer {

    public RefreshTimer() {
      super(Long.MAX_VALUE, 15000);
    }

    @Override
    public void onTick(long millisUntilFinished) {
      updateTicketTime();
    }

    @Override
    public void onFinish() {

    }
  }

  // Status codes: 0 active, 2 future, 1 expired, 9 pending.
  private void updateTicketTime() {
    // Active: shows the start in short date-time form, the time left until validUntil, the arrows
    // that match the pager position, and the colored zone image. Any status not handled below
    // leaves the views as they were.
    if (plan.getCurrentStatus() == 0) {
      vHolder.greenIndicator.setVisibility(View.VISIBLE);
      vHolder.ticketTimeValid.setVisibility(View.VISIBLE);
      vHolder.ticketTimeValid.setText(plan.validFrom.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)));
      vHolder.ticketTimeNoValid.setVisibility(View.GONE);
      vHolder.navigationContainer.setVisibility(View.VISIBLE);
      vHolder.timeLabel.setText(R.string.ticket_info_start_time_label);
      vHolder.timeRemain.setText(Extras.getRemaningTime(getContext(), plan.validUntil));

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
      switch (plan.zoneId) {
        case "0":
          vHolder.ticketImage.setImageResource(R.drawable.zone0_x);
          break;
        case "1":
          vHolder.ticketImage.setImageResource(R.drawable.zone1_x);
          break;
        case "2":
          vHolder.ticketImage.setImageResource(R.drawable.zone1and2_x);
          break;
      }
    } else if (plan.getCurrentStatus() == 2) {
      vHolder.greenIndicator.setVisibility(View.INVISIBLE);
      vHolder.ticketTimeValid.setVisibility(View.GONE);
      vHolder.ticketTimeNoValid.setText(plan.validFrom.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)));
      vHolder.ticketTimeNoValid.setBackgroundResource(R.color.futureTicketBackground);
      vHolder.navigationContainer.setVisibility(View.GONE);
      vHolder.timeLabel.setText(R.string.ticket_info_start_date_label);

      // Negative once validFrom has passed.
      long secondsUntilFuture =
          Duration.between(ZonedDateTime.now(), plan.validFrom)
              .getSeconds();

      // More than 180 seconds away shows only the title; closer than that, a countdown follows on
      // a second line.
      if (secondsUntilFuture > 3 * 60) {
        vHolder.timeRemain.setText(R.string.ticket_future_title);
      } else {
        long hours = secondsUntilFuture / 3600;
        // Minutes are rounded up by adding 1; for example, 150 s gives hours 0 and minutes 150 %
        // 3600 / 60 + 1 = 3, shown as "00:03". At -30 s, the minutes also come out as 1.
        long minutes = secondsUntilFuture % 3600 / 60 + 1;
        vHolder.timeRemain.setText(String.format(Locale.getDefault(), "%s\n%02d:%02d", getString(R.string.ticket_future_title), hours, minutes));
      }

      setBWZone();

    } else if (plan.getCurrentStatus() == 1) {
      vHolder.greenIndicator.setVisibility(View.INVISIBLE);
      vHolder.ticketTimeValid.setVisibility(View.GONE);

      // An expired plan may have no validUntil, and then the date line is hidden.
      if (plan.validUntil != null) {
        vHolder.ticketTimeNoValid.setVisibility(View.VISIBLE);
        vHolder.ticketTimeNoValid.setText(plan.validUntil.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)));
      } else {
        vHolder.ticketTimeNoValid.setVisibility(View.GONE);
      }

      vHolder.ticketTimeNoValid.setBackgroundResource(R.color.expiredTicketBackground);
      vHolder.navigationContainer.setVisibility(View.GONE);
      vHolder.timeLabel.setText(R.string.ticket_info_expiration_data_label);
      vHolder.timeRemain.setText(R.string.ticket_expired_title);
      setBWZone();
    }  else if (plan.getCurrentStatus() == 9) {
      vHolder.greenIndicator.setVisibility(View.INVISIBLE);
      vHolder.ticketTimeValid.setVisibility(View.GONE);
      vHolder.ticketTimeNoValid.setVisibility(View.VISIBLE);
      vHolder.ticketTimeNoValid.setBackgroundResource(R.color.pendingTicketBackground);
      vHolder.ticketTimeNoValid.setText(R.string.ticket_pending_title);
      vHolder.navigationContainer.setVisibility(View.GONE);
      // Pending hides the time label instead of changing its text, and no other branch makes it
      // visible again.
      vHolder.timeLabel.setVisibility(View.GONE);
      vHolder.timeRemain.setText(R.string.ticket_pending_title);
      setBWZone();
    }
  }
}
