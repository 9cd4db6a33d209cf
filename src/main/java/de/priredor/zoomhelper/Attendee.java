package de.priredor.zoomhelper;

import java.io.Serializable;

class Attendee implements Serializable {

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
