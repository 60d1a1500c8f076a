package com.rendario.galabasesdk.base.ui.commonWeb;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host-to-script rules from JSON shaped {"config":[{domainList, enabled, scriptUrl, version}]},
 * kept in file order.
 */
final class WebScriptInjectionConfig {
    private final List<Rule> rules;

    private WebScriptInjectionConfig(List<Rule> rules) {
        this.rules = rules;
    }

    static WebScriptInjectionConfig parse(String jsonText) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonText);
        JSONArray configArray = jsonObject.getJSONArray("config");
        List<Rule> parsedRules = new ArrayList<>();
        for (int index = 0; index < configArray.length(); index++) {
            JSONObject ruleObject = configArray.getJSONObject(index);
            JSONArray domainArray = ruleObject.getJSONArray("domainList");
            List<String> domains = new ArrayList<>();
            for (int domainIndex = 0; domainIndex < domainArray.length(); domainIndex++) {
                // Blank domain entries are dropped rather than rejected.
                String domain = domainArray.getString(domainIndex).trim();
                if (!domain.isEmpty()) {
                    domains.add(domain);
                }
            }
            boolean enabled = ruleObject.getBoolean("enabled");
            String scriptUrl = ruleObject.getString("scriptUrl").trim();
            // One rule with no domains left or a blank scriptUrl fails the whole parse, not just
            // that rule.
            if (domains.isEmpty() || scriptUrl.isEmpty()) {
                throw new JSONException("domainList and scriptUrl must not be empty");
            }
            // version is optional and defaults to "".
            String version = ruleObject.optString("version", "");
            parsedRules.add(new Rule(domains, enabled, scriptUrl, version));
        }
        return new WebScriptInjectionConfig(parsedRules);
    }

    /**
     * Returns the first rule listing the host, even a disabled one, so callers must check enabled.
     * Null when no host can be taken from the URL.
     */
    Rule findRule(String pageUrl) {
        String host = extractHost(pageUrl);
        if (host.isEmpty()) {
            return null;
        }
        for (Rule rule : rules) {
            if (rule.matches(host)) {
                return rule;
            }
        }
        return null;
    }

    private static String extractHost(String pageUrl) {
        if (pageUrl == null || pageUrl.isEmpty()) {
            return "";
        }
        try {
            String host = new URI(pageUrl).getHost();
            return host == null ? "" : host;
        } catch (Exception ignored) {
            return "";
        }
    }

    static final class Rule {
        private final List<String> domains;
        final boolean enabled;
        final String scriptUrl;
        final String version;

        Rule(List<String> domains, boolean enabled, String scriptUrl, String version) {
            this.domains = domains;
            this.enabled = enabled;
            this.scriptUrl = scriptUrl;
            this.version = version;
        }

        private boolean matches(String host) {
            for (String domain : domains) {
                if (domain.equalsIgnoreCase(host)) {
                    return true;
                }
            }
            return false;
        }
    }
}
