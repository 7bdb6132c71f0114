// Stand-in for com.google.android.gms.analytics.HitBuilders of Google Analytics for Android
// (play-services-analytics), which no package registry here serves. Only what this app uses.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for the parameter maps of analytics hits.
 */
public class HitBuilders {

    /**
     * Builds a timing hit: how long something named by category and variable took.
     */
    public static class TimingBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public TimingBuilder() {
            params.put("&t", "timing");
        }

        public TimingBuilder setCategory(String category) {
            params.put("&utc", category);
            return this;
        }

        public TimingBuilder setValue(long value) {
            params.put("&utt", Long.toString(value));
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            params.put("&utv", variable);
            return this;
        }

        /**
         * Returns a copy of the parameters set so far.
         */
        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
