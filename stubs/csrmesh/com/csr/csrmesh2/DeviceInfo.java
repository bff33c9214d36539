/*
 * Stand-in for the CSRmesh library's DeviceInfo (see README: stubs/). Kinds of device information
 * a node can report; the app only names them in its log.
 */
package com.csr.csrmesh2;

public enum DeviceInfo {
    UUID,
    MODEL,
    VERSION,
    APPEARANCE
}
