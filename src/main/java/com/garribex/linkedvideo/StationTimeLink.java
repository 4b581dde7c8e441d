package com.garribex.linkedvideo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Links a video time (seconds) to a station of a source file; aggStationID is the station's id in the merged cave.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StationTimeLink {

    private String stationFileName;
    private int stationID;
    private int aggStationID;
    private int duration;

    private StationTimeLink() {
    }

    public StationTimeLink(String projectName, int sourceStationID, int aggStationID, int seconds) {
        this.stationFileName = projectName;
        this.stationID = sourceStationID;
        this.aggStationID = aggStationID;
        this.duration = seconds;
    }

    public int getAGGstationID() {
        return aggStationID;
    }

    public void setAGGstationID(int aggStationID) {
        this.aggStationID = aggStationID;
    }

    public int getDuration() {
        return duration;
    }

    public int getStationID() {
        return stationID;
    }

    public String getStationFileName() {
        return stationFileName;
    }
}
