/*
 * Declares an empty interface with no methods in this package.
 */
package com.cymeto.gps_dispatch.utils;

public interface RequestGetApi {
}
