package com.garribex.cavelib.aggregator;

/**
 * Links a station of a member file (project name, id in that file) to its row in the merged cave.
 */
public class StationIDLink {

    /**
     * Immutable. ID is the station id in the member project; aggregatedID is its id in the merged
     * cave.
     */
    private final String projectName;
    private final int ID;
    private final int aggregatedID;

    public StationIDLink(String projectName, int ID, int aggregatedID) {
        this.projectName = projectName;
        this.ID = ID;
        this.aggregatedID = aggregatedID;
    }

    public String getProjectName() {
        return projectName;
    }

    public int getID() {
        return ID;
    }

    public int getAggregatedID() {
        return aggregatedID;
    }
}
