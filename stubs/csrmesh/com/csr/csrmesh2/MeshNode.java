/*
 * Stand-in for one node of the mesh (see README: stubs/), used by the MeshService stand-in: a
 * light, sensor or power controller read from nodes.csv. It keeps only what the app's packets set
 * and answers the app's queries from that, in the packet formats the app reads.
 */
package com.csr.csrmesh2;

import java.util.Arrays;
import java.util.Calendar;

class MeshNode {
    // first bytes of the timer packets (the on and off codes the app uses per device type)
    private static final byte[] TIMER_OPCODES = { 0x14, 0x15, 0x34, 0x35, 0x54, 0x55, (byte) 0xA0, (byte) 0xA2, 0x25, 0x26 };
    // what a parameter query (A1 p 1A) asks for
    private static final int PARAM_CLOCK = 0x10;
    private static final int PARAM_PIR = 0x1C;
    private static final int PARAM_TIMER = 0x20;

    final int uuidHash;
    final String shortName;
    private final int type;
    private final int version;
    int deviceId;
    int groupId;

    private boolean on;
    private int mode;
    private byte[] colour = new byte[0];
    private final Calendar clock = Calendar.getInstance();
    private long clockSetAt = System.currentTimeMillis();
    private final byte[][] timers = new byte[4][];
    private byte[] pir = { 0, (byte) 0xAA, 0, 0, 0, 0, 0, 0x1C };

    /**
     * One line of nodes.csv: uuidHash,shortName,type,version,meshId.
     */
    MeshNode(String line) {
        String[] f = line.split(",");
        uuidHash = Integer.decode(f[0].trim());
        shortName = f[1].trim();
        type = Integer.parseInt(f[2].trim());
        version = Integer.parseInt(f[3].trim());
        deviceId = Integer.decode(f[4].trim());
        // a node's clock runs from 1 January 2000 until the app sets it
        clock.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
    }

    /**
     * Takes a packet that reached this node; returns its answer, or null when it gives none.
     */
    synchronized byte[] receive(byte[] p) {
        int first = p[0] & 0xFF;
        int last = p[p.length - 1] & 0xFF;
        switch (p.length) {
            case 3:
                if (first == 0xD9)
                    return status();
                if (first == 0xEF)
                    return new byte[] { 0x61, (byte) type, (byte) (on ? 0x23 : 0x24), (byte) mode, 0, 0x16 };
                if (first == 0xA1)
                    return param(p[1] & 0xFF);
                if (first == 0xCC)
                    on = p[1] == 0x23;
                if (first == 0x31) {
                    // the PIR sensor's switch (0x55 on); its screen reads it back as the power
                    pir[1] = p[1];
                    on = p[1] == 0x55;
                }
                return null;
            case 4:
                if (first == 0x12 && last == 0x21) {
                    byte[] name = shortName.getBytes();
                    byte[] info = Arrays.copyOf(new byte[] { 0x61, (byte) type, 0, (byte) version, 0, 0x16 }, 6 + name.length);
                    System.arraycopy(name, 0, info, 6, name.length);
                    return info;
                }
                if (first == 0x13 && last == 0xAA)
                    colour = Arrays.copyOfRange(p, 1, 3);
                if (last == 0x44)
                    mode = p[1] & 0xFF;
                return null;
            case 5:
                if (first == 0xCD)
                    on = p[2] == 0x23;
                return null;
            case 7:
                if (last == 0xAA)
                    colour = Arrays.copyOfRange(p, 1, 6);
                return null;
            case 8:
                int index = (p[1] >> 4) & 0x0F;
                if (isTimer(p[0]) && index < timers.length) {
                    timers[index] = p.clone();
                } else if (first == 0x10 && last == 0x01) {
                    clock.set(2000 + (p[1] & 0xFF), (p[2] & 0xFF) - 1, p[3] & 0xFF, p[4] & 0xFF, p[5] & 0xFF, p[6] & 0xFF);
                    clockSetAt = System.currentTimeMillis();
                } else if (last == 0x1C) {
                    pir = p.clone();
                }
                return null;
            default:
                return null;
        }
    }

    private static boolean isTimer(byte opcode) {
        for (byte b : TIMER_OPCODES) {
            if (b == opcode)
                return true;
        }
        return false;
    }

    // [0x06, 0, (version << 4) | type, idLow, idHigh, group, brightness, checksum of bytes 2..6]
    private byte[] status() {
        int brightness = 0;
        for (byte b : colour)
            brightness = Math.max(brightness, b & 0xFF);
        byte[] s = { 0x06, 0, (byte) ((version << 4) | type), (byte) deviceId, (byte) (deviceId >> 8), (byte) groupId, (byte) brightness, 0 };
        for (int i = 2; i < 7; i++)
            s[7] += s[i];
        return s;
    }

    private byte[] param(int param) {
        if (param == PARAM_CLOCK) {
            Calendar now = (Calendar) clock.clone();
            now.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - clockSetAt));
            return new byte[] { (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                    (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                    (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND) };
        }
        if (param == PARAM_PIR)
            return pir.clone();
        int index = param - PARAM_TIMER;
        if (index >= 0 && index < timers.length) {
            // a slot never set is free (state 2)
            return timers[index] != null ? timers[index].clone() : new byte[] { 0, (byte) ((index << 4) | 2), 0, 0, 0, 0, 0, 0 };
        }
        return null;
    }
}
