/*
 * Declares a package-private interface that has no methods.
 */
package com.cymeto.gps_dispatch.viewwidget;

interface CompleteListener
{
}
