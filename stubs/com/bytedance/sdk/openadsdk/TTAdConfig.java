/*
 * Stand-in for com.bytedance.sdk.openadsdk.TTAdConfig
 * (Pangle / Toutiao ad SDK, not on Maven Central). Ads stand-in: there is never an ad.
 */
package com.bytedance.sdk.openadsdk;

/**
 * SDK settings. The stand-in has no ads to configure, so the settings are accepted and dropped.
 */
public class TTAdConfig {

    private TTAdConfig() {
    }

    /** Collects settings; each setter returns this builder. */
    public static class Builder {

        public Builder appId(String appId) {
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder allowShowPageWhenScreenLock(boolean allow) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder directDownloadNetworkType(int... networkTypes) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
