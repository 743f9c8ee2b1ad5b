package com.velteno.feedmeoil2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The device's CPU cores, CPU frequency (MHz) and total memory (kB), read from the kernel's files.
 */
public class HardwareInfo {
    public int coresCount;
    public int cpuFreq;
    public long totalMemory;

    public HardwareInfo(){
        coresCount = readCoresCount();
        cpuFreq = readCpuFrequency();
        totalMemory = readNumber("/proc/meminfo", "MemTotal");
    }

    private static int readCoresCount(){
        // cpu0, cpu1, ... but not cpufreq or cpuidle
        File[] cpus = new File("/sys/devices/system/cpu").listFiles((dir, name) -> name.matches("cpu[0-9]+"));
        return cpus != null && cpus.length > 0 ? cpus.length : Runtime.getRuntime().availableProcessors();
    }

    private static int readCpuFrequency(){
        long maxFreqKHz = readNumber("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", null);
        if (maxFreqKHz > 0){
            return (int) (maxFreqKHz / 1000);
        }
        // No cpufreq on this machine: the clock /proc/cpuinfo reports.
        return (int) readNumber("/proc/cpuinfo", "cpu MHz");
    }

    /** The first number in the file, or on its first line starting with key; 0 when there is none. */
    private static long readNumber(String path, String key){
        try (BufferedReader reader = new BufferedReader(new FileReader(path))){
            for (String line; (line = reader.readLine()) != null; ){
                if (key == null || line.startsWith(key)){
                    String number = line.replaceAll("^[^0-9]*([0-9]+).*$", "$1");
                    return number.matches("[0-9]+") ? Long.parseLong(number) : 0;
                }
            }
        } catch (IOException e){
            // missing on this device
        }
        return 0;
    }
}
