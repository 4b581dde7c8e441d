/*
 * Parses a TML survey document from caveFile.inStream, adds each SurveyData element to the cave's
 * survey list, and copies the cave name and unit. Short tag names are expanded to full ones before
 * parsing. A document with no SurveyData fails the task before anything is added.
 */
package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.types.tools.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javafx.concurrent.Task;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Import of an older zipped TML (caveFile.inStream, positioned on its entry): the survey rows (SurveyData, full or
 * abbreviated tags) with the cave name and unit, whatever else the document holds.
 */
public class TMLv2ImportTask extends Task<Void> {

    protected CaveFile caveFile;

    public void setCaveFile(CaveFile caveFile) {
        this.caveFile = caveFile;
    }

    @Override
    protected Void call() throws Exception {
        // The whole remaining stream is read into memory.
        String text = Utils.convertStreamToString(caveFile.inStream);
        String[] full = CaveFile.XMLAbbreviation.getFullList(), abbreviated = CaveFile.XMLAbbreviation.getShortList();
        for (int i = 0; i < full.length; i++) {
            // A plain text replacement, applied pair by pair in list order, so each short form is
            // replaced wherever it appears, not only in tag names.
            text = text.replace(abbreviated[i], full[i]);
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With this feature set, any DOCTYPE declaration makes parse throw.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));

        NodeList rows = doc.getElementsByTagName("SurveyData");
        if (rows.getLength() == 0) {
            throw new IOException("No survey data");
        }
        Unmarshaller un = JAXBContext.newInstance(SurveyData.class).createUnmarshaller();
        for (int i = 0; i < rows.getLength(); i++) {
            // Unmarshalling by declared type lets each SurveyData element be read even though it
            // is not the document root. Rows are appended after any already in the list.
            caveFile.getSurveyData().add(un.unmarshal(rows.item(i), SurveyData.class).getValue());
        }
        caveFile.setCaveName(firstText(doc, "caveName", "CaveName"));
        caveFile.setUnit(firstText(doc, "unit", "Unit"));
        return null;
    }

    /**
     * Names are tried in order and the first one with a match wins. Returns the trimmed text of
     * its first element, or null when no name is found.
     */
    private static String firstText(Document doc, String... names) {
        for (String name : names) {
            NodeList nl = doc.getElementsByTagName(name);
            if (nl.getLength() > 0) {
                return nl.item(0).getTextContent().trim();
            }
        }
        return null;
    }
}
