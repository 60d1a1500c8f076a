/*
 * Scans the thermal zones under /sys/class/thermal and returns the first readable temperature in
 * whole degrees, or null when no zone can be read.
 */
package com.rendario.galabasesdk.utils.deviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads the CPU temperature from the kernel's thermal zones.
 */
public class CpuUtils {
    public static CpuTemperatureResult getCpuTemperatureFinder() {
        File[] zones = new File("/sys/class/thermal").listFiles();
        if (zones == null) {
            return null;
        }
        // Zones are tried in the order listFiles returns them. Any zone whose temp file is
        // missing, empty or not a number is skipped by the catch.
        for (File zone : zones) {
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(zone, "temp")))) {
                // Worked example: a reading of 45000 gives 45, while 45 is kept as is. Values up
                // to 1000 are taken as whole degrees.
                int value = Integer.parseInt(reader.readLine().trim());
                // Most kernels report millidegrees.
                return new CpuTemperatureResult(value > 1000 ? value / 1000 : value);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public static class CpuTemperatureResult {
        private final int temp;

        CpuTemperatureResult(int temp) {
            this.temp = temp;
        }

        public int getTemp() {
            return temp;
        }
    }
}
