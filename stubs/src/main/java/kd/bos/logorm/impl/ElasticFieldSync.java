/*
 * Stand-in of the host platform: keeps the search index of log forms in step with their fields;
 * this host has no search index.
 */
package kd.bos.logorm.impl;

public class ElasticFieldSync {

    public static void update(String formKey) {
    }
}
