/*
 * Reads a Walls project file line by line and collects the .SRV survey files it names. A stack
 * holds the folder of each open book, starting at the project file's own folder. .PATH changes the
 * top folder, or the open survey's folder when one is open. Each survey is recorded when the next
 * .BOOK, .ENDBOOK or .SURVEY arrives, or at end of file. A read failure is logged, and the files
 * found up to that point are returned. The returned list belongs to the instance and is cleared on
 * the next call.
 */
package com.garribex.cavelib.SRVImport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Walls project (.WPJ): books (.BOOK/.ENDBOOK) with folders (.PATH) holding surveys (.SURVEY) whose .NAME is an .SRV file.
 */
public class SRV_WPJ {

    private final List<File> lFiles = new ArrayList<>();
    private final Deque<File> lDir = new ArrayDeque<>();
    private String surveyName;
    private File surveyDir;

    public List<File> getFilesFromProject(File wpjFile) {
        lFiles.clear();
        lDir.clear();
        lDir.push(wpjFile.getAbsoluteFile().getParentFile());
        try {
            for (String line : Files.readAllLines(wpjFile.toPath())) {
                String[] t = line.trim().split("\\s+", 2);
                String value = t.length > 1 ? t[1].trim() : "";
                switch (t[0].toUpperCase()) {
                    case ".BOOK" -> {
                        addSurvey();
                        // A new book starts from its parent's folder; its own .PATH then replaces
                        // this copy rather than the parent's entry.
                        lDir.push(lDir.peek());
                    }
                    case ".ENDBOOK" -> {
                        addSurvey();
                        // Popping restores the enclosing book's folder for the surveys that
                        // follow.
                        lDir.pop();
                    }
                    case ".SURVEY" -> {
                        addSurvey();
                        surveyDir = lDir.peek();
                        // An empty name marks an open survey still waiting for its .NAME; null
                        // means no survey is open.
                        surveyName = "";
                    }
                    case ".NAME" -> {
                        // A .NAME outside a survey, such as a book's name, is ignored.
                        if (surveyName != null) {
                            surveyName = value;
                        }
                    }
                    case ".PATH" -> {
                        if (surveyName != null) {
                            surveyDir = resolve(surveyDir, value);
                        } else {
                            // Outside a survey, the path replaces the current book's folder on top
                            // of the stack.
                            lDir.push(resolve(lDir.pop(), value));
                        }
                    }
                    default -> {
                    }
                }
            }
            addSurvey();
        } catch (IOException ex) {
            Logger.getLogger(SRV_WPJ.class.getName()).log(Level.SEVERE, null, ex);
        }
        return lFiles;
    }

    private static File resolve(File dir, String path) {
        File f = new File(path.replace('\\', File.separatorChar));
        // Backslashes are converted for the local platform; a relative path is taken against the
        // given folder and an absolute one is kept as it is.
        return f.isAbsolute() ? f : new File(dir, f.getPath());
    }

    //survey file: NAME.SRV, found whatever the case of its name
    private void addSurvey() {
        if (surveyName != null && !surveyName.isEmpty()) {
            String fileName = surveyName.toUpperCase().endsWith(".SRV") ? surveyName : surveyName + ".SRV";
            // "Entrance" becomes "Entrance.SRV", which also matches "entrance.srv" on disk.
            // listFiles gives null for a missing or unreadable folder, and the composed name is
            // used in that case.
            File[] found = surveyDir.listFiles((d, n) -> n.equalsIgnoreCase(fileName));
            lFiles.add(found != null && found.length > 0 ? found[0] : new File(surveyDir, fileName));
        }
        surveyName = null;
    }
}
