// Stand-in for the AIHelp customer-support SDK's page config (outside SaaS, not in this build).
package net.aihelp.config;

public class ApiConfig {
    public ApiConfig(String entranceId, String welcomeMessage) {
    }
}
