// Stand-in for Google Play services' analytics HitBuilders (analytics lives in the Play services app and
// Google's servers, which this machine lacks): builds the hit as a plain map of parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("hitType", "appview");
			return hit;
		}
	}
}
