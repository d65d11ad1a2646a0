/*
 * Records a one-to-many link between sub services by name: one source name and a list of target
 * names, held in a serializable bean.
 */
package com.jalderia.upm.entity;

import java.io.Serializable;
import java.util.List;

public class DefinitionSubServRelationEntity implements Serializable {
    private String fromDefinitionSubServName;
    /**
     * Stored and returned as the same list object, with duplicates and null entries left in place.
     * The field is null until set.
     */
    private List<String> toDefinitionSubServNames;

    public String getFromDefinitionSubServName() {
        return fromDefinitionSubServName;
    }

    public void setFromDefinitionSubServName(String fromDefinitionSubServName) {
        this.fromDefinitionSubServName = fromDefinitionSubServName;
    }

    public List<String> getToDefinitionSubServNames() {
        return toDefinitionSubServNames;
    }

    public void setToDefinitionSubServNames(List<String> toDefinitionSubServNames) {
        this.toDefinitionSubServNames = toDefinitionSubServNames;
    }
}
