package com.dalribex.racingslips;

// Entry addresses of the track's web service. The system property racingslips.server points them at another server.
public class Constants {
    private static final String server = System.getProperty("racingslips.server", "https://www.mapleraceway.example");
    public static final String trackmanagerURL = server + "/trackmanager";
    public static final String trackUrl = server + "/trackurls";
}
