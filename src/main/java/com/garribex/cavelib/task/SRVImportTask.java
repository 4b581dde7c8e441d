/*
 * Reads Walls .SRV survey text into two shared lists, fixes and shots, and then turns them into
 * stations of the CaveFile. The scan methods fill listFix and listShot, one pass for each list,
 * and convert lengths to the cave's unit. buildArianeSurvey needs at least one fix, which
 * scanAndAddVirtualFix can supply from the first shot; it places the fixes and then grows the
 * survey outward through the shots. call only hands the file list and this task to
 * caveFile.loadSRVFile, and fails the task when that returns false. A shot that never touches a
 * placed station keeps integrated false.
 */
package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.Constant;
import com.garribex.cavelib.SRVImport.SRV_WPJ;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.types.Location;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;
import javafx.scene.paint.Color;

/**
 * Background import of Walls .SRV files: fixes (#FIX name east north elevation) and shots
 * (from to length azimuth inclination [&lt;L,R,U,D&gt;]), rebuilt into the cave from the fixes.
 */
public class SRVImportTask extends Task<Void> {

    /**
     * The cave's length unit. When it contains the feet symbol, scan converts file values to feet;
     * otherwise it converts them to metres. Set it before scanning.
     */
    public String unit;

    private CaveFile caveFile;
    private List<File> lFiles = new ArrayList<>();
    private SRV_WPJ wallImportProject;
    /**
     * Filled by scan and only ever appended to here, so scanning the same files twice duplicates
     * entries.
     */
    private final List<Fix> listFix = new ArrayList<>();
    private final List<Shot> listShot = new ArrayList<>();

    @Override
    protected Void call() throws Exception {
        // A false result throws, so the task ends in the failed state instead of succeeding with
        // an empty survey.
        if (!caveFile.loadSRVFile(lFiles, this)) {
            throw new IOException("No fix and no shot in the SRV files");
        }
        return null;
    }

    public void setCaveFile(CaveFile caveFile) {
        this.caveFile = caveFile;
    }

    public void setFileList(List<File> lFiles) {
        this.lFiles = lFiles;
    }

    public void setName(String name) {
        updateTitle(name);
    }

    public void setWallImportProject(SRV_WPJ wallImportProject) {
        this.wallImportProject = wallImportProject;
    }

    public SRV_WPJ getWallImportProject() {
        return wallImportProject;
    }

    public List<Fix> getListFix() {
        return listFix;
    }

    public List<Shot> getListShot() {
        return listShot;
    }

    public void scanAndAddFix(List<File> lFiles) {
        scan(lFiles, true);
    }

    public void scanAndAddShots(List<File> lFiles) {
        scan(lFiles, false);
    }

    //no fix: the first station surveyed is placed at the origin
    public void scanAndAddVirtualFix() {
        // Needs at least one scanned shot, or get(0) throws IndexOutOfBoundsException. The fix
        // takes that shot's section and sits at 0, 0, 0.
        listFix.add(new Fix(listShot.get(0).nameFrom, 0, 0, 0, listShot.get(0).section));
    }

    //stations from the fixes outwards; a shot between two known stations is a closure
    public void buildArianeSurvey() {
        // Maps a station name to the ID of the station added for it; every later shot is anchored
        // through this map.
        Map<String, Integer> ids = new HashMap<>();
        Map<String, String> colors = new HashMap<>();
        // The first fix is the reference point; an empty fix list throws here.
        Fix f0 = listFix.get(0);
        for (Fix f : listFix) {
            // A name that is fixed twice keeps only its first fix.
            if (!ids.containsKey(f.name)) {
                //the first fix at 0,0; the others placed by their offset from it
                Location l = f == f0 ? new Location(0, 0) : caveFile.getLocationFromCenterGPSandOffsetKML(ids.get(f0.name), f.east - f0.east, f.north - f0.north, 0);
                // Depth is stored as the negated elevation, so a fix at elevation 120 gets depth
                // -120. The offset call receives the first fix's station ID, which exists because
                // that fix is added in the first iteration.
                caveFile.addStation(f.section, "", LocalDate.now(), f.name, 0, 0, -f.elevation, -f.elevation, -1, -1, TypeShot.START.name(),
                        color(colors, f.section), l.getLatitude(), l.getLongitude(), 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
                // lastID reads the station that addStation has just appended.
                ids.put(f.name, lastID());
            }
        }
        boolean changed = true;
        // Repeats full passes until a pass attaches nothing, so shot order does not matter: a shot
        // listed before the shot that reaches its anchor is taken on a later pass. Each pass
        // either integrates at least one shot or ends the loop, so at most one pass more than the
        // number of shots runs.
        while (changed) {
            changed = false;
            for (Shot s : listShot) {
                Integer from = ids.get(s.nameFrom), to = ids.get(s.nameTo);
                // Shots already placed, or with neither end known yet, are skipped for now; the
                // second kind may become reachable in a later pass.
                if (s.integrated || (from == null && to == null)) {
                    continue;
                }
                // When the From end is known, the shot is followed as surveyed; otherwise it is
                // walked backwards from its known To end.
                boolean forward = from != null;
                int idFrom = forward ? from : to;
                double sin = Math.sin(Math.toRadians(s.inclination)) * s.length;
                // Depth grows downward. A shot of length 10 at inclination 30 gives sin 5, so
                // going forward from depth 20 the new station lands at 15, while the same shot
                // taken backwards from depth 20 puts its From station at 25.
                double depth = caveFile.findByID(idFrom).getDepth() + (forward ? -sin : sin);
                // A backwards shot reverses the azimuth, so 350 becomes 170 and 90 becomes 270.
                // When both ends are already known, the added station is a closure pointing at the
                // To station's ID rather than a real shot, and its depth is still computed from
                // the From side.
                caveFile.addStation(s.section, "", s.date, forward ? s.nameTo : s.nameFrom, forward ? s.azimut : (s.azimut + 180) % 360, s.length, -1, depth,
                        idFrom, from != null && to != null ? to : -1, from != null && to != null ? TypeShot.CLOSURE.name() : TypeShot.REAL.name(),
                        color(colors, s.section), 0, 0, s.up, s.down, s.left, s.right, s.comment, ProfileType.VERTICAL.name(), false);
                // putIfAbsent keeps the first ID for a name, so a closure does not remap the
                // station it closes onto.
                ids.putIfAbsent(forward ? s.nameTo : s.nameFrom, lastID());
                s.integrated = true;
                changed = true;
            }
        }
    }

    private int lastID() {
        // Assumes addStation appends to the end of getSurveyData; an empty list would throw.
        return caveFile.getSurveyData().get(caveFile.getSurveyData().size() - 1).getID();
    }

    private static Color color(Map<String, String> colors, String section) {
        // Each new section takes the next predefined colour in first-seen order, wrapping round.
        // The size is read before the insertion, so with three colours, sections one to four get
        // indexes 0, 1, 2 and 0.
        return Color.valueOf(colors.computeIfAbsent(section, s -> Constant.PREDEFINED_COLOR[colors.size() % Constant.PREDEFINED_COLOR.length]));
    }

    //one pass over the files, following #UNITS and #DATE, skipping comments and #[ ... #] blocks
    private void scan(List<File> lFiles, boolean fixes) {
        // A null unit counts as metres.
        boolean caveInFeet = unit != null && unit.contains(Constant.FEETUNIT.getSymbol());
        for (File file : lFiles) {
            // The section is the file name without its last extension: cave.north.srv gives
            // cave.north.
            String section = file.getName().replaceAll("\\.[^.]*$", "");
            // The unit factor, date and block state restart for each file; until a #UNITS line
            // appears, values are taken as metres.
            double factor = caveInFeet ? 1 / 0.3048 : 1;
            LocalDate date = LocalDate.now();
            boolean blockComment = false;
            try {
                // The whole file is read as ISO-8859-1, so any byte sequence decodes without
                // error.
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
                    // Everything from the first semicolon on is comment. Tokens are split on runs
                    // of spaces and commas, so an empty line gives the single token "".
                    String data = line.replaceAll(";.*", "").trim();
                    String[] t = data.split("[\\s,]+");
                    String key = t[0].toUpperCase();
                    try {
                        // #[ opens a skipped block and #] closes it. Nesting is not counted, so
                        // the first #] ends the block.
                        if (key.startsWith("#[") || key.startsWith("#]")) {
                            blockComment = key.startsWith("#[");
                        } else if (blockComment || data.isEmpty()) {
                        } else if (key.startsWith("#U")) {
                            // Every token is checked, so on a line naming both units the last one
                            // wins. Feet values going into a metre cave are multiplied by 0.3048;
                            // metre values going into a feet cave are divided by it.
                            for (String u : t) {
                                if (u.equalsIgnoreCase("FEET") || u.equalsIgnoreCase("F")) {
                                    factor = caveInFeet ? 1 : 0.3048;
                                } else if (u.equalsIgnoreCase("METERS") || u.equalsIgnoreCase("M")) {
                                    factor = caveInFeet ? 1 / 0.3048 : 1;
                                }
                            }
                        } else if (key.startsWith("#D") && t.length > 1) {
                            // Only the ISO yyyy-MM-dd form parses. Any other form throws, is
                            // logged below, and leaves the previous date in place.
                            date = LocalDate.parse(t[1]);
                        } else if (key.startsWith("#FI") && fixes && t.length > 4) {
                            // Fixes are read only on the fix pass and need a name, east, north and
                            // elevation; all three coordinates are scaled.
                            listFix.add(new Fix(t[1], num(t[2]) * factor, num(t[3]) * factor, num(t[4]) * factor, section));
                        } else if (!key.startsWith("#") && !fixes && t.length > 2 && !t[1].matches("[<*].*")) {
                            // The azimuth is never scaled. A missing inclination, or an LRUD group
                            // in fifth place, gives an inclination of 0.
                            Shot s = new Shot(t[0], t[1], num(t[2]) * factor, num(t[3]), t.length > 4 && !t[4].matches("[<*].*") ? num(t[4]) : 0,
                                    section, file, date, line.contains(";") ? line.substring(line.indexOf(';') + 1).trim() : "");
                            if (data.matches(".*[<*].*")) {
                                //LRUD between <> or **
                                String[] lrud = data.replaceAll("^[^<*]*[<*]", "").trim().split("[\\s,>*]+");
                                s.left = num(lrud[0]) * factor;
                                s.right = lrud.length > 1 ? num(lrud[1]) * factor : 0;
                                s.up = lrud.length > 2 ? num(lrud[2]) * factor : 0;
                                s.down = lrud.length > 3 ? num(lrud[3]) * factor : 0;
                            }
                            listShot.add(s);
                        }
                    } catch (RuntimeException ex) {
                        // A bad line is logged with its text and skipped; the rest of the file is
                        // still read.
                        Logger.getLogger(SRVImportTask.class.getName()).log(Level.WARNING, file.getName() + ": " + line, ex);
                    }
                }
            } catch (IOException ex) {
                // An unreadable file is logged and the scan moves on to the next one, keeping what
                // earlier files added.
                Logger.getLogger(SRVImportTask.class.getName()).log(Level.SEVERE, file.getName(), ex);
            }
        }
    }

    //a value such as "12.5", "12.5f", "45/225" or "--" (vertical, no azimuth)
    private static double num(String s) {
        // Keeps the part before any slash, drops every character other than digits, point and
        // signs, then removes a double dash. So "45/225" gives 45, "12.5f" gives 12.5, "--" gives
        // 0, and "-3" stays -3. Text that is still malformed makes parseDouble throw, and scan
        // catches that per line.
        String v = s.split("/")[0].replaceAll("[^0-9.+-]", "").replace("--", "");
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    public static class Fix {

        final String name, section;
        /**
         * Values are in the cave unit after the scan's scaling.
         */
        final double east, north, elevation;

        Fix(String name, double east, double north, double elevation, String section) {
            this.name = name;
            this.east = east;
            this.north = north;
            this.elevation = elevation;
            this.section = section;
        }
    }

    public static class Shot {

        final String nameFrom, nameTo, section, comment;
        final double length, azimut, inclination;
        /**
         * Filled after construction from the LRUD group; 0 when the line has none.
         */
        double left, right, up, down;
        final File originalFile;
        final LocalDate date;
        /**
         * Set by buildArianeSurvey once the shot has produced a station.
         */
        boolean integrated;

        Shot(String nameFrom, String nameTo, double length, double azimut, double inclination, String section, File originalFile, LocalDate date, String comment) {
            this.nameFrom = nameFrom;
            this.nameTo = nameTo;
            this.length = length;
            this.azimut = azimut;
            this.inclination = inclination;
            this.section = section;
            this.originalFile = originalFile;
            this.date = date;
            this.comment = comment;
        }

        public boolean isIntegrated() {
            return integrated;
        }

        public String getNameFrom() {
            return nameFrom;
        }

        public String getNameTo() {
            return nameTo;
        }

        public String getSection() {
            return section;
        }

        public File getOriginalFile() {
            return originalFile;
        }
    }
}
