/*
 * Kinds of tree node, each with the integer code that Node.toJson writes.
 */
package com;

public enum TYPE {
    ControlUnit(1), Region(2),
    Veh(3), CAMERA(4);

    int value = 0;

    public int getValue() {
        return value;
    }

    TYPE(int type) {
        value = type;
    }
}
