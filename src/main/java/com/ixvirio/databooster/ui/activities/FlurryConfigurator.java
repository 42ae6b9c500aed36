/*
 * Static helpers that start a FlurryAgent session with the API key from string resources and end
 * it for the same context; the class cannot be instantiated.
 */
package com.ixvirio.databooster.ui.activities;

import android.content.Context;

import com.ixvirio.databooster.R;
import com.flurry.android.FlurryAgent;

/**
 *         Container for flurry configurations.
 */
public final class FlurryConfigurator {

   private FlurryConfigurator() {
   }

   public static void startFlurry(Context context) {
      FlurryAgent.onStartSession(context, context.getResources().getString(R.string.flurry_api_key));
   }

   public static void finishFlurry(Context context) {
      FlurryAgent.onEndSession(context);
   }
}
