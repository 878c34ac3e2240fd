/*
 * Holds a pair of strings set once in the constructor, with no setters.
 */
package com.dramelia.android.helper;

/**
 * One choice of a searchable spinner: the id that is submitted and the name that is shown.
 */
public class SearchParam {

    private String id;
    private String name;

    public SearchParam(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
