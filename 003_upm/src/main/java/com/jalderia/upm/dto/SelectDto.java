/*
 * Holds an id, a display text and a description: three strings set and read through plain getters
 * and setters with no checks.
 */
package com.jalderia.upm.dto;

public class SelectDto {
    private String id;
    private String text;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
