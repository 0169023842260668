// Stand-in for AppMetrica (Yandex analytics): the configuration object; only holds the API key.
package io.appmetrica.analytics;

public class AppMetricaConfig {
    private final String apiKey;

    private AppMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String mApiKey;

        private Builder(String apiKey) {
            mApiKey = apiKey;
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig(mApiKey);
        }
    }
}
