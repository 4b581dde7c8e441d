/*
 * Keeps an aggregation as a JAXB-mapped object: a unit name, member entries and closures, read
 * from and written to one XML file. load and buildNew reset the object in place, so an instance
 * can be reused. The unsaved links map ties each member station to its ID in the merged cave.
 * Links must be added during a merge before addClosure or addClosures can resolve stations.
 * Closures are stored by member name and source ID, so they still apply after a new merge
 * renumbers the cave.
 */
package com.garribex.cavelib.aggregator;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An .agr aggregation: member files under one root folder, closures joining stations of two members, a unit.
 * Merging the members links each member station to its station in the merged cave.
 */
@XmlRootElement(name = "Aggregation")
@XmlAccessorType(XmlAccessType.FIELD)
public class Aggregation {

    @XmlTransient
    private File file;
    @XmlElement(name = "Unit")
    private String unit;
    @XmlElement(name = "Member")
    private List<AggregationMember> aggregationMembers = new ArrayList<>();
    @XmlElement(name = "Closure")
    private List<Closure> closures = new ArrayList<>();
    // "member#source id" -> link, filled by the merge
    @XmlTransient
    private final Map<String, StationIDLink> links = new ConcurrentHashMap<>();

    // a closure: station startID of member startMember is the same point as station leadID of member leadMember
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Closure {

        /**
         * Stored as XML attributes on each Closure element.
         */
        @XmlAttribute
        String startMember, leadMember;
        @XmlAttribute
        int startID, leadID;
    }

    public void load(File agrFile) {
        try {
            // Unmarshalling into a separate object first means a parse failure throws before
            // buildNew, leaving the current state untouched.
            Aggregation loaded = JAXB.unmarshal(agrFile, Aggregation.class);
            buildNew(agrFile);
            unit = loaded.unit;
            aggregationMembers.addAll(loaded.aggregationMembers);
            closures.addAll(loaded.closures);
        } catch (RuntimeException ex) {
            Logger.getLogger(Aggregation.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void buildNew(File aggregationFile) {
        file = aggregationFile;
        unit = null;
        aggregationMembers.clear();
        closures.clear();
        links.clear();
    }

    public void save() {
        try {
            JAXB.marshal(this, file);
        } catch (RuntimeException ex) {
            Logger.getLogger(Aggregation.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        // Removes only the last extension: "north.agr" gives "north", and a name without a dot is
        // kept whole.
        return file.getName().replaceFirst("\\.[^.]*$", "");
    }

    // folder of the aggregation file, without trailing separator
    public String getRootFolder() {
        return file.getAbsoluteFile().getParent();
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unitName) {
        unit = unitName;
    }

    public List<AggregationMember> getAggregationMembers() {
        return aggregationMembers;
    }

    public static AggregationMemberType getTypeFromExtension(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toUpperCase();
        // PLY files are read as the CSV member type. Any other extension must match an
        // AggregationMemberType name, or valueOf throws. A name without a dot is tested whole.
        return extension.equals("PLY") ? AggregationMemberType.CSV : AggregationMemberType.valueOf(extension);
    }

    // clears the member errors and the station links before a new merge
    public void resetErrors() {
        // Only runtime state is cleared; the members and closures themselves stay.
        aggregationMembers.forEach(m -> {
            m.setError(false);
            m.setErrorMessage("");
        });
        links.clear();
    }

    public void addStationLink(int aggregatedID, int sourceID, String memberName) {
        // The key joins member and source ID, so linking the same member station again replaces
        // the earlier link.
        links.put(memberName + "#" + sourceID, new StationIDLink(memberName, sourceID, aggregatedID));
    }

    public int getStationAGGIDFromSource(int sourceStationId, String sourceFileName) {
        StationIDLink link = links.get(sourceFileName + "#" + sourceStationId);
        // -1 means the station was not linked by the last merge.
        return link == null ? -1 : link.getAggregatedID();
    }

    public StationIDLink getStationSourceIDLink(int aggregatedStationID) {
        // Linear scan over all links. If several links share an aggregated ID, which one is
        // returned is not fixed.
        return links.values().stream().filter(l -> l.getAggregatedID() == aggregatedStationID).findFirst().orElse(null);
    }

    // stations of the merged cave, stored by their member stations
    public void addClosure(int startStationId, int leadStationId) {
        // Both IDs must be linked by a merge; an unlinked ID gives null and the following lines
        // throw.
        StationIDLink start = getStationSourceIDLink(startStationId), lead = getStationSourceIDLink(leadStationId);
        Closure c = new Closure();
        c.startMember = start.getProjectName();
        c.startID = start.getID();
        c.leadMember = lead.getProjectName();
        c.leadID = lead.getID();
        closures.add(c);
    }

    public void removeClosure(int index) {
        closures.remove(index);
    }

    public Collection<String> getClosuresDescriptionList() {
        // A closure from station 7 of A to station 4 of B reads "B #4 -> A #7".
        return closures.stream().map(c -> c.leadMember + " #" + c.leadID + " -> " + c.startMember + " #" + c.startID)
                .collect(Collectors.toList());
    }

    // adds a zero-length closure shot from each lead station to its start station, when both members were merged
    public void addClosures(CaveFile caveFile) {
        closures.forEach(c -> {
            SurveyData start = caveFile.findByID(getStationAGGIDFromSource(c.startID, c.startMember));
            SurveyData lead = caveFile.findByID(getStationAGGIDFromSource(c.leadID, c.leadMember));
            // A closure whose stations are missing from this cave, for example because a member
            // failed to merge, is skipped.
            if (start != null && lead != null) {
                // The new CLOSURE shot runs from the lead station to the start station and is
                // named after both. It takes the lead's section, explorer and colour, the start's
                // depth, and today's date.
                caveFile.addStation(lead.getSection(), lead.getExplorer(), LocalDate.now(), lead.getName() + "-" + start.getName(), 0, 0, -1,
                        start.getDepth(), lead.getID(), start.getID(), TypeShot.CLOSURE.name(), Color.valueOf(lead.getColor()), 0, 0, 0, 0, 0, 0,
                        "", ProfileType.VERTICAL.name(), false);
            }
        });
    }
}
