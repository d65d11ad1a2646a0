/*
 * Describes one database by name and character set, with the tables it holds as a list of
 * TableDto.
 */
package com.jalderia.upm.dto;

import java.util.List;

public class DatabaseDto {
    private String name;
    /**
     * The character set's code and its display text are separate fields; neither is derived from
     * the other here.
     */
    private String characterSet;
    private String characterSetText;
    private List<TableDto> tables;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCharacterSet() {
        return characterSet;
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    public String getCharacterSetText() {
        return characterSetText;
    }

    public void setCharacterSetText(String characterSetText) {
        this.characterSetText = characterSetText;
    }

    public List<TableDto> getTables() {
        return tables;
    }

    public void setTables(List<TableDto> tables) {
        this.tables = tables;
    }
}
