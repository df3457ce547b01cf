/*
 * Plain holder for one race result with no logic of its own. Its package-private String fields
 * stay null until assigned. Each lane's slip values come as a Left and a Right copy of the same
 * set, next to fields for the date, the winner, the weather, the class and the round and run.
 */
package com.dalribex.racingslips;

// One race: both lanes of a time slip and the weather at the time.
public class lastRaceData {
    String raceDate;
    String carNumberLeft;
    String treeSetupLeft;
    String dialInLeft;
    String reactionLeft;
    String feet60Left;
    String feet330Left;
    String feet1000Left;
    String mph660Left;
    String feet660Left;
    String mph1320Left;
    String feet1320Left;
    String diffLeft;
    String winner;
    String treeSetupRight;
    String carNumberRight;
    String dialInRight;
    String reactionRight;
    String feet60Right;
    String feet330Right;
    String mph660Right;
    String feet660Right;
    String feet1000Right;
    String mph1320Right;
    String feet1320Right;
    String diffRight;
    String temp;
    String pressure;
    String da;
    String rh;
    String className;
    String roundInfo;
    String runInfo;
}
