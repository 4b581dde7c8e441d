/*
 * Loads, merges and exports a cave survey held in this object, where shots are SurveyData rows
 * linked to one another through FromID and ClosureToID. The readers fill the shot list from
 * several sources: the XML TML format (with tag abbreviation), TRO and DAT text files, SRV and WPJ
 * projects through an import task, and spreadsheets. A fixed chain of clean-up passes then
 * normalises shot types, closures and wall shapes. The writers turn the same data into TML, DAT
 * with a MAK project line, KML, SVG, CSV and OBJ. Most of them place stations through
 * stationGeolocation, indexed by shot ID, and the first START station, so IDs must stay valid
 * array positions; compactIDRange restores that after a merge.
 */
package com.garribex.cavelib;

import com.garribex.cavelib.SRVImport.SRV_WPJ;
import com.garribex.cavelib.aggregator.Aggregation;
import com.garribex.cavelib.carto.CaveCarto;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.OverlayRectangle;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.PointWithNormal;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.cavelib.component.corridor.ProfileShape;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.component.corridor.RadiusVector;
import com.garribex.cavelib.component.corridor.TriangleIndices;
import com.garribex.cavelib.task.SRVImportTask;
import com.garribex.cavelib.task.TMLLiveImportTask;
import com.garribex.cavelib.task.TMLv2ImportTask;
import com.garribex.types.LineType;
import com.garribex.types.Location;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class CaveFile extends Cave3D {

    public String url;
    public boolean isDisplayed;

    public InputStream inStream;
    
    //import object
    private TMLLiveImportTask importTMLFileTask;
    /**
     * Set by initTaskImportSRVFiles. loadWPJFile and setDefaultWallImportParameter dereference it,
     * so that init call must come first.
     */
    private SRVImportTask importSRVFilesTask;
    private TMLv2ImportTask importTMLv2FileTask;
    
    @XmlTransient
    private Boolean aggregation = false;
    
    public CaveFile(){
        this.aggregation = false;
    }
    
    /**
     * Builds a survey-only copy. Shots, unit, azimuth mode and corrections go through setters,
     * while listLoop and comeFromStationMap are assigned directly, so both objects share those
     * very collections. Cartography elements, name and description are not taken over.
     */
    public CaveFile(CaveFile cF){
        this.setSurveyData(cF.getSurveyData());
        this.setUnit(cF.getUnit());
        this.setUseMagneticAzimuth(cF.getUseMagneticAzimuth());
        
        this.listLoop = cF.listLoop;
        this.setListCorrection(cF.getListCorrection());
        
        this.comeFromStationMap = cF.comeFromStationMap;
        
        this.aggregation = cF.aggregation;
    }
    
    public TMLv2ImportTask getImportTMLv2FileTask() {
        return importTMLv2FileTask;
    }

    public void setImportTMLv2FileTask(TMLv2ImportTask importTMLv2FileTask) {
        this.importTMLv2FileTask = importTMLv2FileTask;
    }
    
    /**
     * Exposes the live TML task as a plain Task<Void>; it stays null until
     * initTaskImportTMLLiveFile runs.
     */
    public Task<Void> getImportTMLFileTask(){
        return importTMLFileTask;
    }
    
    public SRVImportTask getImportSRVFilesTask(){
        return importSRVFilesTask;
    }
    
    public Boolean isAggregation() {
        return aggregation;
    }
    
    public void setAggregation(Boolean aggregation) {
        this.aggregation = aggregation;
    }
    
    /**
     * Marshals either this whole object or, when onlySelection is true, the result of
     * makeFilteredCopy(setID), using a JAXB context built for CaveCarto with indented output;
     * setID is read only in that case. With shorten set, the XML is first written to memory and
     * then rewritten by shortenXML into os. JAXB and I/O failures are rethrown as
     * IllegalStateException, so callers handle no checked exception.
     */
    public void saveTMLFile(OutputStream os, boolean shorten, boolean onlySelection, BitSet setID) {
        if (shorten) {
            //with temporary file
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                JAXBContext jaxbContext = JAXBContext.newInstance(CaveCarto.class);
                Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

                if (onlySelection) {
                    jaxbMarshaller.marshal(makeFilteredCopy(setID), baos);
                } else {
                    jaxbMarshaller.marshal(this, baos);
                }
                shortenXML(new ByteArrayInputStream(baos.toByteArray()), os);
            } catch (JAXBException | IOException ex) {
                throw new IllegalStateException("TML not saved", ex);
            }
        } else {
            try {
                JAXBContext jaxbContext = JAXBContext.newInstance(CaveCarto.class);
                Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

                if (onlySelection) {
                    jaxbMarshaller.marshal(makeFilteredCopy(setID), os);
                } else {
                    jaxbMarshaller.marshal(this, os);
                }
            } catch (JAXBException ex) {
                throw new IllegalStateException("TML not saved", ex);
            }
        }
    }

    //replaces the full tag names by their abbreviations
    private void shortenXML(InputStream in, OutputStream out) throws IOException {
        // Timing runs only when the PROFILING_CAVELIB flag is on; the start and end calls share
        // the same key.
        if (com.garribex.types.Constant.PROFILING_CAVELIB) Profiling.startClock("shortenXML");
        
        // The anonymous holder lets the lambdas below reassign the text, which a local variable
        // could not be, since lambdas capture only effectively final locals. (?m) makes ^ match at
        // every line start, so the indentation of each line is removed, not just that of the
        // first.
        var ref = new Object() { String entireFileText = Utils.convertStreamToString(in).replaceAll("(?m)^ +<", "<"); };

        XMLAbbreviation.listAbbreviations.forEach(xML -> {
            ref.entireFileText = ref.entireFileText.replace("<" + xML.getFull() + ">", "<" + xML.getAbreviated() + ">");
            ref.entireFileText = ref.entireFileText.replace("</" + xML.getFull() + ">", "</" + xML.getAbreviated() + ">");
        });
        
        out.write(ref.entireFileText.getBytes(StandardCharsets.UTF_8));

        if (com.garribex.types.Constant.PROFILING_CAVELIB) Profiling.getClock("shortenXML", "End");
    }

    /**
     * Prepares TML text for unmarshalling. When expandAbbreviations is true, short tags are turned
     * back into full names with the same exact <X> and </X> matching as shortenXML. Then, in every
     * case, the listUpdates pairs rename capitalised element names to their lower-case spellings,
     * for example <Unit> to <unit>. The result is written as UTF-8.
     */
    private void processInXML(InputStream in, OutputStream out, boolean expandAbbreviations) throws IOException {
        if (com.garribex.types.Constant.PROFILING_CAVELIB) Profiling.startClock("expandXML");
        
        var ref = new Object() { String entireFileText = Utils.convertStreamToString(in); };

        //abbreviated tags back to their full names
        if (expandAbbreviations) {
            XMLAbbreviation.listAbbreviations.forEach(xML -> {
                ref.entireFileText = ref.entireFileText.replace("<" + xML.getAbreviated() + ">", "<" + xML.getFull() + ">");
                ref.entireFileText = ref.entireFileText.replace("</" + xML.getAbreviated() + ">", "</" + xML.getFull() + ">");
            });
        }

        //additional replace
        XMLAbbreviation.listUpdates.forEach(xML -> {
            ref.entireFileText = ref.entireFileText.replace("<" + xML.getFull() + ">", "<" + xML.getAbreviated() + ">");
            ref.entireFileText = ref.entireFileText.replace("</" + xML.getFull() + ">", "</" + xML.getAbreviated() + ">");
        });

        out.write(ref.entireFileText.getBytes(StandardCharsets.UTF_8));

        if (com.garribex.types.Constant.PROFILING_CAVELIB) Profiling.getClock("expandXML", "End");
    }
        
    /**
     * Each call replaces any earlier live-import task with a new one bound to this cave.
     */
    public void initTaskImportTMLLiveFile(){
        importTMLFileTask = new TMLLiveImportTask();  
        importTMLFileTask.setCaveFile(this);
    }
    
    /**
     * Same as the live import: a new version-2 task bound to this cave replaces the previous one.
     */
    public void initTaskImportTMLFileV2(){
        importTMLv2FileTask = new TMLv2ImportTask();  
        importTMLv2FileTask.setCaveFile(this);
    }
    
    /**
     * Creates a fresh SRV import task bound to this cave. A null list skips setFileList, so the
     * files can be supplied later, as loadWPJFile does from a project file.
     */
    public void initTaskImportSRVFiles(List<File> lFiles) {
        importSRVFilesTask = new SRVImportTask();
        importSRVFilesTask.setCaveFile(this);
        if (lFiles != null) {
            importSRVFilesTask.setFileList(lFiles);
        }
    }
    
    /**
     * Moves every top-level part of a freshly unmarshalled CaveCarto into this object through
     * setters: description, unit, name, geocoding, every cartography element list, layers,
     * constraints, overlays, annotations, linked surfaces and shots. setConstraints is overridden
     * below, so this step also attaches each constraint to this cave. aggregation ends false
     * whatever it held before.
     */
    private void copyValues(CaveCarto temCave) {
        this.setDescription(temCave.getDescription());
        this.setUnit(temCave.getUnit());
        this.setCaveName(temCave.getCaveName());
        this.setGeoCoding(temCave.getGeoCoding());

        this.setLineElements(temCave.getLineElements());
        this.setRectangleElements(temCave.getRectangleElements());
        this.setPageRectangles(temCave.getPageRectangles());
        this.setEllipseElements(temCave.getEllipseElements());
        this.setSplineElements(temCave.getSplineElements());
        this.setLayerList(temCave.getLayerList());
        this.setConstraints(temCave.getConstraints());
        this.setOverlayElements(temCave.getOverlayElements());
        this.setListAnnotation(temCave.getListAnnotation());
        this.setLinkedSurfaceElements(temCave.getLinkedSurfaceElements());

        this.setSurveyData(temCave.getSurveyData());
        this.setUseMagneticAzimuth(temCave.getUseMagneticAzimuth());
        
        this.aggregation = false;
    }

    /**
     * Replaces the current survey with the content of a TML stream. The text is run through
     * processInXML, read by StAX with DTDs and external entities disabled, unmarshalled into a
     * temporary CaveCarto, copied in, then repaired by a fixed series of passes. Pass order
     * matters: closures are flagged from ClosureToID before removeInvalidClosure checks them, shot
     * types are normalised after that, and wall shapes are filled before setWallsToRealZero
     * inspects them.
     */
    public void loadTMLFile(InputStream in, boolean expandAbbreviations) throws JAXBException, IOException {
        JAXBContext context;
        Unmarshaller un = null;

        context = JAXBContext.newInstance(CaveCarto.class);

        un = context.createUnmarshaller();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //expand abbreviated tags
        processInXML(in, baos, expandAbbreviations);

        CaveCarto temCave;
        try {
            //parse without DTD and external entities
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(new ByteArrayInputStream(baos.toByteArray()));
            temCave = (CaveCarto) un.unmarshal(xsr);
        } catch (XMLStreamException ex) {
            // Stream errors are wrapped so that every parse failure reaches the caller as a
            // JAXBException.
            throw new JAXBException(ex);
        }
        
        this.getSurveyData().clear();

        copyValues(temCave);

        setLineTypeDefault();
        
        // Must run before removeInvalidClosure. Any shot whose ClosureToID is not -1 is typed
        // CLOSURE here, so the clean-up also checks closures that were saved under another type.
        setClosureCompatibility();

        removeInvalidClosure();

        // Runs after the closure checks. Those compare type names directly, so an unknown type
        // never counted as a closure there; here it becomes REAL.
        validateTypeShot();

        // Gives each shot with no radius vectors a default wall before setWallsToRealZero looks at
        // the shapes.
        setWallIfAllEmpty();
        
        setWallsToRealZero();
    }
    
    /**
     * Each shot whose type string names no TypeShot constant, such as a misspelled value, is
     * rewritten as REAL; valid names are left as they are.
     */
    private void validateTypeShot(){
        //unknown shot types become REAL
        getSurveyData().stream().forEach((sD) -> {
            try{
                TypeShot.valueOf(sD.getType());
            }catch(IllegalArgumentException ill){
                sD.setType(TypeShot.REAL.name());
            }
        });
    }
    
    /**
     * Drops CLOSURE shots in three passes: those whose target is their own origin, those whose
     * ClosureToID matches no shot's ID, and those whose FromID matches no shot. Example: a closure
     * with FromID 4 and ClosureToID 4 goes in the first pass; one pointing to ID 99 in a cave
     * whose IDs stop at 50 goes in the second. Each predicate scans the whole list, so cost grows
     * with the square of the shot count.
     */
    private void removeInvalidClosure() {
        //closures to self, or to/from a missing station
        getSurveyData().removeIf(s -> s.getType().equals(TypeShot.CLOSURE.name()) && s.getClosureToID() == s.getFromID());

        getSurveyData().removeIf(s -> s.getType().equals(TypeShot.CLOSURE.name()) && getSurveyData().stream().noneMatch((sI) -> (sI.getID() == s.getClosureToID())));

        getSurveyData().removeIf(s -> s.getType().equals(TypeShot.CLOSURE.name()) && getSurveyData().stream().noneMatch((sI) -> (sI.getID() == s.getFromID())));
    }

    /**
     * Elements loaded without a line type get STANDARD, so every element's style carries a line
     * type after loading.
     */
    private void setLineTypeDefault() {
        getElements().stream().filter(e -> e.getStyle().getLineType() == null).forEach(e -> e.getStyle().setLineType(LineType.STANDARD.name()));
    }

    /**
     * Looks a station name up in two steps: first among non-START shots of the given section,
     * then, if none matches, across every shot of every section, START ones included. It returns
     * the ID of the first match in list order, or -1. Example: name '5' with section 'A' returns
     * shot '5' of section B only when section A has no non-START shot named '5'.
     */
    private int getIDFromNamedStationEvery(String name, String nameSection) {
        int res = -1;
        List<SurveyData> lS = getSurveyData().stream().filter((s) -> (s.getName().equals(name)
                && s.getSectionNoTags().equals(nameSection) && !s.getType().equals(TypeShot.START.name()))).collect(Collectors.toList());
        if (lS.isEmpty()) {
            //name unique across the cave
            lS = getSurveyData().stream().filter((s) -> (s.getName().equals(name))).collect(Collectors.toList());
            if (lS.isEmpty()) {
                return res;
            }
            res = lS.get(0).getID();
        } else {
            res = lS.get(0).getID();
        }
        return res;
    }
    
    /**
     * First shot with that name anywhere in the cave, or -1. The TRO builder uses it, so names
     * there are treated as unique across sections.
     */
    private int getIDFromNamedStation(String nameStation) {
        return getSurveyData().stream()
                .filter(s -> s.getName().equals(nameStation))
                .mapToInt(SurveyData::getID).findFirst().orElse(-1);
    }

    /**
     * Same lookup restricted to one section, START shots included. The DAT builder uses it, so
     * equal names in different sections stay apart.
     */
    private int getIDFromNamedStation(String nameStation, String nameSection) {
        return getSurveyData().stream()
                .filter(s -> s.getName().equals(nameStation) && s.getSectionNoTags().equals(nameSection))
                .mapToInt(SurveyData::getID).findFirst().orElse(-1);
    }

    /**
     * Read TRO file.
     *
     * @param fichier
     * @throws IOException
     */
    public void loadTROFile(File fichier) throws IOException {
        // read the file line by line
        BufferedReader buffer;
        // Reading and building are separate. Every leg is parsed into a SegmentImport first; then
        // each section is turned into shots in order of first appearance, so a section can hook
        // onto stations built by the sections before it.
        StringBuilder builder;
        ArrayList<SegmentImport> lS = new ArrayList<>();
        int c = 0;
        // Stays empty until the first Param line, so any leg read before one lands in a section
        // with an empty name.
        String nameSection = "";

        // Carries the previous leg's To, used when a leg's From token is blank.
        String from = "";
        String colorCode = "";

        // Every TRO leg gets today's date; no date is read from the file.
        LocalDate date = LocalDate.now();

        this.setCaveName("Import TRO");

        // True while the current section's Param line has 'Clino' as its fourth token. It selects
        // both how inclination is stored when parsed and whether a depth is computed when shots
        // are built.
        boolean leftRight = false;

        // Counts Param lines; it numbers the sections 'Section1', 'Section2' and so on, and picks
        // their colour.
        int previousStation = 0;

        try ( // create the buffered reader
                BufferedReader tempBuffer = new BufferedReader(new FileReader(fichier.getPath()))) {
            buffer = tempBuffer;
            
            try {
                // The first five lines are skipped unread; the sixth is the first one examined.
                buffer.readLine();
                buffer.readLine();
                buffer.readLine();
                buffer.readLine();
                buffer.readLine();
                
                builder = new StringBuilder(buffer.readLine());
                // The loop ends at the first line containing '[Configuration'. A file without such
                // a line reaches end of stream, where readLine returns null and new
                // StringBuilder(null) throws NullPointerException.
                while (!builder.toString().contains("[Configuration")) {
                    // A Param line opens a new section. Example: the third Param line gives
                    // 'Section3' and colour index 3 % n for a palette of n colours, so the first
                    // section starts at index 1, not 0.
                    if(builder.toString().split(" ")[0].equals("Param")) {
                        previousStation ++;
                        nameSection = "Section" + previousStation;
                        colorCode = Constant.PREDEFINED_COLOR[previousStation % Constant.PREDEFINED_COLOR.length];

                        // The line is split on single spaces, so 'Clino' must be exactly the
                        // fourth space-separated field; doubled spaces insert empty fields and
                        // shift it.
                        if (builder.toString().split(" ")[3].equals("Clino")) {
                            leftRight = true;
                        } else {
                            leftRight = false;
                        }

                        // The line right after a Param line is skipped, then reading resumes with
                        // the next one.
                        buffer.readLine();
                        
                        builder = new StringBuilder(buffer.readLine()); 
                        continue;
                    }                                           
                    
                    c++;
                    // Splitting on single spaces and then dropping the empty strings lets columns
                    // be separated by any run of spaces: 'A1   A2  12.3' gives [A1, A2, 12.3].
                    Object[] tempList = new ArrayList<>(Arrays.asList(builder.toString().split(" "))).stream().filter(s -> !s.equals("")).toArray();
                    
                    SegmentImport sI = new SegmentImport();
                    sI.Survey_name = nameSection;
                    sI.Colorcode = colorCode;
                    sI.Team = "Unknown";
                    sI.From = tempList[0].toString();
                    if(sI.From.isBlank()) sI.From = from;
                    sI.To = tempList[1].toString();
                    // Remembered as the fallback From of the next leg.
                    from = sI.To;
                    sI.Survey_date = date;
                    sI.usesInclination = leftRight;
                    
                    // Each measurement that is missing or not a number becomes 0. The broad catch
                    // also covers a short line, where the index is out of range. Only From and To
                    // are mandatory: a line with fewer than two tokens throws out of the method.
                    try{
                        sI.Length = Double.parseDouble(tempList[2].toString());
                    }catch(Exception e){
                        sI.Length = 0;
                    }
                    
                    try{
                        sI.Bearing = Double.parseDouble(tempList[3].toString());
                    }catch(Exception e){
                        sI.Bearing = 0;
                    }                    
                                            
                    try{
                        // In Clino sections the reading is kept as is; otherwise its sign is
                        // flipped here, and that flipped value is later passed on unchanged in
                        // place of a computed depth.
                        if(leftRight)
                            sI.Inc = Double.parseDouble(tempList[4].toString());
                        else
                            sI.Inc = -Double.parseDouble(tempList[4].toString());
                    }catch(Exception e){
                        sI.Inc = 0;
                    }
                    
                    try{
                        sI.Left = Double.parseDouble(tempList[5].toString());
                    }catch(Exception e){
                        sI.Left = 0;
                    }
                    try{
                        sI.Right = Double.parseDouble(tempList[6].toString());
                    }catch(Exception e){
                        sI.Right = 0;
                    }
                    try{
                        sI.Up = Double.parseDouble(tempList[7].toString());
                    }catch(Exception e){
                        sI.Up = 0;
                    }                                                                
                    try{
                        sI.Down = Double.parseDouble(tempList[8].toString());
                    }catch(Exception e){
                        sI.Down = 0;
                    }                    
                    lS.add(sI);
                                    
                    // One empty line after a leg is skipped. A second consecutive empty line is
                    // read as a leg, and its missing From token throws.
                    builder = new StringBuilder(buffer.readLine());
                    if(builder.toString().equals(""))
                        builder = new StringBuilder(buffer.readLine());
                }
                                                                                            
                    } finally {
                        buffer.close();
                    }
            
            // Groups legs by section in order of first appearance. Sorting by getId keeps file
            // order because TRO legs all keep Id 0 and Stream.sorted is stable on ordered streams.
            lS.stream()
                    .map((sI) -> sI.Survey_name)
                    .distinct()
                    .map((currentNameSection) -> lS.stream().filter(s -> s.Survey_name.equals(currentNameSection)).sorted(Comparator.comparing(SegmentImport::getId)).collect(Collectors.toList()))
                    .forEach((lSS) -> {
                        // Chooses a direction per section. It is forward when the first leg's From
                        // already exists (searched by section, then anywhere), backward when only
                        // the last leg's To exists, and forward again when neither does, which
                        // then starts the section at a new START station.
                        int asFW = 1;
                        if (getIDFromNamedStationEvery(lSS.get(0).From, lSS.get(0).Survey_name) != -1) {
                            asFW = 1;
                        } else if (getIDFromNamedStationEvery(lSS.get(lSS.size() - 1).To, lSS.get(lSS.size() - 1).Survey_name) != -1) {
                            asFW = 0;
                        }

                        //consider forward
                        if (asFW != 0) {
                            // Forward pass, in file order. Each leg ends in one of three shapes:
                            // both ends known gives a starred copy of To hung from From; only From
                            // known gives To hung from From; only To known gives To again, with
                            // parent -1 and its depth derived from the existing To.
                            for (SegmentImport sI1 : lSS) {
                                // A leg touching no known station first creates a START shot named
                                // after From, with zero measurements and no parent, so the
                                // branches below find From and attach To to it.
                                if (getIDFromNamedStation(sI1.From) == -1 && getIDFromNamedStation(sI1.To) == -1) {
                                    addStation(sI1.Survey_name, 
                                            sI1.Team, 
                                            sI1.Survey_date, 
                                            sI1.From, 
                                            0, 0, 0, 0, -1, -1,
                                            TypeShot.START.name(), 
                                            Color.valueOf(sI1.Colorcode), 0, 0, 0, 0, 0, 0, sI1.Comment, ProfileType.VERTICAL.name(), false);
                                }

                                /* the leg is looping back */
                                if (getIDFromNamedStation(sI1.From) != -1 && getIDFromNamedStation(sI1.To) != -1) {
                                    //addStar
                                    addStation(sI1.Survey_name, 
                                            sI1.Team, 
                                            sI1.Survey_date, 
                                            sI1.To + "*",
                                            sI1.Bearing,
                                            sI1.Length,
                                            -1,
                                            sI1.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.From)).getDepth()
                                                    - Math.sin(sI1.Inc / 360 * 2 * Math.PI) * sI1.Length) : sI1.Inc,
                                            getIDFromNamedStation(sI1.From),
                                            -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                    // Skips the other branches. The '*' suffix keeps the second
                                    // arrival at an existing station under a distinct name, and
                                    // consolidation leaves it alone since it only handles START
                                    // shots.
                                    continue;
                                } else if (getIDFromNamedStation(sI1.From) != -1) {
                                    // In Clino sections the depth is From's depth minus
                                    // sin(inclination) × length, rounded to one decimal. Example:
                                    // From depth 10.0, Inc 30, Length 4 gives 10.0 − 0.5 × 4 =
                                    // 8.0, while Inc −30 gives 12.0.
                                    addStation(sI1.Survey_name, 
                                            sI1.Team, 
                                            sI1.Survey_date, 
                                            sI1.To,
                                            sI1.Bearing,
                                            sI1.Length,
                                            -1,
                                            sI1.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.From)).getDepth()
                                                    - Math.sin(sI1.Inc / 360 * 2 * Math.PI) * sI1.Length) : sI1.Inc,
                                            getIDFromNamedStation(sI1.From),
                                            -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                } else {
                                    // Reached only when From is unknown and To known. The parent
                                    // ID passed is therefore -1, and the depth comes from the
                                    // existing To with the inclination's sign reversed: 10.0 −
                                    // sin(−30°) × 4 = 12.0 for the numbers above.
                                    addStation(sI1.Survey_name, 
                                            sI1.Team,
                                            sI1.Survey_date,
                                            sI1.To,
                                            sI1.Bearing,
                                            sI1.Length,
                                            -1,
                                            sI1.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.To)).getDepth()
                                                    - Math.sin(-sI1.Inc / 360 * 2 * Math.PI) * sI1.Length) : sI1.Inc,
                                            getIDFromNamedStation(sI1.From), -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                }
                            }
                        } else {
                            //Consider backward                            
                            for (int isI = lSS.size() - 1; isI >= 0; isI--) {
                                // Backward pass, from the last leg to the first. Each bearing is
                                // reversed with (B + 180) % 360, so 350 becomes 170 and 90 becomes
                                // 270.
                                SegmentImport sI1 = lSS.get(isI);

                                // With neither end known, the START is named after To, since the
                                // walk begins at the far end.
                                if (getIDFromNamedStation(sI1.From) == -1 && getIDFromNamedStation(sI1.To) == -1) {
                                    addStation(sI1.Survey_name, 
                                            sI1.Team,
                                            sI1.Survey_date,
                                            sI1.To,
                                            0,
                                            0,
                                            0,
                                            0,
                                            -1, -1,
                                            TypeShot.START.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0, 0, 0, 0, 0, sI1.Comment, ProfileType.VERTICAL.name(), false);
                                }

                                /* the leg is looping back */
                                if (getIDFromNamedStation(sI1.From) != -1 && getIDFromNamedStation(sI1.To) != -1) {
                                    //addStar
                                    addStation(sI1.Survey_name, 
                                            sI1.Team, 
                                            sI1.Survey_date,
                                            sI1.To + "*",
                                            (sI1.Bearing + 180) % 360,
                                            sI1.Length,
                                            -1,
                                            sI1.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.From)).getDepth()
                                                    - Math.sin(sI1.Inc / 360 * 2 * Math.PI) * sI1.Length) : sI1.Inc,
                                            getIDFromNamedStation(sI1.From),
                                            -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                    continue;
                                } else if (getIDFromNamedStation(sI1.From, sI1.Survey_name) != -1) {
                                    addStation(sI1.Survey_name, 
                                            sI1.Team, 
                                            sI1.Survey_date,
                                            sI1.To,
                                            (sI1.Bearing + 180) % 360,
                                            sI1.Length,
                                            -1,
                                            sI1.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.From)).getDepth()
                                                    - Math.sin(sI1.Inc / 360 * 2 * Math.PI) * sI1.Length) : sI1.Inc,
                                            getIDFromNamedStation(sI1.From),
                                            -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                } else {
                                    // Here the new shot is named after From, the end not yet
                                    // built, with parent -1 and depth from the known To. Clino
                                    // example: To depth 8.0, Inc 30, Length 4 gives 8.0 + 0.5 × 4
                                    // = 10.0.
                                    addStation(sI1.Survey_name, 
                                            sI1.Team,
                                            sI1.Survey_date,
                                            sI1.From,
                                            (sI1.Bearing + 180) % 360,
                                            sI1.Length,
                                            -1,
                                            sI1.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.To)).getDepth()
                                                    - Math.sin(-sI1.Inc / 360 * 2 * Math.PI) * sI1.Length) : sI1.Inc,
                                            getIDFromNamedStation(sI1.From), -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                }
                            }
                        }
                    });
                 //force a single name per station
                 consolidateCompassDAT();
            }
    }

    /**
     * Read DAT file.
     *
     * @param fichier
     * @throws IOException
     */
    public void loadDATFile(File fichier) throws IOException {
        // Reads survey blocks, each a header of fixed lines followed by shot rows up to a
        // form-feed line. It then builds shots the same way as the TRO reader, except that every
        // lookup inside the passes is limited to the leg's section and depth is always computed
        // from the inclination.
        BufferedReader buffer;
        StringBuilder builder;
        ArrayList<SegmentImport> lS = new ArrayList<>();
        int c, d;
        // Running leg number across all blocks; it becomes SegmentImport.Id, so sorting by Id
        // restores file order.
        int idSegment = 0;
        String colorCode, nameSection;

        try ( // create the buffered reader
                BufferedReader tempBuffer = new BufferedReader(new FileReader(fichier.getPath()))) {
            buffer = tempBuffer;
            // c counts blocks and picks each block's colour.
            c = 0;
            try {
                builder = new StringBuilder(buffer.readLine());
                // Blocks repeat until an empty line, or a line whose first character has code 26,
                // which exportDATFile writes as the last character of its files.
                while (builder != null && builder.length() > 0 && builder.charAt(0) != (char) 26) {
                    //init ColorCode
                    colorCode = Constant.PREDEFINED_COLOR[c % Constant.PREDEFINED_COLOR.length];
                    c++;

                    // Each block's first line is taken as the cave name, so with several blocks
                    // the last one wins.
                    setCaveName(builder.toString());

                    nameSection = buffer.readLine();
                    if (nameSection != null) {
                        if (!nameSection.isEmpty()) {
                            // substring(12) drops the 12-character 'SURVEY NAME:' label: 'SURVEY
                            // NAME: A1' gives ' A1', trimmed to 'A1'. A non-empty line shorter
                            // than 12 characters throws StringIndexOutOfBoundsException.
                            nameSection = nameSection.substring(12).trim();
                        }
                    }

                    LocalDate date;
                    String[] headerTab = new String[20];
                    builder = new StringBuilder(buffer.readLine());
                    if (builder != null) {
                        // Split on single spaces, matching the 'SURVEY DATE: M D YYYY' line that
                        // exportDATFile writes: index 2 holds the month, 3 the day and 4 the year.
                        headerTab = builder.toString().split(" ");
                    }

                    // A short header line gets its first token blanked; the date parse below then
                    // fails on the missing indexes and falls back to today.
                    if (headerTab.length < 5) {
                        headerTab[0] = "";
                    }
                    
                    // LocalDate.of takes year, month, day. Any parse or range error is logged at
                    // INFO and today is used.
                    try {
                        date = LocalDate.of(Integer.parseInt(headerTab[4]), Integer.parseInt(headerTab[2]), Integer.parseInt(headerTab[3]));
                    } catch (Exception e) {
                        Logger.getLogger(CaveFile.class.getName()).log(Level.INFO, null, e);
                        date = LocalDate.now();
                    }
                    
                    // Skips one line, reads the team line, then skips four more before the first
                    // shot row; this is the layout exportDATFile produces.
                    buffer.readLine();
                    
                    String team = buffer.readLine();
                    
                    buffer.readLine();
                    buffer.readLine();
                    buffer.readLine();
                    buffer.readLine();
                                        
                    builder = new StringBuilder(buffer.readLine());
                    d = 0;
                    
                    // Rows run until a line holding only the form-feed character \014. A block
                    // without one reads on to end of stream, where new StringBuilder(null) throws.
                    while (!builder.toString().equals("\014")) {
                        d++;

                        // The added leading space becomes the first separator below, so dataTab[0]
                        // is always empty and the fields start at index 1.
                        builder.insert(0, " ");

                        // Runs of 24 down to 1 spaces are replaced by ';', longest first, so any
                        // run of up to 24 spaces becomes a single separator. Example: ' A1    A2
                        // 10.50' becomes ';A1;A2;10.50'. A run of 25 spaces leaves ';;', an empty
                        // field that shifts every later column.
                        StringBuilder step4 = new StringBuilder(builder.toString().replace("                        ", ";"));
                        StringBuilder step5 = new StringBuilder(step4.toString().replace("                       ", ";"));
                        StringBuilder step6 = new StringBuilder(step5.toString().replace("                      ", ";"));
                        StringBuilder step7 = new StringBuilder(step6.toString().replace("                     ", ";"));
                        StringBuilder step8 = new StringBuilder(step7.toString().replace("                    ", ";"));
                        StringBuilder step9 = new StringBuilder(step8.toString().replace("                   ", ";"));
                        StringBuilder step10 = new StringBuilder(step9.toString().replace("                  ", ";"));
                        StringBuilder step11 = new StringBuilder(step10.toString().replace("                 ", ";"));
                        StringBuilder step12 = new StringBuilder(step11.toString().replace("                ", ";"));
                        StringBuilder step13 = new StringBuilder(step12.toString().replace("               ", ";"));
                        StringBuilder step14 = new StringBuilder(step13.toString().replace("              ", ";"));
                        StringBuilder step15 = new StringBuilder(step14.toString().replace("             ", ";"));
                        StringBuilder step16 = new StringBuilder(step15.toString().replace("            ", ";"));
                        StringBuilder step17 = new StringBuilder(step16.toString().replace("           ", ";"));
                        StringBuilder step18 = new StringBuilder(step17.toString().replace("          ", ";"));
                        StringBuilder step19 = new StringBuilder(step18.toString().replace("         ", ";"));
                        StringBuilder step20 = new StringBuilder(step19.toString().replace("        ", ";"));
                        StringBuilder step21 = new StringBuilder(step20.toString().replace("       ", ";"));
                        StringBuilder step22 = new StringBuilder(step21.toString().replace("      ", ";"));
                        StringBuilder step23 = new StringBuilder(step22.toString().replace("     ", ";"));
                        StringBuilder step24 = new StringBuilder(step23.toString().replace("    ", ";"));
                        StringBuilder step25 = new StringBuilder(step24.toString().replace("   ", ";"));
                        StringBuilder step26 = new StringBuilder(step25.toString().replace("  ", ";"));
                        StringBuilder step27;
                        step27 = new StringBuilder(step26.toString().replace(" ", ";"));

                        String[] dataTab = step27.toString().split(";");

                        StringBuilder sComment = new StringBuilder();
                        // Fields from index 10 onward are joined back with single spaces into the
                        // comment, which keeps a trailing space.
                        if (dataTab.length >= 11) {
                            for (int isD = 10; isD < dataTab.length; isD++) {
                                sComment.append(dataTab[isD]).append(" ");
                            }
                        }

                        // Rows with fewer than 10 fields are ignored. The rest map as 1 From, 2
                        // To, 3 length, 4 bearing, 5 inclination, 6 left, 7 up, 8 down, 9 right,
                        // the LEFT UP DOWN RIGHT order the writer emits. A non-numeric value
                        // throws NumberFormatException out of the method.
                        if (dataTab.length > 9) {
                            lS.add(new SegmentImport(idSegment, nameSection, colorCode, team,
                                    date, dataTab[1], dataTab[2],
                                    Double.parseDouble(dataTab[3]), Double.parseDouble(dataTab[4]),
                                    Double.parseDouble(dataTab[5]),
                                    Double.parseDouble(dataTab[6]), Double.parseDouble(dataTab[9]),
                                    Double.parseDouble(dataTab[7]),
                                    Double.parseDouble(dataTab[8]),
                                    sComment.toString(), true));
                            idSegment++;
                        }

                        builder = new StringBuilder(buffer.readLine());
                    }
                    // After the form feed the next line starts a new block; at end of stream null
                    // becomes '', which ends the outer loop.
                    builder = new StringBuilder(Objects.toString(buffer.readLine(), ""));
                }
            } finally {
                buffer.close();
            }

            // Legs keep their running Id, so the sort puts each section back in file order.
            lS.stream()
                    .map((sI) -> sI.Survey_name)
                    .distinct()
                    .map((currentNameSection) -> lS.stream().filter(s -> s.Survey_name.equals(currentNameSection)).sorted(Comparator.comparing(SegmentImport::getId)).collect(Collectors.toList()))
                    .forEach((lSS) -> {
                        // Same direction rule as the TRO reader: forward when the first From
                        // exists, backward when only the last To exists, forward otherwise.
                        int asFW = 1;
                        if (getIDFromNamedStationEvery(lSS.get(0).From, lSS.get(0).Survey_name) != -1) {
                            asFW = 1;
                        } else if (getIDFromNamedStationEvery(lSS.get(lSS.size() - 1).To, lSS.get(lSS.size() - 1).Survey_name) != -1) {
                            asFW = 0;
                        }

                        //consider forward
                        if (asFW != 0) {
                            for (SegmentImport sI1 : lSS) {
                                // Lookups here are limited to the leg's section, so a station name
                                // reused in another section is not joined; only the direction test
                                // above falls back to a search across sections.
                                if (getIDFromNamedStation(sI1.From, sI1.Survey_name) == -1 && getIDFromNamedStation(sI1.To, sI1.Survey_name) == -1) {
                                    addStation(sI1.Survey_name, sI1.Team, sI1.Survey_date, sI1.From,
                                            0, 0, 0, 0,
                                            -1, -1,
                                            TypeShot.START.name(), Color.valueOf(sI1.Colorcode), 0, 0, 0, 0, 0, 0,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                }

                                /* the leg is looping back */
                                if (getIDFromNamedStation(sI1.From, sI1.Survey_name) != -1
                                        && getIDFromNamedStation(sI1.To, sI1.Survey_name) != -1) {
                                    //addStar
                                    addStation(sI1.Survey_name, sI1.Team, sI1.Survey_date, sI1.To + "*",
                                            sI1.Bearing, sI1.Length, -1,
                                            Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.From, sI1.Survey_name)).getDepth()
                                                    - Math.sin(sI1.Inc / 360 * 2 * Math.PI) * sI1.Length),
                                            getIDFromNamedStation(sI1.From, sI1.Survey_name),
                                            -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                    continue;
                                } else if (getIDFromNamedStation(sI1.From, sI1.Survey_name) != -1) {
                                    // Depth is always computed here, whatever usesInclination
                                    // holds: From's depth minus sin(Inc) × length, rounded to one
                                    // decimal.
                                    addStation(sI1.Survey_name, sI1.Team, sI1.Survey_date, sI1.To,
                                            sI1.Bearing, sI1.Length, -1,
                                            Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.From, sI1.Survey_name)).getDepth()
                                                    - Math.sin(sI1.Inc / 360 * 2 * Math.PI) * sI1.Length),
                                            getIDFromNamedStation(sI1.From, sI1.Survey_name),
                                            -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                } else {
                                    // Reached when only To exists. The parent ID passed is -1, and
                                    // the depth comes from To with the inclination's sign
                                    // reversed.
                                    addStation(sI1.Survey_name, sI1.Team, sI1.Survey_date, sI1.To,
                                            sI1.Bearing, sI1.Length, -1,
                                            Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.To, sI1.Survey_name)).getDepth()
                                                    - Math.sin(-sI1.Inc / 360 * 2 * Math.PI) * sI1.Length),
                                            getIDFromNamedStation(sI1.From, sI1.Survey_name), -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                }
                            }
                        } else {
                            //Consider backward                            
                            for (int isI = lSS.size()-1; isI >= 0; isI--) {
                                // Backward pass mirrors the TRO one, with bearings reversed by (B
                                // + 180) % 360 and every lookup limited to the section.
                                SegmentImport sI1 = lSS.get(isI);

                                if (getIDFromNamedStation(sI1.From, sI1.Survey_name) == -1 && getIDFromNamedStation(sI1.To, sI1.Survey_name) == -1) {
                                    addStation(sI1.Survey_name, sI1.Team, sI1.Survey_date, sI1.To,
                                            0, 0, 0, 0,
                                            -1, -1,
                                            TypeShot.START.name(), Color.valueOf(sI1.Colorcode), 0, 0, 0, 0, 0, 0,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                }

                                /* the leg is looping back */
                                if (getIDFromNamedStation(sI1.From, sI1.Survey_name) != -1
                                        && getIDFromNamedStation(sI1.To, sI1.Survey_name) != -1) {
                                    //addStar
                                    addStation(sI1.Survey_name, sI1.Team, sI1.Survey_date, sI1.To + "*",
                                            (sI1.Bearing + 180) % 360, sI1.Length, -1,
                                            Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.From, sI1.Survey_name)).getDepth()
                                                    - Math.sin(sI1.Inc / 360 * 2 * Math.PI) * sI1.Length),
                                            getIDFromNamedStation(sI1.From, sI1.Survey_name),
                                            -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                    continue;
                                } else if (getIDFromNamedStation(sI1.From, sI1.Survey_name) != -1) {
                                    addStation(sI1.Survey_name, sI1.Team, sI1.Survey_date, sI1.To,
                                            (sI1.Bearing + 180) % 360, sI1.Length, -1,
                                            Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.From, sI1.Survey_name)).getDepth()
                                                    - Math.sin(sI1.Inc / 360 * 2 * Math.PI) * sI1.Length),
                                            getIDFromNamedStation(sI1.From, sI1.Survey_name),
                                            -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                } else {
                                    addStation(sI1.Survey_name, sI1.Team, sI1.Survey_date, sI1.From,
                                            (sI1.Bearing + 180) % 360, sI1.Length, -1,
                                            Utils.roundTo1Decimal(findByID(getIDFromNamedStation(sI1.To, sI1.Survey_name)).getDepth()
                                                    - Math.sin(-sI1.Inc / 360 * 2 * Math.PI) * sI1.Length),
                                            getIDFromNamedStation(sI1.From, sI1.Survey_name), -1,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(sI1.Colorcode), 0, 0,
                                            sI1.Up, sI1.Down, sI1.Left, sI1.Right,
                                            sI1.Comment, ProfileType.VERTICAL.name(), false);
                                }
                            }
                        }
                    });
                 //force a single name per station
                 consolidateCompassDAT();
            }
    }
    
    /**
     * Shifts the depth of sFrom and of every shot hanging below it by offsetDepth, breadth-first
     * over FromID links, rounding each result to two decimals. lDone makes each ID change only
     * once, even if links loop back. Example: an offset of −1.5 on a chain 3 → 4 → 5 at depths 10,
     * 12 and 15 gives 8.5, 10.5 and 13.5.
     */
    private void correctDATDepthFrom(SurveyData sFrom, double offsetDepth){
            List<SurveyData> lToProcess = new ArrayList<>();
            List<Integer> lDone = new ArrayList<>();
        
            lToProcess.add(sFrom);
            
            while(lToProcess.size() > 0){
                SurveyData sD = lToProcess.get(0);
                lToProcess.remove(sD);
                if (!lDone.contains(sD.getID())){
                    sD.setDepth(Utils.roundTo2Decimal(sD.getDepth() + offsetDepth));
                    lDone.add(sD.getID());
                    lToProcess.addAll(getSurveyData().stream().filter(s -> s.getFromID() == sD.getID()).collect(Collectors.toList()));
                }
            }
    }
    
    /**
     * Merges duplicate START shots made by the TRO and DAT builders. For each START, if another
     * shot with the same name has a parent (FromID not -1), the START's children are re-parented
     * to the first such shot and the START is removed. Example: START 'B7' with ID 40 and child
     * 41, plus a shot 'B7' with ID 12 hanging from 11: shot 41 gets FromID 12 and shot 40 is
     * deleted. A START without a parented namesake stays.
     */
    private void consolidateCompassDAT() {
        //search label A so that it has been split into A and A'
        List<SurveyData> lS = getSurveyData().stream().filter(s -> s.getType().equals(TypeShot.START.name())).collect(Collectors.toList());

        // Deletions are collected and applied after the scan, so the list is not changed while it
        // is being streamed.
        List<SurveyData> lDelete = new ArrayList<>();

        lS.forEach(s -> {
            List<SurveyData> lNext = getSurveyData().stream().filter(s1 -> s1.getFromID() == s.getID()).collect(Collectors.toList());

            List<SurveyData> lPrevious = getSurveyData().stream().filter(s2
                    -> s2.getID() != s.getID()
                    && s2.getName().equals(s.getName())
                    && s2.getFromID() != -1).collect(Collectors.toList());

            if (!lPrevious.isEmpty()) {
                // peek does the re-parenting; the empty forEach only drives the stream.
                lNext.stream().peek(s3 -> s3.setFromID(lPrevious.get(0).getID())).forEach(s4 -> {
                });

                lDelete.add(s);
            }
        });

        getSurveyData().removeAll(lDelete);
    }

    /**
     * Adds the content of another TML stream to this cave. The stream is parsed into a CaveSurvey
     * with abbreviations expanded and merged by mergeSurvey under the given aggregation and
     * section name; IDs are then renumbered to list positions and closure types restored.
     */
    public void mergeTMLFile(InputStream in, Aggregation a, String nameSection) throws JAXBException, IOException {
        CaveSurvey cS = getCaveSurveyFromTMLFile(in);

        mergeSurvey(cS, a, nameSection);

        //compactIDRange
        compactIDRange();

        //restore close compatibility
        setClosureCompatibility();

    }

    /**
     * Renumbers shots so each ID equals its position in the list, keeping FromID and ClosureToID
     * pointed at the same shots. The old-to-new map must be built before any ID changes, and a
     * link to an ID that no shot had becomes -1. Example: IDs 0, 5, 9 become 0, 1, 2; a FromID of
     * 9 becomes 2 and a FromID of 7 becomes -1. If two shots shared an old ID, links go to the
     * later one, because put overwrites.
     */
    private void compactIDRange() {
        HashMap<Integer, Integer> hM = new HashMap<>();

        getSurveyData().forEach((s2) -> {
            hM.put(s2.getID(), getSurveyData().indexOf(s2));
        });

        getSurveyData().forEach((s2) -> {
            s2.setID(getSurveyData().indexOf(s2));
        });

        getSurveyData().forEach((s2) -> {
            if (s2.getFromID() != -1) {
                Integer intB = hM.get(s2.getFromID());
                s2.setFromID(intB == null ? -1 : intB);
            }
        });

        getSurveyData().forEach((s2) -> {
            if (s2.getClosureToID() != -1) {
                Integer intB = hM.get(s2.getClosureToID());
                s2.setClosureToID(intB == null ? -1 : intB);
            }
        });
    }
    
    /**
     * Any shot with a ClosureToID is typed CLOSURE, whatever type it was saved with; shots at -1
     * keep their type.
     */
    private void setClosureCompatibility(){
        getSurveyData().forEach(s -> {
            if(s.getClosureToID() != -1)
                s.setType(TypeShot.CLOSURE.name());
        });
    }
    
    /**
     * Parses a TML stream into a standalone object without touching this cave, always expanding
     * abbreviations; the parser is set up exactly as in loadTMLFile.
     */
    private CaveSurvey getCaveSurveyFromTMLFile(InputStream in) throws JAXBException, IOException {
        JAXBContext context;
        Unmarshaller un;

        context = JAXBContext.newInstance(CaveCarto.class);

        un = context.createUnmarshaller();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //expand abbreviated tags
        processInXML(in, baos, true);

        try {
            //parse without DTD and external entities
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(new ByteArrayInputStream(baos.toByteArray()));
            return (CaveCarto) un.unmarshal(xsr);
        } catch (XMLStreamException ex) {
            throw new JAXBException(ex);
        }
    }

    public void exportMAKFile(File file, BitSet setID) throws IOException {
        FileWriter fw = new FileWriter(file);
        try ( BufferedWriter bW = new BufferedWriter(fw)) {
            StringBuilder gPS = new StringBuilder();

            // One entry per START shot, in list order, using the shot's stored longitude and
            // latitude with altitude fixed at 0.
            for (SurveyData s : getSurveyData().stream().filter(s -> s.getType().equals(TypeShot.START.name())).collect(Collectors.toList())) {
                gPS.append(",");
                gPS.append(String.valueOf(s.getID())).append("[")
                        .append(getUnit().contains(Constant.METERUNIT.getSymbol()) ? "M," : "F,")
                        .append(s.getLongitude()).append(",").append(s.getLatitude()).append(",0]");
            }
            gPS.append(";");

            bW.write("#" + file.getName() + ".DAT" + gPS);
        }

        //write file if one
        exportDATFile(file.getAbsolutePath() + ".DAT", setID);
    }

    /**
     * Writes one block per section in the layout loadDATFile reads: cave name, SURVEY NAME, SURVEY
     * DATE, the team lines, DECLINATION with FORMAT and zero corrections, an empty line, the
     * column header and another empty line, then one row per shot and a form-feed line. Lines end
     * in CRLF. Stations are written by numeric ID rather than by name, so a re-import gets names
     * equal to these IDs.
     */
    private void exportDATFile(String path, BitSet setID) throws IOException {
        FileWriter fw = new FileWriter(path);
        try ( WindowsBufferedWriter wBW = new WindowsBufferedWriter(fw)) {

            List<String> lNameSection = getSurveyData().stream().map(s -> s.getSectionNoTags()).distinct().collect(Collectors.toList());

            List<String> lNameSectionByImportance = new ArrayList<>();
            // The section of the first START goes first; the others follow in order of first
            // appearance among the shots.
            String firstSection = findByID(getFirstStartId()).getSectionNoTags();
            lNameSectionByImportance.add(firstSection);
            lNameSection.stream().filter(s -> !s.equals(firstSection)).forEach(lNameSectionByImportance::add);

            //foreach section
            for (String currentSection : lNameSectionByImportance) {
                
                List<String> lDate = getSurveyData().stream().filter(s -> s.getSectionNoTags().equals(currentSection)).map(SurveyData::getDate).collect(Collectors.toList());
                // The block date is the date of the section's last shot, parsed as an ISO
                // yyyy-MM-dd date; any other form throws DateTimeParseException.
                LocalDate date = LocalDate.parse(lDate.get(lDate.size()-1));                                       
                                                
                //header
                //cave name
                wBW.write(getCaveName());
                wBW.newLine();
                //SURVEY NAME: section name
                wBW.write("SURVEY NAME: " + currentSection);
                wBW.newLine();
                //SURVEY DATE: MM DD YYYY  COMMENT:text
                wBW.write("SURVEY DATE: " + date.getMonthValue() + " " + date.getDayOfMonth() + " " + date.getYear() + "  COMMENT:Exported from Ariane v3");
                wBW.newLine();

                //explorer
                List<String> lExplorer = getSurveyData().stream().filter(s -> s.getSectionNoTags().equals(currentSection)).map(SurveyData::getExplorer).collect(Collectors.toList());
                wBW.write("SURVEY TEAM: ");
                wBW.newLine();
                // Only the first shot's explorer is written as the team.
                wBW.write(lExplorer.get(0));
                wBW.newLine();
                //DECLINATION:    0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00
                wBW.write("DECLINATION:    0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00");
                wBW.newLine();
                //ligne vide
                wBW.write("");
                wBW.newLine();
                //    FROM       TO   LENGTH  BEARING      INC     LEFT       UP     DOWN    RIGHT   FLAGS  COMMENTS
                wBW.write("    FROM       TO   LENGTH  BEARING      INC     LEFT       UP     DOWN    RIGHT   FLAGS  COMMENTS");
                wBW.newLine();
                //ligne vide
                wBW.write("");
                wBW.newLine();

                //foreach shots in a section
                List<SurveyData> lSurvey = getSurveyData().stream().filter(s -> s.getSectionNoTags().equals(currentSection)).collect(Collectors.toList());

                for (SurveyData sD : lSurvey) {
                    // START shots (FromID -1) produce no row; only shots with a predecessor are
                    // written.
                    if (sD.getFromID() != -1) {
                        if (sD.getClosureToID() == -1) {
                            //137       139     10.590    133.50      2.515      0.00      0.00      0.00      0.00    CSCS
                            wBW.write(Utils.padLeft(8, " ", sD.getFromID()) + " " + Utils.padLeft(8, " ", sD.getID()) + " " + Utils.padLeft(8, " ", sD.getLength()) + " "
                                    + Utils.padLeft(8, " ", sD.getAzimut()) + " " + Utils.padLeft(8, " ", Utils.roundTo3Decimal(Double.isNaN(Math.asin((sD.getDepth() - findByID(sD.getFromID()).getDepth()) / sD.getLength())) ? 0 : -Math.asin((sD.getDepth() - findByID(sD.getFromID()).getDepth()) / sD.getLength()) * 360 / 2 / Math.PI)) + " "
                                    + Utils.padLeft(8, " ", sD.getLeft()) + " " + Utils.padLeft(8, " ", sD.getUp()) + " " + Utils.padLeft(8, " ", sD.getDown()) + " "
                                    + Utils.padLeft(8, " ", sD.getRight()) + (sD.getComment().isEmpty() ? "" : " " + sD.getComment().trim()));
                            wBW.newLine();
                        } else {
                            //closure
                            wBW.write(Utils.padLeft(8, " ", sD.getFromID()) + " " + Utils.padLeft(8, " ", sD.getClosureToID()) + " " + Utils.padLeft(8, " ", 0) + " "
                                    + Utils.padLeft(8, " ", 0) + " " + Utils.padLeft(8, " ", 0) + " " + Utils.padLeft(8, " ", 0) + " "
                                    + Utils.padLeft(8, " ", 0) + " " + Utils.padLeft(8, " ", 0) + " "
                                    + Utils.padLeft(8, " ", 0)
                                    + (sD.getComment().isEmpty() ? "" : " " + sD.getComment().trim()));
                            wBW.newLine();
                        }
                    }
                }
                // The form feed closes the block; loadDATFile stops reading rows at this line.
                wBW.write("\014");
                wBW.newLine();
            }
            
            //add 26 char
            char[] c = new char[3];
            // Only the first of the three chars is written: a single character with code 26 ends
            // the file, matching the reader's outer loop test.
            c[0] = (char) 26;

            wBW.write(c, 0, 1);
        }
    }

    /**
     * Turns an offset from a station into latitude, longitude and altitude. The offsets are
     * divided by a unit-dependent extent and multiplied by 360 to give degrees; longitude is
     * further divided by the cosine of the new latitude, so one east offset spans more degrees
     * away from the equator. Example in metres at latitude 0: dY 1000 adds 1000 / 40075160 × 360 ≈
     * 0.00898 degrees of latitude.
     */
    public Location getLocationFromCenterGPSandOffsetKML(int ID, double dX, double dY, double dZ) {
        Location loc;
        double dEarthExtent;
        if (getUnit().contains(Constant.FEETUNIT.getSymbol())) {
            dEarthExtent = 1.31479920766667E08;
        } else {
            dEarthExtent = 40075160;
        }

        double dLat = findByID(ID).getLatitude();
        double dLon = findByID(ID).getLongitude();

        double dNewLat = dLat + dY / dEarthExtent * 360;
        double dLong = dLon + dX / dEarthExtent * 360 / Math.cos(((dLat + dY / dEarthExtent * 360) / 360) * 2 * Math.PI);
        Double dAltitude;

        if (getUnit().contains(Constant.FEETUNIT.getSymbol())) {
            // In a feet cave dZ is divided by 3.28084 feet per metre; in a metric cave it is used
            // as is.
            dAltitude = dZ / 3.28084;
        } else {
            dAltitude = dZ;
        }

        //altitude
        loc = new Location(dNewLat, dLong, dAltitude);
        return loc;
    }

    /**
     * Copies both locations and passes val, the cave's unit string, on to Utils.distancelocations.
     */
    private double distanceBetweenLocations(Location l1, Location l2, String val) {
        return Utils.distancelocations(new Location(l1.getLatitude(), l1.getLongitude(), l1.getAltitude()), new Location(l2.getLatitude(), l2.getLongitude(), l2.getAltitude()), val);
    }

    /**
     * Adds a Style with the given id holding a LineStyle of fully opaque colour (opacity 100) and
     * the given width; styleUrl values '#' + styleID point to it.
     */
    private void writeKMLStyles(Color colorLine, double widthLine, Document doc, Element folder, String styleID) {
        Element eStyle = doc.createElement("Style");
        eStyle.setAttribute("id", styleID);
        folder.appendChild(eStyle);

        Element eLineStyle = doc.createElement("LineStyle");
        eStyle.appendChild(eLineStyle);

        Element eColor = doc.createElement("color");
        eLineStyle.appendChild(eColor);
        eColor.setTextContent(Utils.encodeKMLColorWithOpacity(colorLine, 100.0));

        Element eWidth = doc.createElement("width");
        eWidth.setTextContent(Double.toString(widthLine));
        eLineStyle.appendChild(eWidth);
    }

    /**
     * Create a 3D KML with LineString and polygon on the ground + wall and if
     * options model
     *
     * @param fos streamWriter
     * @param setID
     * @param widthLine0
     * @param widthLine
     * @param monocolore
     * @param colorLine
     * @param walls3DIsVisible
     * @param height
     * @throws javax.xml.transform.TransformerException
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    public void exportKMLFile(FileOutputStream fos,
            BitSet setID,
            double widthLine0,
            double widthLine,
            boolean monocolore,
            Color colorLine,
            boolean walls3DIsVisible,
            double height)
            throws TransformerException, ParserConfigurationException {

        // Builds the KML as a DOM and writes it with an identity transformer. Folders are added in
        // this order: Line (centrelines split by section and colour), Wall2D (ground footprints of
        // the passage walls), Start (starts and pinned shots), Stations and, when
        // walls3DIsVisible, Wall3D (corridor triangles lifted by height). setID filters the lines
        // and the 3D walls; starts and stations are written whatever it holds.
        Document docKML = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        Element kml = docKML.createElement("kml");
        // Setting xmlns as an attribute in the xmlns namespace makes the root declare the KML 2.2
        // default namespace.
        kml.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.opengis.net/kml/2.2");
        kml.setAttribute("id", getCaveName());
        docKML.appendChild(kml);

        Element dD = docKML.createElement("Document");
        kml.appendChild(dD);
        Element eFolder = docKML.createElement("Folder");
        dD.appendChild(eFolder);
        Element eName = docKML.createElement("name");
        eName.setTextContent("Line");
        eFolder.appendChild(eName);

        // Only segments whose ID is set in setID are exported.
        List<LineColored> lLineColored = fastData.sectionDrawFast.data.stream().filter(lF -> setID.get(lF.ID)).collect(Collectors.toList());
        if (monocolore) {
            // In single-colour mode one shared style, 'LineColor', lives in the Line folder.
            writeKMLStyles(colorLine, widthLine0, docKML, eFolder, "LineColor");
        }

        ArrayList<String> lTemp = new ArrayList<>();

        // Section names in order of first appearance.
        lLineColored.stream().filter(lF -> !lTemp.contains(lF.section)).forEach(lF -> lTemp.add(lF.section));

        lTemp.forEach(cS -> {
            List<Color> lColor = lLineColored
                    .stream().filter(sD2 -> sD2.section.equals(cS))
                    .map(sD3 -> sD3.color)
                    .distinct().collect(Collectors.toList());

            if (!monocolore) {
                // Per-colour styles are named 'Line<section>-<index>', the index being the
                // colour's position in lColor: a section 'A' with two colours yields 'LineA-0' and
                // 'LineA-1'. They go into the Document element, not the folder.
                lColor.forEach(c -> writeKMLStyles(c, widthLine0, docKML, dD, "Line" + cS + "-" + lColor.indexOf(c)));
            }

            lColor.stream().map(c -> {
                ArrayList<LineColored> lLC = new ArrayList<>();
                lLineColored.stream().filter(lF -> lF.section.equals(cS) && lF.color.equals(c)).forEach(lLC::add);
                return lLC;
            }).forEach(lSD -> {
                // Y and depth are negated before conversion, so a positive depth gives a negative
                // altitude. Each segment is placed relative to its own start station IDStart.
                Location lastLoc = getLocationFromCenterGPSandOffsetKML(lSD.get(0).IDStart, lSD.get(0).start.getX(), -lSD.get(0).start.getY(), -lSD.get(0).depthStart);

                Element pM = docKML.createElement("Placemark");
                eFolder.appendChild(pM);
                Element n = docKML.createElement("name");
                n.setTextContent(cS);
                pM.appendChild(n);
                Element st = docKML.createElement("styleUrl");
                pM.appendChild(st);

                if (monocolore) {
                    st.setTextContent("#LineColor");
                } else {
                    st.setTextContent("#Line" + cS + "-" + lColor.indexOf(lSD.get(0).color));
                }

                Location l1;
                Location l2;

                ArrayList<Location> lLoc = new ArrayList<>(List.of(lastLoc));

                for (LineColored sD : lSD) {
                    //close LineString
                    l1 = getLocationFromCenterGPSandOffsetKML(sD.IDStart, sD.start.getX(), -sD.start.getY(), -sD.depthStart);

                    // A gap of more than 0.1 (in the cave's unit, as passed to distancelocations)
                    // between the last end and this start closes the current LineString and opens
                    // a new Placemark whose coordinates begin with this segment's start and end.
                    // Otherwise only the end is appended, since the start repeats the previous
                    // end. The first segment never splits, because lastLoc starts at its own
                    // start.
                    if (distanceBetweenLocations(lastLoc, l1, getUnit()) > 0.1) {
                        Element lS = docKML.createElement("LineString");
                        pM.appendChild(lS);
                        Element co = docKML.createElement("coordinates");
                        lS.appendChild(co);

                        StringBuilder sB2 = new StringBuilder();
                        addCoordinateToList(lLoc, sB2);

                        co.setTextContent(sB2.toString());

                        //others part
                        pM = docKML.createElement("Placemark");
                        eFolder.appendChild(pM);
                        n = docKML.createElement("name");
                        n.setTextContent(sD.section);
                        pM.appendChild(n);
                        st = docKML.createElement("styleUrl");
                        pM.appendChild(st);

                        if (monocolore) {
                            st.setTextContent("#LineColor");
                        } else {
                            st.setTextContent("#Line" + cS + "-" + lColor.indexOf(lSD.get(0).color));
                        }

                        l2 = getLocationFromCenterGPSandOffsetKML(sD.IDStart, sD.end.getX(), -sD.end.getY(), -sD.depthEnd);

                        lLoc = new ArrayList<>();
                        lLoc.add(l1);
                        lLoc.add(l2);
                        lastLoc = l2;
                    } else {
                        l2 = getLocationFromCenterGPSandOffsetKML(sD.IDStart, sD.end.getX(), -sD.end.getY(), -sD.depthEnd);
                        lastLoc = l2;
                        lLoc.add(l2);
                    }
                }

                // Closes the last open run of the colour group.
                Element lS = docKML.createElement("LineString");
                pM.appendChild(lS);
                Element co = docKML.createElement("coordinates");
                lS.appendChild(co);

                StringBuilder sB = new StringBuilder();
                addCoordinateToList(lLoc, sB);
                co.setTextContent(sB.toString());
            });
        });

        //footPrint for Walls
        Element eFolderWall = docKML.createElement("Folder");
        dD.appendChild(eFolderWall);
        Element eNameWall = docKML.createElement("name");
        eNameWall.setTextContent("Wall2D");
        eFolderWall.appendChild(eNameWall);

        //styles
        writeKMLPolyStyle(Color.RED, docKML, eFolderWall, "WallColor");

        // Footprints are drawn only when some shot has left + right + up + down above 0.4 and
        // profiles exist. Each profile p is paired with the profile of its parent station that
        // points back to it (p.fromID equals that profile's station and its toID equals p's
        // station), giving one quadrilateral per shot.
        if (getSurveyData().stream().mapToDouble(s -> s.getLeft() + s.getRight() + s.getUp() + s.getDown()).anyMatch(s -> s > 0.4) && listProfile != null) {
            listProfile.forEach(p -> {
                listProfile.stream().filter(p1 -> p.fromID == p1.IDStation && p1.toID == p.IDStation).findFirst()
                        .ifPresent(p2 -> placeWallsOnKML(docKML, eFolderWall, p2, p));
            });
        }

        //starting shots
        Element eFolderStart = docKML.createElement("Folder");
        dD.appendChild(eFolderStart);
        Element eNameStart = docKML.createElement("name");
        eNameStart.setTextContent("Start");
        eFolderStart.appendChild(eNameStart);

        // START shots and non-closure shots whose comment contains '#PIN#' get a point. Starts are
        // named after their section, the others 'ID - name - comment' with the tag removed.
        getSurveyData().stream().filter(sD -> sD.getType().equals(TypeShot.START.name()) || (sD.getComment().contains("#PIN#") && !sD.getType().equals(TypeShot.CLOSURE.name()))).forEach(sD -> {
            Element ePM = docKML.createElement("Placemark");
            eFolderStart.appendChild(ePM);
            Element ePMN = docKML.createElement("name");
            if (sD.getType().equals(TypeShot.START.name())) {
                ePMN.setTextContent(sD.getSectionNoTags());
            } else {
                ePMN.setTextContent(sD.getID() + " - " + sD.getName() + " - " + sD.getComment().replace("#PIN#", ""));
            }
            ePM.appendChild(ePMN);
            Element eP = docKML.createElement("Point");
            ePM.appendChild(eP);

            Element ePC = docKML.createElement("coordinates");
            eP.appendChild(ePC);

            StringBuilder sBPC = new StringBuilder();

            // stationGeolocation is indexed by shot ID, so every ID written here must fall inside
            // that array.
            sBPC.append(stationGeolocation[sD.getID()].longitude);
            sBPC.append(",");
            sBPC.append(stationGeolocation[sD.getID()].latitude);
            sBPC.append(",");

            //altitude
            if (sD.getType().equals(TypeShot.START.name())) {
                // Starts use DepthIn, other shots Depth; both are negated into altitude.
                sBPC.append(-sD.getDepthIn());
            } else {
                sBPC.append(-sD.getDepth());
            }

            ePC.setTextContent(sBPC.toString());
        });

        Element eFolderPU = docKML.createElement("Folder");
        dD.appendChild(eFolderPU);
        Element eNamePU = docKML.createElement("name");
        eNamePU.setTextContent("Stations");
        eFolderPU.appendChild(eNamePU);

        //Placemark station
        getSurveyData().stream().filter(sD -> !sD.getType().equals(TypeShot.CLOSURE.name())).forEach(sD -> {
            // Every non-closure shot gets a point, starts and pins included, with the same naming
            // and altitude rules as the Start folder.
            Element ePM = docKML.createElement("Placemark");
            eFolderPU.appendChild(ePM);
            Element ePMN = docKML.createElement("name");

            if (sD.getType().equals(TypeShot.START.name())) {
                ePMN.setTextContent(sD.getSectionNoTags());
            } else {
                ePMN.setTextContent(sD.getID() + " - " + sD.getName() + " - " + sD.getComment().replace("#PIN#", ""));
            }
            ePM.appendChild(ePMN);

            Element eP = docKML.createElement("Point");
            ePM.appendChild(eP);

            Element ePC = docKML.createElement("coordinates");
            eP.appendChild(ePC);

            StringBuilder sBPC = new StringBuilder();

            sBPC.append(stationGeolocation[sD.getID()].longitude);
            sBPC.append(",");
            sBPC.append(stationGeolocation[sD.getID()].latitude);
            sBPC.append(",");

            //altitude
            if (sD.getType().equals(TypeShot.START.name())) {
                sBPC.append(-sD.getDepthIn());
            } else {
                sBPC.append(-sD.getDepth());
            }

            ePC.setTextContent(sBPC.toString());
        });

        //3D walls
        if (walls3DIsVisible) {
            //polygon per triangle in KML          

            Element eFolderWall3D = docKML.createElement("Folder");
            dD.appendChild(eFolderWall3D);
            Element eNameWall3D = docKML.createElement("name");
            eNameWall3D.setTextContent("Wall3D");
            eFolderWall3D.appendChild(eNameWall3D);

            //styles from here
            writeKMLPolyStyle(Color.RED, docKML, eFolderWall3D, "WallColor");

            // Only corridors in setID and not hidden are triangulated; placeWalls3DOnKML anchors
            // every vertex at the first START.
            getCorridors().stream().filter(s -> setID.get(s.getID()) && !s.getNoShow()).forEach(c -> {
                placeWalls3DOnKML(docKML, eFolderWall3D, c, height);
            });
        }

        // The default transformer writes the DOM as it is, without indentation.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(fos);
        Source input = new DOMSource(docKML);

        transformer.transform(input, output);
    }

    /**
     * Emits one Placemark per corridor triangle as a closed four-point ring (A, B, C, A) in
     * absolute altitude mode, so the geometry is not draped on the terrain. Vertices are offsets
     * from the first START, and altitude is −z + height, lifting the whole model by height. The
     * name joins the corridor ID and the three vertex indexes without separators: corridor 12 with
     * indexes 3, 4 and 5 gives '12-345'.
     */
    private void placeWalls3DOnKML(Document dKML, Element toElement, Corridor corr, double height) {
        for (TriangleIndices t : corr.getListTriangleIndices()) {
            Element ePM = dKML.createElement("Placemark");
            toElement.appendChild(ePM);
            Element ePMN = dKML.createElement("name");
            ePMN.setTextContent(corr.getID() + "-" + t.indiceA + t.indiceB + t.indiceC);
            ePM.appendChild(ePMN);
            Element eSU = dKML.createElement("styleUrl");
            ePM.appendChild(eSU);
            eSU.setTextContent("#WallColor");

            Point3D p1 = corr.getListPointswithNormal().get(t.indiceA).point;
            Point3D p2 = corr.getListPointswithNormal().get(t.indiceB).point;
            Point3D p3 = corr.getListPointswithNormal().get(t.indiceC).point;

            Element eP = dKML.createElement("Polygon");
            ePM.appendChild(eP);

            Element eE = dKML.createElement("extrude");
            eE.setTextContent("0");
            eP.appendChild(eE);

            Element aM = dKML.createElement("altitudeMode");
            aM.setTextContent("absolute");
            eP.appendChild(aM);

            Element eOBI = dKML.createElement("outerBoundaryIs");
            eP.appendChild(eOBI);

            Element eLR = dKML.createElement("LinearRing");
            eOBI.appendChild(eLR);

            Element eC = dKML.createElement("coordinates");
            eLR.appendChild(eC);

            StringBuilder sB = new StringBuilder();

            ArrayList<Location> lLoc = new ArrayList<>();
            lLoc.add(this.getLocationFromCenterGPSandOffsetKML(this.getFirstStartId(), p1.getX(), -p1.getY(), -p1.getZ() + height));
            lLoc.add(this.getLocationFromCenterGPSandOffsetKML(this.getFirstStartId(), p2.getX(), -p2.getY(), -p2.getZ() + height));
            lLoc.add(this.getLocationFromCenterGPSandOffsetKML(this.getFirstStartId(), p3.getX(), -p3.getY(), -p3.getZ() + height));
            lLoc.add(this.getLocationFromCenterGPSandOffsetKML(this.getFirstStartId(), p1.getX(), -p1.getY(), -p1.getZ() + height));
            addCoordinateToList(lLoc, sB);

            eC.setTextContent(sB.toString());
        }
    }

    /**
     * Polygon style at half opacity (50) with fill on; '#' + ID points to it.
     */
    private void writeKMLPolyStyle(Color c, Document doc, Element fr, String ID) {
        Element eS = doc.createElement("Style");
        eS.setAttribute("id", ID);
        fr.appendChild(eS);
        Element ePS = doc.createElement("PolyStyle");
        eS.appendChild(ePS);
        Element colorE = doc.createElement("color");
        ePS.appendChild(colorE);
        colorE.setTextContent(Utils.encodeKMLColorWithOpacity(c, 50.0));
        Element fillE = doc.createElement("fill");
        fillE.setTextContent("1");
        ePS.appendChild(fillE);
    }

    /**
     * Draws the ground footprint between two consecutive profiles: p1's left and right wall
     * points, then p2's right and left, and back to p1's left, since a KML ring repeats its first
     * point. Altitude 0 keeps it on the ground plane, and the Placemark is named after p2's
     * station ID.
     */
    private void placeWallsOnKML(Document doc, Element fr, Profile p1, Profile p2) {
        Element ePM = doc.createElement("Placemark");
        fr.appendChild(ePM);
        Element ePMN = doc.createElement("name");
        ePMN.setTextContent(String.valueOf(p2.IDStation));
        ePM.appendChild(ePMN);
        Element eSU = doc.createElement("styleUrl");
        ePM.appendChild(eSU);
        eSU.setTextContent("#WallColor");

        Element eP = doc.createElement("Polygon");
        ePM.appendChild(eP);

        Element eOBI = doc.createElement("outerBoundaryIs");
        eP.appendChild(eOBI);

        Element eLR = doc.createElement("LinearRing");
        eOBI.appendChild(eLR);

        Element eC = doc.createElement("coordinates");
        eLR.appendChild(eC);

        StringBuilder sB = new StringBuilder();

        ArrayList<Location> lLoc = new ArrayList<>();
        lLoc.add(this.getLocationFromCenterGPSandOffsetKML(this.getFirstStartId(), p1.leftWall.getX(), -p1.leftWall.getY(), 0));
        lLoc.add(this.getLocationFromCenterGPSandOffsetKML(this.getFirstStartId(), p1.rightWall.getX(), -p1.rightWall.getY(), 0));
        lLoc.add(this.getLocationFromCenterGPSandOffsetKML(this.getFirstStartId(), p2.rightWall.getX(), -p2.rightWall.getY(), 0));
        lLoc.add(this.getLocationFromCenterGPSandOffsetKML(this.getFirstStartId(), p2.leftWall.getX(), -p2.leftWall.getY(), 0));
        lLoc.add(this.getLocationFromCenterGPSandOffsetKML(this.getFirstStartId(), p1.leftWall.getX(), -p1.leftWall.getY(), 0));

        addCoordinateToList(lLoc, sB);

        eC.setTextContent(sB.toString());
    }

    /**
     * Appends 'longitude,latitude,altitude ' per location, the KML tuple order, each followed by a
     * space; an empty list appends nothing.
     */
    private void addCoordinateToList(ArrayList<Location> lLoc, StringBuilder sB) {
        for (Location l : lLoc) {
            sB.append(l.getLongitude()).append(",").append(l.getLatitude()).append(",").append(l.getAltitude()).append(" ");
        }
    }

    /**
     *
     * @param fos fileOutputStream
     * @param setID
     * @param lineWidth
     * @param stationRadius
     * @param singleColor
     * @param colorPaste
     * @param colorStart
     * @param rBBoxBDrawing
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws javax.xml.transform.TransformerException
     */
    public void exportSVGFile(OutputStream fos,
            BitSet setID,
            double lineWidth,
            double stationRadius,
            boolean singleColor,
            Color colorPaste,
            Color colorStart,
            BoundingBox rBBoxBDrawing)
            throws ParserConfigurationException, TransformerException {

        // write to svg
        Document docSVG = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        // Writes an 800 × 800 SVG whose content is shifted by the minX and minY of rBBoxBDrawing,
        // so the drawing's corner sits at 0,0. The viewBox starts 10% of width and height before
        // that corner and spans 110%, leaving the margin on the left and top only: a 200 × 100 box
        // gives '-20.0 -10.0 220.0 110.0'. Groups are appended as lines, stations, starts, walls,
        // cartography, so later groups paint over earlier ones.
        Element svgE = docSVG.createElement("svg");
        svgE.setAttribute("width", "800");
        svgE.setAttribute("height", "800");
        svgE.setAttribute("viewBox", -rBBoxBDrawing.getWidth() * 0.1 + " " + (-rBBoxBDrawing.getHeight() * 0.1) + " " + (rBBoxBDrawing.getWidth() * 1.1) + " " + (rBBoxBDrawing.getHeight() * 1.1));
        svgE.setAttribute("version", "1.1");
        svgE.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.w3.org/2000/svg");
        // xlink is declared for the xlink:href attribute of the overlay images.
        svgE.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        svgE.setAttribute("id", getCaveName());

        docSVG.appendChild(svgE);

        // Lines use lineWidth; the walls get half of it, while stations and starts are sized by
        // stationRadius.
        writeSVGLines(setID, lineWidth, singleColor, colorPaste, docSVG, svgE, rBBoxBDrawing.getMinX(), rBBoxBDrawing.getMinY());

        //station elements
        writeSVGStations(setID, stationRadius, singleColor, colorPaste, docSVG, svgE, rBBoxBDrawing.getMinX(), rBBoxBDrawing.getMinY());
        writeSVGStarts(setID, stationRadius, singleColor, colorPaste, colorStart, docSVG, svgE, rBBoxBDrawing.getMinX(), rBBoxBDrawing.getMinY());

        //walls alone        
        writeSVGWalls(setID, lineWidth / 2.0, docSVG, svgE, rBBoxBDrawing.getMinX(), rBBoxBDrawing.getMinY());

        //cartography
        writeSVGCarto(docSVG, svgE, rBBoxBDrawing.getMinX(), rBBoxBDrawing.getMinY());

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(fos);
        Source input = new DOMSource(docSVG);

        transformer.transform(input, output);
    }

    /**
     * Groups wall footprints under 'Walls'. JavaFX Polylines from placeWallsForSVG carry the
     * points and colours and are rewritten as SVG polylines: fill is fixed red, fill opacity is
     * the fill's opacity times the node opacity (1 × 0.8 = 0.8), and the stroke width is the
     * passed lineWidth rather than the node's. The second appendChild moves the same node, leaving
     * one group.
     */
    private void writeSVGWalls(BitSet setID, double lineWidth, Document doc, Element svgE, double minX, double minY) {
        Element gWalls = doc.createElement("g");
        svgE.appendChild(gWalls);
        gWalls.setAttribute("id", "Walls");
        svgE.appendChild(gWalls);

        List<Node> lNode = new ArrayList<>();

        // Same 0.4 threshold and parent-profile pairing as the KML footprints, limited to stations
        // set in setID.
        if (getSurveyData().stream().mapToDouble(s -> s.getLeft() + s.getRight() + s.getUp() + s.getDown()).anyMatch(s -> s > 0.4)) {
            listProfile.stream().filter(p -> setID.get(p.IDStation)).forEach(p -> {
                listProfile.stream().filter(p1 -> p.fromID == p1.IDStation && p1.toID == p.IDStation).findFirst()
                        .ifPresent(p2 -> lNode.add(placeWallsForSVG(p2, p)));
            });
        }

        lNode.stream().filter(n -> n.getClass().equals(Polyline.class)).forEach(n -> {
            Polyline pL = (Polyline) n;
            Element ePL = doc.createElement("polyline");
            gWalls.appendChild(ePL);
            ePL.setAttribute("fill", "rgb(255,0,0)");
            ePL.setAttribute("fill-opacity", String.valueOf((pL.getFill() == null ? Color.TRANSPARENT : (Color) pL.getFill()).getOpacity() * pL.getOpacity()));

            Color stroke = (Color) pL.getStroke();
            ePL.setAttribute("stroke", "rgb(" + (int) (stroke.getRed() * 255.0) + "," + (int) (stroke.getGreen() * 255.0) + "," + (int) (stroke.getBlue() * 255.0) + ")");
            ePL.setAttribute("stroke-width", String.valueOf(lineWidth));
            ePL.setAttribute("stroke-opacity", String.valueOf(stroke.getOpacity() * pL.getOpacity()));

            //points alternate x and y
            StringBuilder sB = new StringBuilder();
            boolean isX = true;
            // Points alternate x and y: [x0, y0, x1, y1] gives 'x0−minX,y0−minY x1−minX,y1−minY '.
            for (Double dP : pL.getPoints()) {
                if (isX) {
                    sB.append(dP - minX).append(",");
                } else {
                    sB.append(dP - minY).append(" ");
                }
                isX = !isX;
            }
            ePL.setAttribute("points", sB.toString());
        });
    }

    /**
     * Builds the ring p1 left, p1 right, p2 right, p2 left and back to p1 left as flat x, y pairs;
     * stroke, opacity and fill are set for writeSVGWalls to read back.
     */
    private Node placeWallsForSVG(Profile p1, Profile p2) {
        Polyline pL = new Polyline();
        pL.setStrokeWidth(1.0);
        pL.setOpacity(0.8);
        pL.setStroke(Color.GREY);
        pL.setStrokeLineCap(StrokeLineCap.ROUND);
        pL.setFill(Color.RED);

        pL.getPoints().add(p1.leftWall.getX());
        pL.getPoints().add(p1.leftWall.getY());
        pL.getPoints().add(p1.rightWall.getX());
        pL.getPoints().add(p1.rightWall.getY());
        pL.getPoints().add(p2.rightWall.getX());
        pL.getPoints().add(p2.rightWall.getY());
        pL.getPoints().add(p2.leftWall.getX());
        pL.getPoints().add(p2.leftWall.getY());
        pL.getPoints().add(p1.leftWall.getX());
        pL.getPoints().add(p1.leftWall.getY());

        pL.setStrokeLineJoin(StrokeLineJoin.ROUND);
        return pL;
    }

    /**
     * One 'Cartography' group with a sub-group per layer, in getLayerList order.
     */
    private void writeSVGCarto(Document doc, Element svgE, double minX, double minY) {
        Element gCarto = doc.createElement("g");
        svgE.appendChild(gCarto);
        gCarto.setAttribute("id", "Cartography");
        svgE.appendChild(gCarto);

        getLayerList().forEach(l -> writeSVGLayer(l, doc, gCarto, minX, minY));
    }

    /**
     * Exports the elements on one layer, writing nothing for them when isLayerVisible reports the
     * layer hidden. Each element builds its JavaFX nodes at scale 1.0 with the page factor; nodes
     * are picked by id ('CARTOELEMENT' plus the type name) and by exact class, then written as
     * rect, ellipse, line, polyline or image. Colours go from 0–1 channels to integers by
     * truncation (0.5 × 255 gives 127), and stroke widths are multiplied by the page factor.
     */
    private void writeSVGLayer(Layer layer, Document doc, Element toElement, double minX, double minY) {
        Element gLayer = doc.createElement("g");
        toElement.appendChild(gLayer);
        gLayer.setAttribute("id", layer.getName());
        toElement.appendChild(gLayer);

        double pageFactor = getPageFactor();

        getElements().stream().filter(e -> e.getLayer().getName().equals(layer.getName()) && isLayerVisible(e.getLayer().getName())).forEach(e -> {
            switch (e.getType()) {
                case OVERLAY:
                case RECTANGLE:
                case LINE:
                case ELLIPSE:
                case SPLINE:
                case LINKEDSURFACE: {
                    List<Node> lNode = e.buildNodes(1.0, true, pageFactor);

                    //rectangles
                    lNode.stream().filter(n -> n.getId() != null && n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.RECTANGLE.name())).forEach(n -> {
                        n.setTranslateX(-minX);
                        n.setTranslateY(-minY);
                        if (n.getClass() == Rectangle.class) {
                            Rectangle r = (Rectangle) n;
                            Element eR = doc.createElement("rect");
                            gLayer.appendChild(eR);
                            Color fill = (Color) r.getFill();
                            eR.setAttribute("fill", "rgb(" + (int) (fill.getRed() * 255.0) + "," + (int) (fill.getGreen() * 255.0) + "," + (int) (fill.getBlue() * 255.0) + ")");
                            eR.setAttribute("fill-opacity", String.valueOf(fill.getOpacity() * r.getOpacity()));
                            Color stroke = (Color) r.getStroke();
                            eR.setAttribute("stroke", "rgb(" + (int) (stroke.getRed() * 255.0) + "," + (int) (stroke.getGreen() * 255.0) + "," + (int) (stroke.getBlue() * 255.0) + ")");
                            eR.setAttribute("stroke-width", String.valueOf(r.getStrokeWidth() * pageFactor));
                            eR.setAttribute("stroke-opacity", String.valueOf(stroke.getOpacity() * r.getOpacity()));
                            eR.setAttribute("x", String.valueOf(r.getX() - minX));
                            eR.setAttribute("y", String.valueOf(r.getY() - minY));
                            eR.setAttribute("width", String.valueOf(r.getWidth()));
                            eR.setAttribute("height", String.valueOf(r.getHeight()));
                        }
                    });

                    //ellipses
                    lNode.stream().filter(n -> n.getId() != null && n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.ELLIPSE.name())).forEach(n -> {
                        if (n.getClass() == Ellipse.class) {
                            Ellipse el = (Ellipse) n;
                            Element eE = doc.createElement("ellipse");
                            gLayer.appendChild(eE);
                            Color fill = (Color) el.getFill();
                            eE.setAttribute("fill", "rgb(" + (int) (fill.getRed() * 255.0) + "," + (int) (fill.getGreen() * 255.0) + "," + (int) (fill.getBlue() * 255.0) + ")");
                            eE.setAttribute("fill-opacity", String.valueOf(fill.getOpacity() * el.getOpacity()));
                            Color stroke = (Color) el.getStroke();
                            eE.setAttribute("stroke", "rgb(" + (int) (stroke.getRed() * 255.0) + "," + (int) (stroke.getGreen() * 255.0) + "," + (int) (stroke.getBlue() * 255.0) + ")");
                            eE.setAttribute("stroke-width", String.valueOf(el.getStrokeWidth() * pageFactor));
                            eE.setAttribute("stroke-opacity", String.valueOf(stroke.getOpacity() * el.getOpacity()));
                            eE.setAttribute("cx", String.valueOf(el.getCenterX() - minX));
                            eE.setAttribute("cy", String.valueOf(el.getCenterY() - minY));
                            eE.setAttribute("rx", String.valueOf(el.getRadiusX()));
                            eE.setAttribute("ry", String.valueOf(el.getRadiusY()));
                        }
                    });

                    //lines
                    lNode.stream().filter(n -> n.getId() != null && n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.LINE.name())).forEach(n -> {
                        if (n.getClass() == Line.class) {
                            Line li = (Line) n;
                            Element eL = doc.createElement("line");
                            gLayer.appendChild(eL);
                            Color stroke = (Color) li.getStroke();
                            eL.setAttribute("stroke", "rgb(" + (int) (stroke.getRed() * 255.0) + "," + (int) (stroke.getGreen() * 255.0) + "," + (int) (stroke.getBlue() * 255.0) + ")");
                            eL.setAttribute("stroke-width", String.valueOf(li.getStrokeWidth() * pageFactor));
                            eL.setAttribute("stroke-opacity", String.valueOf(stroke.getOpacity() * li.getOpacity()));
                            eL.setAttribute("x1", String.valueOf(li.getStartX() - minX));
                            eL.setAttribute("y1", String.valueOf(li.getStartY() - minY));
                            eL.setAttribute("x2", String.valueOf(li.getEndX() - minX));
                            eL.setAttribute("y2", String.valueOf(li.getEndY() - minY));
                        }
                    });

                    //splines and linked surfaces
                    lNode.stream().filter(n -> n.getId() != null && (n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.SPLINE.name())
                            || n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.LINKEDSURFACE.name()))).forEach(n -> {
                        if (n.getClass() == HermiteSplineWithTangent.class) {
                            HermiteSplineWithTangent hS = (HermiteSplineWithTangent) n;
                            if (hS.getPoints().size() > 0) {
                                Element ePL = doc.createElement("polyline");
                                gLayer.appendChild(ePL);
                                Color fill = (Color) hS.getFill();
                                ePL.setAttribute("fill", "rgb(" + (int) (fill.getRed() * 255.0) + "," + (int) (fill.getGreen() * 255.0) + "," + (int) (fill.getBlue() * 255.0) + ")");
                                ePL.setAttribute("fill-opacity", String.valueOf(fill.getOpacity() * hS.getOpacity()));
                                Color stroke = (Color) hS.getStroke();
                                ePL.setAttribute("stroke", "rgb(" + (int) (stroke.getRed() * 255.0) + "," + (int) (stroke.getGreen() * 255.0) + "," + (int) (stroke.getBlue() * 255.0) + ")");
                                ePL.setAttribute("stroke-width", String.valueOf(hS.getStrokeWidth() * pageFactor));
                                ePL.setAttribute("stroke-opacity", String.valueOf(stroke.getOpacity() * hS.getOpacity()));

                                //points alternate x and y
                                StringBuilder sB = new StringBuilder();
                                boolean isX = true;
                                for (Double dP : hS.getPoints()) {
                                    if (isX) {
                                        sB.append(String.format("%.2f", dP - minX)).append(",");
                                    } else {
                                        sB.append(String.format("%.2f", dP - minY)).append(" ");
                                    }
                                    isX = !isX;
                                }
                                ePL.setAttribute("points", sB.toString());
                            }
                        }
                    });

                    //overlay images
                    lNode.stream().filter(n -> n.getId() != null && n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.OVERLAY.name())).forEach(n -> {
                        if (n.getClass() == ImageView.class) {
                            ImageView iV = (ImageView) n;
                            Element eI = doc.createElement("image");
                            gLayer.appendChild(eI);
                            // The image reference is the overlay's image name, and the rotation
                            // turns about the image's own top-left corner.
                            eI.setAttribute("xlink:href", ((OverlayRectangle) iV.getUserData()).getImageName());
                            eI.setAttribute("x", String.valueOf(iV.getX() - minX));
                            eI.setAttribute("y", String.valueOf(iV.getY() - minY));
                            eI.setAttribute("width", String.valueOf(iV.getFitWidth()));
                            eI.setAttribute("height", String.valueOf(iV.getFitHeight()));
                            eI.setAttribute("preserveAspectRatio", "xMinYMin");
                            eI.setAttribute("transform", "rotate(" + ((OverlayRectangle) iV.getUserData()).getRotationAngle() + " "
                                    + (iV.getX() - minX) + " " + (iV.getY() - minY) + ")");
                            eI.setAttribute("opacity", String.valueOf(iV.getOpacity()));
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        });
    }

    /**
     * One path per distinct shot colour, in order of first appearance, built from that colour's
     * selected segments sorted by segment ID; its id is the first segment's section. In
     * single-colour mode the stroke switches to colorPaste, but the stroke opacity still comes
     * from the shot colour.
     */
    private void writeSVGLines(BitSet setID, double lineWidth, boolean singleColor, Color colorPaste, Document doc, Element svgE, double minX, double minY) {
        Element gLines = doc.createElement("g");
        gLines.setAttribute("id", "Lines");
        svgE.appendChild(gLines);

        getSurveyData().stream().map(s -> Color.valueOf(s.getColor())).distinct().forEach(c -> {
            Element ePath = doc.createElement("path");
            gLines.appendChild(ePath);
            ePath.setAttribute("fill", "none");

            if (singleColor) {
                ePath.setAttribute("stroke", "rgb(" + (int) (colorPaste.getRed() * 255.0) + "," + (int) (colorPaste.getGreen() * 255.0) + "," + (int) (colorPaste.getBlue() * 255.0) + ")");
            } else {
                ePath.setAttribute("stroke", "rgb(" + (int) (c.getRed() * 255.0) + "," + (int) (c.getGreen() * 255.0) + "," + (int) (c.getBlue() * 255.0) + ")");
            }
            ePath.setAttribute("stroke-opacity", String.valueOf(c.getOpacity()));
            ePath.setAttribute("stroke-width", String.valueOf(lineWidth));
            ePath.setAttribute("stroke-linejoin", "round");

            List<LineColored> lLC = fastData.sectionDrawFast.data.stream().filter(lC -> lC.color.equals(c) && setID.get(lC.ID))
                    .sorted(Comparator.comparing(LineColored::getID)).collect(Collectors.toList());

            if (!lLC.isEmpty()) {
                ePath.setAttribute("id", lLC.get(0).section);
            }

            //a new subpath starts when the line is not continuous
            Point2D lastPoint = new Point2D(-Double.MAX_VALUE, -Double.MAX_VALUE);
            StringBuilder sB = new StringBuilder();
            for (LineColored lC : lLC) {
                // Segment coordinates are shifted by the offset geolocationToMapPaneCoordinates
                // gives between firstStartLocation and the segment's start station.
                Point2D offset = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[lC.IDStart]);
                if (lastPoint.subtract(new Point2D(lC.start.getX() + offset.getX(), lC.start.getY() + offset.getY())).magnitude() > 0.5) {
                    sB.append("M ").append(lC.start.getX() + offset.getX() - minX).append(",")
                            .append(lC.start.getY() + offset.getY() - minY).append(" ");
                }
                lastPoint = new Point2D(lC.end.getX() + offset.getX(), lC.end.getY() + offset.getY());
                sB.append("L ").append(lastPoint.getX() - minX).append(",").append(lastPoint.getY() - minY).append(" ");
            }
            ePath.setAttribute("d", sB.toString());
        });
    }

    /**
     * Draws one line per selected segment in the segment's own colour. maxDepth takes the larger
     * end of each selected segment and minDepth the smaller; avgDepth averages the end depths
     * only. With nothing selected both extremes fall back to 0 and the average to their midpoint.
     */
    private void writeSVGLinesByDepth(BitSet setID, double lineWidth, boolean singleColor, Color colorPaste, Document doc, Element svgE, double minX, double minY) {
        Element gLines = doc.createElement("g");
        gLines.setAttribute("id", "LinesByDepth");
        svgE.appendChild(gLines);

        double maxDepth = getSectionfastData().stream().filter(lC -> setID.get(lC.ID))
                .mapToDouble(lC -> Math.max(lC.depthStart, lC.depthEnd)).max().orElse(0.0);
        double minDepth = getSectionfastData().stream().filter(lC -> setID.get(lC.ID))
                .mapToDouble(lC -> Math.min(lC.depthStart, lC.depthEnd)).min().orElse(0.0);
        double avgDepth = getSectionfastData().stream().filter(lC -> setID.get(lC.ID))
                .mapToDouble(lC -> lC.depthEnd).average().orElse((maxDepth + minDepth) / 2.0);

        fastData.sectionDrawFast.data.stream().filter(lC -> setID.get(lC.ID)).forEach(lC -> {
            Point2D offset = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[lC.IDStart]);

            Utils.interpolateColor(lC.depthStart, minDepth, maxDepth, avgDepth);
            Utils.interpolateColor(lC.depthEnd, minDepth, maxDepth, avgDepth);

            Element eL = doc.createElement("line");
            gLines.appendChild(eL);
            eL.setAttribute("stroke", "rgb(" + (int) (lC.color.getRed() * 255.0) + "," + (int) (lC.color.getGreen() * 255.0) + "," + (int) (lC.color.getBlue() * 255.0) + ")");
            eL.setAttribute("stroke-width", String.valueOf(lineWidth));
            eL.setAttribute("stroke-opacity", String.valueOf(lC.color.getOpacity()));
            eL.setAttribute("x1", String.valueOf(lC.start.getX() + offset.getX() - minX));
            eL.setAttribute("y1", String.valueOf(lC.start.getY() + offset.getY() - minY));
            eL.setAttribute("x2", String.valueOf(lC.end.getX() + offset.getX() - minX));
            eL.setAttribute("y2", String.valueOf(lC.end.getY() + offset.getY() - minY));
        });
    }

    /**
     * Draws a circle for each non-START station in setID, coloured by the station or by
     * colorPaste, at its position plus its start station's offset. Each circle's id is the station
     * ID, and its onclick attribute calls clickStation with that id.
     */
    private void writeSVGStations(BitSet setID, double stationRadius, boolean singleColor, Color colorPaste, Document doc, Element svgE, double minX, double minY) {
        Element gStations = doc.createElement("g");
        gStations.setAttribute("id", "Stations");
        svgE.appendChild(gStations);

        for (Station st : getListStation()) {
            if (!findByID(st.IDStation).getType().equals(TypeShot.START.name()) && setID.get(st.IDStation)) {
                Point2D offset = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[st.IDStart]);

                Element eC = doc.createElement("circle");
                gStations.appendChild(eC);
                eC.setAttribute("cx", String.valueOf(st.position.getX() + offset.getX() - minX));
                eC.setAttribute("cy", String.valueOf(st.position.getY() + offset.getY() - minY));
                eC.setAttribute("r", String.valueOf(stationRadius));
                eC.setAttribute("id", String.valueOf(st.IDStation));

                if (singleColor) {
                    eC.setAttribute("style", "fill:rgb(" + (int) (colorPaste.getRed() * 255.0) + "," + (int) (colorPaste.getGreen() * 255.0) + "," + (int) (colorPaste.getBlue() * 255.0) + "); stroke-width:0");
                } else {
                    eC.setAttribute("style", "fill:rgb(" + (int) (st.color.getRed() * 255.0) + "," + (int) (st.color.getGreen() * 255.0) + "," + (int) (st.color.getBlue() * 255.0) + "); stroke-width:0");
                }
                eC.setAttribute("onclick", "clickStation(this.id)");
            }
        }
    }

    /**
     * Draws each selected START as a cross of two thin ellipses plus a centre disc, all sized from
     * stationRadius: r = 4 gives bars with radii 6 × 1.2 and 1.2 × 6 and a centre of radius 3. The
     * three shapes carry the station ID as id inside a group named 'Start: <section>'. colorStart
     * applies unless singleColor forces colorPaste.
     */
    private void writeSVGStarts(BitSet setID, double stationRadius, boolean singleColor, Color colorPaste, Color colorStart, Document doc, Element svgE, double minX, double minY) {
        Element gStarts = doc.createElement("g");
        gStarts.setAttribute("id", "Starts");
        svgE.appendChild(gStarts);

        for (Station st : getListStation()) {
            if (findByID(st.IDStation).getType().equals(TypeShot.START.name()) && setID.get(st.IDStation)) {
                Element gStart = doc.createElement("g");
                gStart.setAttribute("id", "Start: " + st.section);
                gStarts.appendChild(gStart);

                Point2D offset = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[st.IDStart]);

                String style;
                if (singleColor) {
                    style = "fill:rgb(" + (int) (colorPaste.getRed() * 255.0) + "," + (int) (colorPaste.getGreen() * 255.0) + "," + (int) (colorPaste.getBlue() * 255.0) + "); stroke-width:0";
                } else {
                    style = "fill:rgb(" + (int) (colorStart.getRed() * 255.0) + "," + (int) (colorStart.getGreen() * 255.0) + "," + (int) (colorStart.getBlue() * 255.0) + "); stroke-width:0";
                }

                //horizontal bar
                Element eH = doc.createElement("ellipse");
                gStart.appendChild(eH);
                eH.setAttribute("cx", String.valueOf(st.position.getX() + offset.getX() - minX));
                eH.setAttribute("cy", String.valueOf(st.position.getY() + offset.getY() - minY));
                eH.setAttribute("rx", String.valueOf(stationRadius * 1.5));
                eH.setAttribute("ry", String.valueOf(stationRadius * 0.3));
                eH.setAttribute("id", String.valueOf(st.IDStation));
                eH.setAttribute("style", style);

                //vertical bar
                Element eV = doc.createElement("ellipse");
                gStart.appendChild(eV);
                eV.setAttribute("cx", String.valueOf(st.position.getX() + offset.getX() - minX));
                eV.setAttribute("cy", String.valueOf(st.position.getY() + offset.getY() - minY));
                eV.setAttribute("ry", String.valueOf(stationRadius * 1.5));
                eV.setAttribute("rx", String.valueOf(stationRadius * 0.3));
                eV.setAttribute("id", String.valueOf(st.IDStation));
                eV.setAttribute("style", style);

                //center
                Element eCenter = doc.createElement("ellipse");
                gStart.appendChild(eCenter);
                eCenter.setAttribute("cx", String.valueOf(st.position.getX() + offset.getX() - minX));
                eCenter.setAttribute("cy", String.valueOf(st.position.getY() + offset.getY() - minY));
                eCenter.setAttribute("rx", String.valueOf(stationRadius * 0.75));
                eCenter.setAttribute("ry", String.valueOf(stationRadius * 0.75));
                eCenter.setAttribute("id", String.valueOf(st.IDStation));
                eCenter.setAttribute("style", style);
            }
        }
    }

    /**
     * Writes a title line (cave name, 'Unit: u'), a header line built from SurveyData's property
     * fields and one line per shot, every line ending in a comma. The writer uses the platform
     * default charset, and both it and fos are closed at the end, so the caller's stream cannot be
     * written again.
     */
    public void exportCSVFile(OutputStream fos, BitSet setID) throws IllegalArgumentException, IOException, IllegalAccessException {
        OutputStreamWriter oSW = new OutputStreamWriter(fos);

        writeTitleOnSheet(oSW);
        oSW.append(System.lineSeparator());

        int iRow = 4;

        writeHeaderOnSheet(oSW);
        oSW.append(System.lineSeparator());

        for (SurveyData sD : getSurveyData()) {
            writeRowOnSheet(sD, oSW);
            oSW.append(System.lineSeparator());
        }

        oSW.flush();
        oSW.close();
        fos.close();
    }

    private void writeHeaderOnSheet(OutputStreamWriter oSW) throws IOException {
        // Columns follow the order getDeclaredFields returns; writeRowOnSheet walks the same list,
        // so header and rows line up within one run. Each string, integer or double property field
        // gives one column named after the field, and a ProfileShape field gives five fixed
        // columns; other field types are left out.
        for (Field f : SurveyData.class.getDeclaredFields()) {
            f.setAccessible(true);

            if (f.getType().equals(SimpleStringProperty.class)
                    || f.getType().equals(SimpleIntegerProperty.class)
                    || f.getType().equals(SimpleDoubleProperty.class)) {
                oSW.append(f.getName());
                oSW.append(",");
            }

            if (f.getType().equals(ProfileShape.class)) {
                oSW.append("HasProfileAzimut");
                oSW.append(",");
                oSW.append("ProfileAzimut");
                oSW.append(",");
                oSW.append("HasProfileTilt");
                oSW.append(",");
                oSW.append("ProfileTilt");
                oSW.append(",");
                oSW.append("Angle/Length");
                oSW.append(",");
            }
        }
    }

    private void writeRowOnSheet(SurveyData sD, OutputStreamWriter oSW) throws IOException, IllegalAccessException {
        for (Field f : SurveyData.class.getDeclaredFields()) {
            f.setAccessible(true);

            if (f.getType().equals(SimpleStringProperty.class)) {
                // A null string goes through Writer.append, which writes the text 'null'. Quoting
                // example: a,"b" becomes "a,""b""".
                String text = ((SimpleStringProperty) f.get(sD)).get();
                //a value holding the separator is quoted (its quotes doubled)
                oSW.append(text != null && text.contains(",") ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
                oSW.append(",");
            }

            if (f.getType().equals(SimpleIntegerProperty.class)) {
                oSW.append(String.valueOf(((SimpleIntegerProperty) f.get(sD)).get()));
                oSW.append(",");
            }

            if (f.getType().equals(SimpleDoubleProperty.class)) {
                oSW.append(String.valueOf(((SimpleDoubleProperty) f.get(sD)).get()));
                oSW.append(",");
            }

            if (f.getType().equals(ProfileShape.class)) {
                ProfileShape pS = (ProfileShape) f.get(sD);
                oSW.append(String.valueOf(pS.isHasProfileAzimut()));
                oSW.append(",");
                oSW.append(String.valueOf(pS.getProfileAzimut()));
                oSW.append(",");
                oSW.append(String.valueOf(pS.isHasProfileTilt()));
                oSW.append(",");
                oSW.append(String.valueOf(pS.getProfileTilt()));
                oSW.append(",");
                // Radius vectors become 'angle;length;' pairs run together: (0, 1.5) and (90, 2.0)
                // give '0.0;1.5;90.0;2.0;', which loadXLSXFile splits back into pairs.
                oSW.append(pS.getRadiusCollection().stream().map(rV -> rV.getAngle() + ";" + rV.getLength() + ";").reduce("", String::concat));
                oSW.append(",");
            }
        }
    }

    private void writeTitleOnSheet(OutputStreamWriter oSW) throws IOException {
        oSW.append(getCaveName());
        oSW.append(",");
        oSW.append("Unit: ").append(getUnit());
        oSW.append(",");
    }

    /**
     * Pairs of full and short element names. listAbbreviations drives tag shortening on save and
     * expansion on load; listUpdates holds renames applied to every loaded file, from the
     * capitalised name to the lower-case one. Matching is case-sensitive, so 'Length'/'LG' and
     * 'length'/'lg' are separate entries.
     */
    public static class XMLAbbreviation {

        static ArrayList<XMLAbbreviation> listAbbreviations = new ArrayList<>();
        static ArrayList<XMLAbbreviation> listUpdates = new ArrayList<>();

        //add full name
        static {
            listAbbreviations.add(new XMLAbbreviation("SurveyData", "SRVD"));
            listAbbreviations.add(new XMLAbbreviation("Shape", "SH"));
            listAbbreviations.add(new XMLAbbreviation("RadiusCollection", "RC"));
            listAbbreviations.add(new XMLAbbreviation("RadiusVector", "RV"));
            listAbbreviations.add(new XMLAbbreviation("angle", "ag"));
            listAbbreviations.add(new XMLAbbreviation("length", "lg"));
            listAbbreviations.add(new XMLAbbreviation("TensionProfile", "tp"));
            listAbbreviations.add(new XMLAbbreviation("TensionCorridor", "tc"));
            listAbbreviations.add(new XMLAbbreviation("hasProfileAzimut", "HPRA"));
            listAbbreviations.add(new XMLAbbreviation("hasProfileTilt", "HPRT"));
            listAbbreviations.add(new XMLAbbreviation("profileAzimut", "PRAZ"));
            listAbbreviations.add(new XMLAbbreviation("profileTilt", "PRT"));
            listAbbreviations.add(new XMLAbbreviation("Azimut", "AZ"));
            listAbbreviations.add(new XMLAbbreviation("ClosureToID", "CID"));
            listAbbreviations.add(new XMLAbbreviation("Color", "CL"));
            listAbbreviations.add(new XMLAbbreviation("Comment", "CM"));
            listAbbreviations.add(new XMLAbbreviation("Date", "DT"));
            listAbbreviations.add(new XMLAbbreviation("Depth", "DP"));
            listAbbreviations.add(new XMLAbbreviation("DepthIn", "DPI"));
            listAbbreviations.add(new XMLAbbreviation("Down", "D"));
            listAbbreviations.add(new XMLAbbreviation("Explorer", "EX"));
            listAbbreviations.add(new XMLAbbreviation("Excluded", "EXC"));
            listAbbreviations.add(new XMLAbbreviation("FromID", "FRID"));
            // ID keeps the same name in both forms.
            listAbbreviations.add(new XMLAbbreviation("ID", "ID"));
            listAbbreviations.add(new XMLAbbreviation("Inclination", "INC"));
            listAbbreviations.add(new XMLAbbreviation("Latitude", "LT"));
            listAbbreviations.add(new XMLAbbreviation("Left", "L"));
            listAbbreviations.add(new XMLAbbreviation("Length", "LG"));
            listAbbreviations.add(new XMLAbbreviation("Locked", "LK"));
            listAbbreviations.add(new XMLAbbreviation("Longitude", "LGT"));
            listAbbreviations.add(new XMLAbbreviation("Name", "NM"));
            listAbbreviations.add(new XMLAbbreviation("Profiletype", "PRTY"));
            listAbbreviations.add(new XMLAbbreviation("Right", "R"));
            listAbbreviations.add(new XMLAbbreviation("Section", "SC"));
            listAbbreviations.add(new XMLAbbreviation("Type", "TY"));
            listAbbreviations.add(new XMLAbbreviation("Up", "U"));

            listUpdates.add(new XMLAbbreviation("Unit", "unit"));
            listUpdates.add(new XMLAbbreviation("CaveName", "caveName"));
            listUpdates.add(new XMLAbbreviation("GeoCoding", "geoCoding"));
            listUpdates.add(new XMLAbbreviation("Description", "description"));
        }

        String full;
        String abreviated;

        public XMLAbbreviation(String full, String abreviated) {
            this.full = full;
            this.abreviated = abreviated;
        }

        /**
         * Open and close tags of every full name, in list order: '<SurveyData>', '</SurveyData>',
         * '<Shape>' and so on.
         */
        public static String[] getFullList() {
            String[] tab = listAbbreviations.stream().map((xML) -> List.of("<" + xML.getFull() + ">", "</" + xML.getFull() + ">")).flatMap(List::stream).toArray(String[]::new);

            return tab;
        }

        /**
         * Same layout with the short names: '<SRVD>', '</SRVD>', '<SH>' and so on.
         */
        public static String[] getShortList() {
            String[] tab = listAbbreviations.stream().map((xML) -> List.of("<" + xML.getAbreviated() + ">", "</" + xML.getAbreviated() + ">")).flatMap(List::stream).toArray(String[]::new);

            return tab;
        }

        String getFull() {
            return full;
        }

        public void setFull(String full) {
            this.full = full;
        }

        String getAbreviated() {
            return abreviated;
        }

        public void setAbreviated(String abreviated) {
            this.abreviated = abreviated;
        }
    }

    /**
     * TRO & DAT have a similar structure.<br>
     * Each station have a name and no additional information is collected for each station, except for the start of surveys.
     */
    static final class SegmentImport {

        String Survey_name;
        LocalDate Survey_date;
        String Comment;
        String Team;
        String From;
        String To;
        double Length;
        double Bearing;
        double Inc;
        double Left, Right, Up, Down;
        String Colorcode;
        /**
         * Set only by the full constructor; legs built with the no-argument constructor, as in the
         * TRO reader, keep 0.
         */
        private int Id;
        /**
         * When false, the TRO builder passes the parsed inclination in place of a computed depth;
         * the DAT reader always sets it true.
         */
        boolean usesInclination = false;

        SegmentImport() {
        }

        /**
         * Argument order is length, bearing, inclination, left, right, up, down; loadDATFile
         * passes file columns 6, 9, 7 and 8 for the last four.
         */
        SegmentImport(int id, String nameSection, String _colorcode, String team,
                LocalDate date, String from, String to, double length, double bearing, double inclination,
                double left, double right, double up, double down, String _comment, boolean usesInclination) {

            Id = id;
            Survey_name = nameSection;
            Colorcode = _colorcode;
            Team = team;
            Survey_date = date;
            From = from;
            To = to;
            Length = length;
            Bearing = bearing;
            Inc = inclination;
            Left = left;
            Right = right;
            Up = up;
            Down = down;
            Comment = _comment;
            this.usesInclination = usesInclination;
        }

        int getId() {
            return Id;
        }
    }

    /**
     * BufferedWriter using CRLF line endings.
     */
    public static class WindowsBufferedWriter extends BufferedWriter {

        public WindowsBufferedWriter(Writer out) {
            super(out);
        }

        @Override
        public void newLine() throws IOException {
            // Every newLine, including those in exportDATFile, writes CR LF whatever the platform.
            write("\r\n");
        }
    }

    public static class ErrorBox {

        /**
         * Shows a non-modal error alert on the JavaFX thread through Platform.runLater, so it can
         * be called from any thread and returns at once. The header carries the error code, and
         * owner may be null.
         */
        public static void show(String message, int errorCode, Window owner) {
            Platform.runLater(() -> {
                Alert aError = new Alert(Alert.AlertType.ERROR, "ERROR");
                aError.initModality(Modality.NONE);
                if (owner != null) {
                    aError.initOwner(owner);
                }
                aError.setContentText(message);
                aError.getDialogPane().setHeaderText("ERROR CODE : " + errorCode);
                aError.showAndWait();
            });
        }
    }

    public static class WarningBox {

        /**
         * Same pattern for warnings, with the header removed.
         */
        public static void show(String message, String text, Window owner) {
            Platform.runLater(() -> {
                Alert aWarning = new Alert(Alert.AlertType.WARNING, text);
                aWarning.initModality(Modality.NONE);
                if (owner != null) {
                    aWarning.initOwner(owner);
                }
                aWarning.setContentText(message);
                aWarning.getDialogPane().setHeaderText(null);
                aWarning.showAndWait();
            });
        }
    }

    /* ---------------------------- DATA ---------------------------- */

    //sheet in the CSV export's columns: cave name and "Unit: u", the SurveyData field names, one row per shot
    public void loadXLSXFile(File fichier) {
        // Reads the first sheet in the CSV export's layout: row 0 holds the cave name and 'Unit:
        // u', row 1 the column names, and each row from 2 one shot. Columns are matched to
        // SurveyData fields by header text, so column order does not matter and unknown headers
        // are ignored. Shots are appended to the existing list. I/O and reflection failures become
        // IllegalArgumentException naming the file.
        try (Workbook wB = WorkbookFactory.create(fichier)) {
            Sheet sheet = wB.getSheetAt(0);
            DataFormatter dF = new DataFormatter();
            setCaveName(dF.formatCellValue(sheet.getRow(0).getCell(0)));
            setUnit(dF.formatCellValue(sheet.getRow(0).getCell(1)).replace("Unit: ", ""));
            // Field names are mapped to fields once and made accessible for the reflective sets
            // below.
            HashMap<String, Field> fields = new HashMap<>();
            for (Field f : SurveyData.class.getDeclaredFields()) {
                f.setAccessible(true);
                fields.put(f.getName(), f);
            }
            Row header = sheet.getRow(1);
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                // Rows the sheet does not store come back null and are skipped.
                if (sheet.getRow(r) == null) {
                    continue;
                }
                SurveyData sD = new SurveyData();
                for (int c = 0; c < header.getLastCellNum(); c++) {
                    Cell cell = sheet.getRow(r).getCell(c);
                    String name = dF.formatCellValue(header.getCell(c)), text = dF.formatCellValue(cell);
                    // Numeric cells give their value directly. Text cells are parsed when they
                    // look like a plain or E-notation number such as '-1.5E-3'; otherwise the
                    // value is 0.
                    double value = cell != null && cell.getCellType() == CellType.NUMERIC ? cell.getNumericCellValue() : text.matches("-?[0-9.]+(E-?[0-9]+)?") ? Double.parseDouble(text) : 0;
                    Field f = fields.get(name);
                    // String fields take the formatted text; integer fields take the value
                    // truncated, so 3.9 becomes 3.
                    if (f != null && f.getType().equals(SimpleStringProperty.class)) {
                        ((SimpleStringProperty) f.get(sD)).set(text);
                    } else if (f != null && f.getType().equals(SimpleIntegerProperty.class)) {
                        ((SimpleIntegerProperty) f.get(sD)).set((int) value);
                    } else if (f != null && f.getType().equals(SimpleDoubleProperty.class)) {
                        ((SimpleDoubleProperty) f.get(sD)).set(value);
                    } else if (name.equals("HasProfileAzimut")) {
                        // Boolean.parseBoolean accepts 'true' in any letter case; anything else
                        // gives false.
                        sD.getShape().setHasProfileAzimut(Boolean.parseBoolean(text));
                    } else if (name.equals("ProfileAzimut")) {
                        sD.getShape().setProfileAzimut(value);
                    } else if (name.equals("HasProfileTilt")) {
                        sD.getShape().setHasProfileTilt(Boolean.parseBoolean(text));
                    } else if (name.equals("ProfileTilt")) {
                        sD.getShape().setProfileTilt(value);
                    } else if (name.equals("Angle/Length") && !text.isEmpty()) {
                        // split drops the trailing empty field, so '0.0;1.5;90.0;2.0;' gives four
                        // tokens and two radius vectors; an odd last token is ignored.
                        String[] aL = text.split(";");
                        for (int i = 0; i + 1 < aL.length; i += 2) {
                            sD.getShape().getRadiusCollection().add(new RadiusVector(Double.parseDouble(aL[i]), Double.parseDouble(aL[i + 1])));
                        }
                    }
                }
                getSurveyData().add(sD);
            }
        } catch (IOException | IllegalAccessException ex) {
            throw new IllegalArgumentException("misformatted Excel sheet " + fichier.getName(), ex);
        }
        // Shots loaded without radius vectors get a default wall.
        setWallIfAllEmpty();
    }

    /**
     * Calls setToZero on each shot shape whose fakeZero() reports true. Each step touches only one
     * shot's shape, so the parallel order of work does not change the result.
     */
    private void setWallsToRealZero(){
        getSurveyData().parallelStream().filter(s ->
                s.getShape().fakeZero()).forEach(sD -> sD.getShape().setToZero());
    }
    
    
    private void setWallsToOne(){
       getSurveyData().parallelStream().forEach(s -> s.getShape().setToOne());
    }
    
    /**
     * True once any shot exists, START shots included.
     */
    public boolean hasData(){
        return !getSurveyData().isEmpty();
    }
        
    /**
     * Works shot by shot: each shot whose radius collection is empty gets defaultWall, and the
     * others keep their vectors.
     */
    private void setWallIfAllEmpty() {
        getSurveyData().parallelStream().forEach(s -> {
            if (s.getShape().getRadiusCollection().size() == 0) {
                s.getShape().defaultWall();
            }
        });
    }
    
    /**
     * Stores the list itself and points each constraint back to this cave, so constraints loaded
     * by copyValues know their file; the list must not be null.
     */
    @Override
    public void setConstraints(ArrayList<Constraint> constraints) {
        this.constraints = constraints;
        
        constraints.forEach(c -> c.setAttachedCaveFile(this));
    }

    /**
     * Import SRV files
     *
     * @param lFiles                   Files that belong to the cave project.
     * @param tSRVImportProcedureTask
     * @return false if neither fix nor shot was found
     */
    public boolean loadSRVFile(List<File> lFiles, SRVImportTask tSRVImportProcedureTask) {
        // Runs the SRV import through the given task: its name comes from the first file, so
        // lFiles must be non-empty, the unit is handed over, and fixes are scanned before shots.
        // With neither fixes nor shots it returns false, the cave unchanged apart from a default
        // name. With shots but no fix, a virtual fix is derived before the task is bound to this
        // cave and its survey build step runs. The report counts files, fixes, raw shots and the
        // resulting REAL shots.
        tSRVImportProcedureTask.setName(lFiles.get(0).getName());
        tSRVImportProcedureTask.unit = getUnit();

        StringBuilder sReport = new StringBuilder();

        if (getCaveName() == null) {
            setCaveName("Import SRV");
        }

        LocalDate startDateLegacySRVShot = LocalDate.now();
        
        tSRVImportProcedureTask.scanAndAddFix(lFiles);
        sReport.append("Files scanned: ").append(lFiles.size()).append("\n");
        sReport.append("Fixes: ").append(tSRVImportProcedureTask.getListFix().size()).append("\n");

        tSRVImportProcedureTask.scanAndAddShots(lFiles);
        sReport.append("Original data: ").append(tSRVImportProcedureTask.getListShot().size()).append("\n");

        if (tSRVImportProcedureTask.getListFix().isEmpty() && tSRVImportProcedureTask.getListShot().isEmpty()) {
            return false;
        } else if (tSRVImportProcedureTask.getListFix().isEmpty()) {
            tSRVImportProcedureTask.scanAndAddVirtualFix();
        }

        tSRVImportProcedureTask.setCaveFile(this);
        tSRVImportProcedureTask.buildArianeSurvey();

        sReport.append("Rebuild data: ").append(getSurveyData().stream().filter(sD -> sD.getType().equals(TypeShot.REAL.name())).count());

        // The dialog is shown later on the JavaFX thread, so true returns before the user sees it.
        // After it closes, every shot the task did not integrate is logged at SEVERE with its
        // names, section and source file.
        Platform.runLater(() -> {
            Alert aReport = new Alert(Alert.AlertType.INFORMATION, sReport.toString(), ButtonType.OK);
            aReport.setTitle("SRV Import");
            aReport.setHeaderText("Report");

            Stage st = (Stage) aReport.getDialogPane().getScene().getWindow();
            st.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/garribex/cavelib/images/log128sepia.png")));

            aReport.showAndWait();
            
            tSRVImportProcedureTask.getListShot().stream().filter(s -> !s.isIntegrated())
                    .forEach(sS -> Logger.getLogger(CaveFile.class.getName()).log(Level.SEVERE, "Orphans: " + sS.getNameFrom() + "\t" + sS.getNameTo() + "\t" + sS.getSection() + "\t" + sS.getOriginalFile()));
        });

        return true;
    }

    /*
    WPJ project file lists the SRV files to import
     */
    public void loadWPJFile(File fichier) {
        // Needs importSRVFilesTask from initTaskImportSRVFiles first. A new SRV_WPJ replaces any
        // earlier project settings and supplies the file list read from the project file.
        importSRVFilesTask.setWallImportProject(new SRV_WPJ());

        importSRVFilesTask.setFileList(importSRVFilesTask.getWallImportProject().getFilesFromProject(fichier));
    }

    public void setDefaultWallImportParameter() {
        // Resets the task's project settings to a new SRV_WPJ; it has the same precondition as
        // loadWPJFile.
        importSRVFilesTask.setWallImportProject(new SRV_WPJ());
    }

    //<editor-fold>
    //exportOBJ3D
    /**
     * Draw wall
     *
     * @param sfExport
     * @param setID
     * @param utm
     * @throws java.io.IOException
     */
    public void exportOBJFile(File sfExport, BitSet setID, boolean utm) throws java.io.IOException {
        //each segment of wall is turned into a array of index and a unique vertice set + normal
        OBJObject eOBJObject = new OBJObject();

        /* OBJ object */
        OBJObject oBJRing;
        // Both bounds start at 0, so the range always includes 0: corridor depths from −50 to −10
        // give min −50 and max 0.
        double min_z = 0, max_z = 0;

        // Hidden corridors are left out of both the vertex loop and the face loop, which keeps the
        // two in step.
        List<Corridor> lCorr = getCorridors().stream().filter(c -> !c.getNoShow()).collect(Collectors.toList());

        for (Corridor corr : lCorr) {
            for (PointWithNormal p : corr.getListPointswithNormal()) {
                if (p.point.getZ() > max_z) {
                    max_z = p.point.getZ();
                }
                if (p.point.getZ() < min_z) {
                    min_z = p.point.getZ();
                }
            }
        }

        oBJRing = new OBJObject();

        // The UTM origin is the first START's position. addX and addY estimate the change in
        // easting and northing per drawing unit from offsets of 100 units east and north: a
        // 100-unit east offset moving easting by 99.6 gives 0.996 per unit.
        Location l = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), 0, 0, 0);
        Point2D pG = com.garribex.cavelib.utils.GeoUTMConverter.ToUTM(l.getLatitude(), l.getLongitude());

        BigDecimal bdX0, bdY0;
        BigDecimal addX, addY;

        bdX0 = new BigDecimal(pG.getX());
        bdY0 = new BigDecimal(pG.getY());

        //eval change
        Location l1 = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), 100, 0, 0);
        Location l2 = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), 0, 100, 0);

        addX = new BigDecimal((com.garribex.cavelib.utils.GeoUTMConverter.ToUTM(l1.getLatitude(), l1.getLongitude()).getX() - pG.getX()) / 100);
        addY = new BigDecimal((com.garribex.cavelib.utils.GeoUTMConverter.ToUTM(l2.getLatitude(), l2.getLongitude()).getY() - pG.getY()) / 100);

        BigDecimal bdX, bdY;

        for (Corridor corr : lCorr) {
            for (PointWithNormal p : corr.getListPointswithNormal()) {
                if (utm) {
                    bdX = new BigDecimal(p.point.getX());
                    bdY = new BigDecimal(p.point.getY());

                    // UTM mode maps x to x0 + X × addX and y to y0 − Y × addY using BigDecimal
                    // products, leaving Z as is; the other mode only negates Y, the same flip the
                    // UTM formula applies.
                    oBJRing.pointList.add(new Point3D(bdX0.add(bdX.multiply(addX)).doubleValue(), bdY0.subtract(bdY.multiply(addY)).doubleValue(), p.point.getZ()));
                } else {
                    oBJRing.pointList.add(new Point3D(p.point.getX(), -p.point.getY(), p.point.getZ()));
                }

                // A normal and a DEPTH parameter are added with each point, so the three lists
                // share indexes. DEPTH = 255 × (z − min) / (max − min), truncated: z −25 with min
                // −50 and max 0 gives 127. If every z is 0, 0/0 is NaN and the int cast yields 0.
                oBJRing.normalList.add(p.normal);
                  
                //depth scaled to 0-255
                oBJRing.parameterList.add("DEPTH " + (int) (255 * (p.point.getZ() - min_z) / (max_z - min_z)));
            }
        }

        // OBJ face indexes are 1-based and global, so each corridor's local indexes are offset by
        // the point count of the corridors before it: with 10 and 8 points, the second corridor's
        // index 0 becomes 11. This relies on the loop above adding points in the same corridor
        // order.
        int iAccu = 1;
        for (Corridor corr : lCorr) {
            for (TriangleIndices t : corr.getListTriangleIndices()) {
                IndiceSet ST = new IndiceSet();

                // Each corner index is pushed twice in a row, filling two slots of the IndiceSet
                // per corner.
                ST.indices.add(t.indiceA + iAccu);
                ST.indices.add(t.indiceA + iAccu);
                ST.indices.add(t.indiceB + iAccu);
                ST.indices.add(t.indiceB + iAccu);
                ST.indices.add(t.indiceC + iAccu);
                ST.indices.add(t.indiceC + iAccu);
                oBJRing.indiceSetList.add(ST);
            }
            iAccu += corr.getListPointswithNormal().size();
        }

        eOBJObject.merge(oBJRing);

        // dZm is 1, so the Z factor handed to stretch below is −1.
        double dZm = 1;

        double crossW = 2.;
        double crossH = 2.;
        
        double dZa = -10. / dZm;
        
        //stretch
        eOBJObject.stretch(1., 1., -dZm);

        eOBJObject.saveOBJ(sfExport);
    }
    
    //</editor-fold>

}
