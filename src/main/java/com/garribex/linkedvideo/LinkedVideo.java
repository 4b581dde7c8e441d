package com.garribex.linkedvideo;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.util.Duration;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The station-to-time links of one video, saved next to the video as "<video>.vlnk" (XML).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkedVideo {

    private String videoFileName;
    @XmlElement(name = "stationTimeLink")
    private List<StationTimeLink> stationTimeLinks = new ArrayList<>();

    private LinkedVideo() {
    }

    public LinkedVideo(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    /**
     * Reads a .vlnk file; an unreadable file gives an empty link set for the video.
     */
    public static LinkedVideo loadLinkedVideo(String vlnkPath) {
        try {
            return (LinkedVideo) JAXBContext.newInstance(LinkedVideo.class).createUnmarshaller().unmarshal(new File(vlnkPath));
        } catch (JAXBException ex) {
            Logger.getLogger(LinkedVideo.class.getName()).log(Level.SEVERE, vlnkPath, ex);
            return new LinkedVideo(new File(vlnkPath.replaceFirst("\\.vlnk$", "")).getName());
        }
    }

    public List<StationTimeLink> getStationTimeLinks() {
        return stationTimeLinks;
    }

    /**
     * The first link at or after the time, or null.
     */
    public StationTimeLink getNextStation(Duration time) {
        return stationTimeLinks.stream().filter(link -> link.getDuration() >= time.toSeconds())
                .min(Comparator.comparingInt(StationTimeLink::getDuration)).orElse(null);
    }

    /**
     * The last link at or before the time, or null.
     */
    public StationTimeLink getPreviousStation(Duration time) {
        return stationTimeLinks.stream().filter(link -> link.getDuration() <= time.toSeconds())
                .max(Comparator.comparingInt(StationTimeLink::getDuration)).orElse(null);
    }
}
