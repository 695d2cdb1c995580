/*
 * Climbing data of a tour as fields returned unchanged. Several measures are kept as text, and the
 * approach, climb and descent each pair a metre value with a duration.
 */
package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * Climbing data of a tour: exposition, risk, wall and rope data, belays and the approach,
 * climbing and descent parts (metres of altitude and minutes).
 */
@OAModel
public class Mountaineering {

    private Exposition exposition;

    /**
     * Kept as text rather than a number and returned without parsing.
     */
    private String riskPotentialNumber;

    private int wallHeight;

    private String ropelength;

    private String longExtender;

    /**
     * Both belay fields share the BelayProperties type; either is null when the data leaves it
     * out.
     */
    private BelayProperties belayStationProperties;

    private BelayProperties intermediateBelayProperties;

    /**
     * Because int fields default to 0, an absent metre or duration reads as 0, not as unknown.
     */
    private int joinPointMeter;

    private int joinPointDuration;

    private int climbingLengthMeter;

    private int climbingLengthDuration;

    private int descentMeter;

    private int descentDuration;

    /**
     * Dates and names are plain text; nothing here parses or checks them.
     */
    private String dayOfInspection;

    private String firstAscent;

    private String creatorMaintainer;

    /**
     * Null when no exposition is given, so check it before calling getImageDescription.
     */
    public Exposition getExposition() {
        return exposition;
    }

    public String getRiskPotentialNumber() {
        return riskPotentialNumber;
    }

    public int getWallHeight() {
        return wallHeight;
    }

    public String getRopelength() {
        return ropelength;
    }

    public String getLongExtender() {
        return longExtender;
    }

    public BelayProperties getBelayStationProperties() {
        return belayStationProperties;
    }

    public BelayProperties getIntermediateBelayProperties() {
        return intermediateBelayProperties;
    }

    public int getJoinPointMeter() {
        return joinPointMeter;
    }

    public int getJoinPointDuration() {
        return joinPointDuration;
    }

    public int getClimbingLengthMeter() {
        return climbingLengthMeter;
    }

    public int getClimbingLengthDuration() {
        return climbingLengthDuration;
    }

    public int getDescentMeter() {
        return descentMeter;
    }

    public int getDescentDuration() {
        return descentDuration;
    }

    public String getDayOfInspection() {
        return dayOfInspection;
    }

    public String getFirstAscent() {
        return firstAscent;
    }

    public String getCreatorMaintainer() {
        return creatorMaintainer;
    }
}
