package com.garribex.linkedvideo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Path;
import javafx.util.Duration;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkedVideoTest {

    // saved as MapController.onSaveLinkFileAction does, loaded back as loadVideo does
    @Test
    void vlnkSavedAndLoadedBack(@TempDir Path dir) throws Exception {
        LinkedVideo video = new LinkedVideo("dive.mp4");
        // Arguments as the getters below read them: file, station ID, AGGstationID, duration.
        video.getStationTimeLinks().add(new StationTimeLink("main.tml", 3, 12, 40));
        video.getStationTimeLinks().add(new StationTimeLink("side.tml", 7, 25, 95));
        // The link file is the video path plus ".vlnk".
        String vlnk = dir.resolve("dive.mp4").toString() + ".vlnk";
        Marshaller marshaller = JAXBContext.newInstance(LinkedVideo.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        try (FileOutputStream out = new FileOutputStream(vlnk)) {
            marshaller.marshal(video, out);
        }

        LinkedVideo loaded = LinkedVideo.loadLinkedVideo(vlnk);
        assertEquals(2, loaded.getStationTimeLinks().size());
        StationTimeLink second = loaded.getStationTimeLinks().get(1);
        assertEquals("side.tml", second.getStationFileName());
        assertEquals(7, second.getStationID());
        assertEquals(25, second.getAGGstationID());
        assertEquals(95, second.getDuration());
    }

    // the video cursor sits between the previous and the next linked station; a link at the exact time is both
    @Test
    void previousAndNextStationAroundATime() {
        LinkedVideo video = new LinkedVideo("dive.mp4");
        StationTimeLink first = new StationTimeLink("main.tml", 1, 1, 10);
        StationTimeLink second = new StationTimeLink("main.tml", 2, 2, 60);
        // Added out of order, so lookups must not depend on list order.
        video.getStationTimeLinks().add(second);
        video.getStationTimeLinks().add(first);
        assertSame(first, video.getPreviousStation(Duration.seconds(30)));
        assertSame(second, video.getNextStation(Duration.seconds(30)));
        assertSame(second, video.getPreviousStation(Duration.seconds(60)));
        assertSame(second, video.getNextStation(Duration.seconds(60)));
        // Nothing before the first link at 10 s and nothing after the last at 60 s gives null.
        assertNull(video.getPreviousStation(Duration.seconds(5)));
        assertNull(video.getNextStation(Duration.seconds(61)));
    }
}
