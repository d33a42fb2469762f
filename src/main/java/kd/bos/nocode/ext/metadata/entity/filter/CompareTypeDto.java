/*
 * Carries one compare type id to the caller of the filter lists.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

/**
 * A compare type a filter row may take (an id of CompareTypeEnum).
 */
public class CompareTypeDto {

    /**
     * Set only by the constructor and never changed afterwards.
     */
    private final String id;

    public CompareTypeDto(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
