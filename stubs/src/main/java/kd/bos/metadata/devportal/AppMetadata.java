/*
 * Stand-in of the host platform: the metadata of an app: its function packets (one, whose id is
 * the app id followed by "_fp") and its menus.
 */
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.devportal.AppFunctionPacketElement;

public class AppMetadata {

    private final String id;

    private final List<Object> appFunctionPackets = new ArrayList<>();

    private final List<AppMenuInfo> appMenus = new ArrayList<>();

    public AppMetadata(String id) {
        this.id = id;
        appFunctionPackets.add(new AppFunctionPacketElement(id + "_fp"));
    }

    public String getId() {
        return id;
    }

    public List<Object> getAppFunctionPackets() {
        return appFunctionPackets;
    }

    public List<AppMenuInfo> getAppMenus() {
        return appMenus;
    }
}
