/*
 * Implements HOAnalyticInterface by handing each event to a new HOAnalyticsAnswers, together with
 * the Application given at construction.
 */
package co.evmetec.hoponv2;

import android.app.Application;
import android.content.Context;

import co.evmetec.common.HOAnalyticManager;

public class HOAnalyticsV2 implements HOAnalyticManager.HOAnalyticInterface {
	public static final String TAG = "HOAnalyticsV2";
	public static final int TRACKER_GOAL_TRAVEL_EVENT = 1;
	private Application application;


	public HOAnalyticsV2(Application application) {
		this.application = application;
	}

	@Override
	public void logEvent(HOAnalyticManager.AEvent event) {
		// Passing null is fine here, because the two-argument overload uses the stored
		// Application, not its Context argument.
		logEvent(null, event);
	}

	@Override
	public void logEvent(Context context, HOAnalyticManager.AEvent event) {
		HOAnalyticsAnswers hoAnalyticsAnswers = new HOAnalyticsAnswers();
		hoAnalyticsAnswers.logEvent(application, event);
	}
}
