/*
 * Stand-in of the host platform: a function packet of an app, the group its forms are filed in.
 */
package kd.bos.entity.devportal;

public class AppFunctionPacketElement {

    private String id;

    public AppFunctionPacketElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
