/*
 * Three result states, each paired with a status code string.
 */
package com.cymeto.gps_dispatch.activity;

public enum States {
    SUCCESS("200"), FAIL("400"), ERROR("500");
    String desc;

    States(String desc) {
        this.desc = desc;
    }
}
