/*
 * Stand-in for com.bytedance.sdk.openadsdk.AdSlot
 * (Pangle / Toutiao ad SDK, not on Maven Central). Ads stand-in: there is never an ad.
 */
package com.bytedance.sdk.openadsdk;

/**
 * Describes one ad placement. The stand-in has no ads, so the settings are accepted and dropped.
 */
public class AdSlot {

    private AdSlot() {
    }

    /** Collects settings; each setter returns this builder. */
    public static class Builder {

        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
