package com.rendario.galabasesdk.base.ui.commonWeb;

final class WebScriptInjectionConfigFetcher {
    private WebScriptInjectionConfigFetcher() {
    }

    /**
     * Loads and parses up to maxAttempts times with no delay; a parse error also triggers a retry.
     * Throws the last error, or IllegalStateException when maxAttempts is zero or less.
     */
    static WebScriptInjectionConfig fetch(Source source, int maxAttempts) throws Exception {
        Exception lastError = null;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                return WebScriptInjectionConfig.parse(source.load());
            } catch (Exception error) {
                lastError = error;
            }
        }
        throw lastError == null ? new IllegalStateException("No config request attempt was executed") : lastError;
    }

    interface Source {
        String load() throws Exception;
    }
}
