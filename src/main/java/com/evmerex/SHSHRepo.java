/*
 * Each constant pairs a server host name with a display name, which toString returns, and with
 * tooltip text that describes what querying that server does.
 */
package com.evmerex;

public enum SHSHRepo {
    APPLE("gs.apple.com.akadns.net", "Apple", "This selection will query Apple for your SHSH.\n" +
            "THIS OPTION WILL NOT RESULT IN YOUR SHSH BEING SAVED BY CYDIA"),
    CYDIA("cydia.saurik.com", "Cydia", "This selection will query Cydia for your SHSH.\n" +
            "If Cydia has your SHSH it will return it to you.\nIf not, " +
            "Cydia will request your SHSH from Apple and return it to you.\n" +
            "NOTE if Cydia returns you an SHSH then this means that " +
            "Cydia has your SHSH for that device/firmware combination.\n" +
            "The only person to ask about Cydia displaying " +
            "SHSH is saurik."),;

    private String server;
    private String displayName;
    private String toolTipText;

    private SHSHRepo(String server, String displayName, String toolTipText) {
        this.server = server;
        this.displayName = displayName;
        this.toolTipText = toolTipText;
    }

    /**
     * Host name only, with no scheme or path.
     */
    public String getServer() {
        return server;
    }

    public String getTipText() {
        return toolTipText;
    }

    /**
     * Returns the display name, so the constant shows that name wherever it is rendered as text.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
