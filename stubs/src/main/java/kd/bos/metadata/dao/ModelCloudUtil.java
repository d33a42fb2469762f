/*
 * Stand-in of the host platform: whether an app belongs to a model cloud (an app store of model
 * apps); this host has none.
 */
package kd.bos.metadata.dao;

public class ModelCloudUtil {

    public static boolean isModalCloud(String bizappId) {
        return false;
    }
}
