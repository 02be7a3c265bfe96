package com.dynatrace.buildtools.graalnative;

/**
 * Holds the three sub parameters of the agentDownload configuration; all start as null, and
 * isPresent starts as true until set is called.
 */
public final class AgentDownload {

    private String environmentUrl;
    private String apiToken;

    private String agentVersion;

    /**
     * Tells whether agentDownload is configured.
     * @see DynatraceAgentDirectory#setup
     */
    private boolean isPresent = true;

    /**
     * Marks agentDownload as not configured; only the three sub parameters are of interest.
     *
     * @see #isPresent
     */
    public void set(Object ignore) {
        // Any call to set, whatever its argument, turns isPresent off for good; no shown method
        // turns it back on.
        isPresent = false;
    }

    public String getEnvironmentUrl() {
        return environmentUrl;
    }

    public void setEnvironmentUrl(String environmentUrl) {
        this.environmentUrl = environmentUrl;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public boolean isPresent() {
        return isPresent;
    }
}
