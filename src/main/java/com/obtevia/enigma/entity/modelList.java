package com.obtevia.enigma.entity;

/**
 * One vehicle model offered for selection, with the file its settings come from.
 */
public class modelList {

    public String filename;
    public String name;
    public String maker;
    public String model;
    public String type;

    public modelList(String filename, String name, String maker, String model, String type) {
        this.filename = filename;
        this.name = name;
        this.maker = maker;
        this.model = model;
        this.type = type;
    }
}
