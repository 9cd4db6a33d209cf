/*
 * Serializable holder of one attendee's name and num, both public and with getters; the fixed
 * serialVersionUID keeps the serialized form's version constant.
 */
package de.priredor.zoomhelper;

import java.io.Serializable;

class Attendee implements Serializable {

    private static final long serialVersionUID = -5755882125527162195L;

    public String name;
    public String num;

    public Attendee(String name, String num) {
        this.name = name;
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public String getNum() {
        return num;
    }
}
