/*
 * Copies a set of names into a TreeSet, sorting them case-sensitively, so "Name" comes before
 * "age".
 */
package kd.bos.nocode.restapi.common.util;

import java.util.Set;
import java.util.TreeSet;

/**
 * Orders of names.
 */
public class ComparatorUtil {

    /** The fields to select, in name order. */
    public static Set<String> getSelect(Set<String> select) {
        return new TreeSet<>(select);
    }
}
