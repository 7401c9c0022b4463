package com.dranetec.lib.activity;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dranetec.lib.internal.transmitter.models.UserActivity;

/**
 * Smooths activity recognition results with a Markov chain over the activity types: the belief
 * carried from earlier results (an activity tends to go on; any other is equally likely next) is
 * weighted by the confidences of the new result. The prediction is the most likely type, with its
 * probability (0 to 100) as confidence. One instance must see the results in turn.
 */
public class Markov {

    /**
     * Chance that the activity goes on from one result to the next.
     */
    private static final double STAY_PROBABILITY = 0.7;

    /**
     * Weight of a type the result does not name (its confidences are 0 to 100).
     */
    private static final double UNOBSERVED_WEIGHT = 1;

    private static final UserActivity.ActivityType[] TYPES = UserActivity.ActivityType.values();

    private double[] belief;

    public Markov() {
        belief = new double[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) {
            belief[i] = 1.0 / TYPES.length;
        }
    }

    /**
     * Never null.
     */
    public synchronized UserActivity getMarkovPrediction(ActivityRecognitionResult result) {
        double[] observation = new double[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) {
            observation[i] = UNOBSERVED_WEIGHT;
        }
        if (result != null && result.getProbableActivities() != null) {
            for (DetectedActivity detectedActivity : result.getProbableActivities()) {
                observation[UserActivity.getActivityType(detectedActivity.getType()).ordinal()] += detectedActivity.getConfidence();
            }
        }

        double switchProbability = (1 - STAY_PROBABILITY) / (TYPES.length - 1);
        double[] next = new double[TYPES.length];
        double total = 0;
        for (int j = 0; j < TYPES.length; j++) {
            double prior = 0;
            for (int i = 0; i < TYPES.length; i++) {
                prior += belief[i] * (i == j ? STAY_PROBABILITY : switchProbability);
            }
            next[j] = prior * observation[j];
            total += next[j];
        }

        int best = 0;
        for (int j = 0; j < TYPES.length; j++) {
            next[j] = next[j] / total;
            if (next[j] > next[best]) {
                best = j;
            }
        }
        belief = next;
        return new UserActivity(TYPES[best], (int) Math.round(next[best] * 100));
    }
}
