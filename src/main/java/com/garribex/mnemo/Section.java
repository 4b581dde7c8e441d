/*
 * A mutable holder for one section: its survey date-time, name, direction and shot list.
 */
package com.garribex.mnemo;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * One survey section read from an mNemo device, with its shots.
 */
public class Section {

    /**
     * The name is kept as spelled. It is null until set, as are name and direction.
     */
    private LocalDateTime dateSurey;
    private String name;
    private SurveyDirection direction;
    /**
     * Final and created empty. Shots are added through the list returned by getShots, which is
     * this live list rather than a copy.
     */
    private final List<Shot> shots = new ArrayList<>();

    public LocalDateTime getDateSurey() {
        return dateSurey;
    }

    public void setDateSurey(LocalDateTime dateSurey) {
        this.dateSurey = dateSurey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SurveyDirection getDirection() {
        return direction;
    }

    public void setDirection(SurveyDirection direction) {
        this.direction = direction;
    }

    public List<Shot> getShots() {
        return shots;
    }
}
