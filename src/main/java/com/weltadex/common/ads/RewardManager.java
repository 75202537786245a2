package com.weltadex.common.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltadex.dash.actclient.AppConfig;

/**
 * Ad-free VPN time earned by watching ads. Each recorded reward adds
 * interstitial_ad_reward_minutes (first_view_reward_minutes for the first one of an ad chain, when
 * configured) to the time left, capped at max_session_reward_minutes from now. The end of the
 * rewarded time and the chain's reward count are kept in preferences.
 */
public class RewardManager {
    private static final String PREFS = "reward_manager";
    private static final String REWARD_END = "reward_end_seconds";
    private static final String REWARD_COUNT = "reward_count";
    private static RewardManager instance;

    private final SharedPreferences preferences;

    private RewardManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized RewardManager getInstance(Context context) {
        if (instance == null) {
            instance = new RewardManager(context);
        }
        return instance;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public int getRewardedSecondsRemaining() {
        return (int) Math.max(0, preferences.getLong(REWARD_END, 0) - now());
    }

    /** Any part of a minute left counts as a minute. */
    public int getRewardedMinutesRemaining() {
        return (getRewardedSecondsRemaining() + 59) / 60;
    }

    public void recordReward() {
        int count = preferences.getInt(REWARD_COUNT, 0);
        int minutes = AppConfig.getInt(AppConfig.INTERSTITIAL_REWARD_MINUTES, 30);
        if (count == 0) {
            minutes = AppConfig.getInt(AppConfig.FIRST_VIEW_REWARD_MINUTES, minutes);
        }
        long end = now() + getRewardedSecondsRemaining() + minutes * 60L;
        int maxMinutes = AppConfig.getInt(AppConfig.MAX_SESSION_REWARD_MINUTES, 0);
        if (maxMinutes > 0) {
            end = Math.min(end, now() + maxMinutes * 60L);
        }
        preferences.edit().putLong(REWARD_END, end).putInt(REWARD_COUNT, count + 1).apply();
    }

    /** Raises the time left to vpn_min_session_seconds. */
    public void setMinimumVPNSecondsRemaining() {
        long minimum = now() + AppConfig.getInt(AppConfig.VPN_MIN_SESSION_SECONDS, 60);
        if (minimum > preferences.getLong(REWARD_END, 0)) {
            preferences.edit().putLong(REWARD_END, minimum).apply();
        }
    }

    public void resetRewardCount() {
        preferences.edit().putInt(REWARD_COUNT, 0).apply();
    }
}
