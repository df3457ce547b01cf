package com.dalribex.racingslips;

// A track message, shown in English or French until it expires (seconds since the epoch).
public class trackMessageData {
    int expirationDate;
    String messageEnglish;
    String messageFrench;
}
