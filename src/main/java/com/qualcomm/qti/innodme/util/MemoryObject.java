/*
 * Holds total, used and free memory values given to the constructor and returns each unchanged or
 * converted to kilobytes.
 */
package com.qualcomm.qti.innodme.util;

public final class MemoryObject {
    private long total;
    private long free;
    private long used;
    private final static int KILOBYTE = 1024;

    public MemoryObject(long totalMem, long usedMem, long freeMem) {
        total = totalMem;
        used = usedMem;
        free = freeMem;
    }

    public long getTotalMemory() { return total; }

    public long getAvailableMemory() { return free; }

    public long getUsedMemory() {  return used; }

    /**
     * Integer division truncates, so 1536 gives 1 and values below 1024 give 0.
     */
    public long getTotalMemoryKB() { return total / KILOBYTE; }

    public long getAvailableMemoryKB() { return free / KILOBYTE; }

    public long getUsedMemoryKB() {  return used / KILOBYTE; }

}
