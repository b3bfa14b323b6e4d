/*
 * Accepts only names that are "cpu" followed by one or more digits, such as cpu0 or cpu12; cpufreq
 * and cpuidle are rejected.
 */
package com.syrevan.epub;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the cpu0, cpu1, ... entries of /sys/devices/system/cpu.
 */
class CpuDirFilter implements FileFilter {
    final SkyBookView controller;

    CpuDirFilter(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public boolean accept(File file) {
        return Pattern.matches("cpu[0-9]+", file.getName());
    }
}
