/*
 * Writes an embargo list file and sets the network operator, then asks a newly built
 * QDMAEmbargoesList whether that operator is in a regulated area.
 */
package com.qualcomm.qti.qdma.util;

import static org.junit.Assert.assertEquals;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.app.ApplicationManager;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Which networks an embargo list marks as regulated (GSM: MCC with optional MNC list). */
public class EmbargoRulesTest extends AppTestBase {

    /**
     * Each call overwrites Embargoes/EmbargoesList and builds a new QDMAEmbargoesList, so the list
     * is read again for every operator tried.
     */
    private boolean regulated(String list, String operator) throws IOException {
        File f = new File(ApplicationManager.getContext().getFilesDir(), "Embargoes/EmbargoesList");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), list.getBytes());
        host.setNetworkOperator(operator);
        return new QDMAEmbargoesList(ApplicationManager.getContext()).QDMAEmbargoesIsDeviceInRegulatedArea();
    }

    @Test
    public void mccAndMncPatterns() throws Exception {
        // The assertions show that MCC 310 matches any MNC, while 311 matches only its bracketed
        // MNCs. "31120" (MNC 20) and "311001" (001, read as 1) match, but "311030" does not.
        String list = "EmbargoedMcc=~310~311[1,20]\n";
        assertEquals(true, regulated(list, "310999"));
        assertEquals(true, regulated(list, "31120"));
        assertEquals(true, regulated(list, "311001"));
        assertEquals(false, regulated(list, "311030"));
        assertEquals(false, regulated(list, "262010"));
    }

    @Test
    public void anInvalidListFallsBackToTheBuiltInEmptyOne() throws Exception {
        // A list without the leading tilde, or with an unclosed bracket, is rejected as a whole,
        // so even MCC 310 is not regulated.
        assertEquals(false, regulated("EmbargoedMcc=310~311\n", "310260"));
        assertEquals(false, regulated("EmbargoedMcc=~310[1,\n", "310001"));
    }

    @Test
    public void aSidRangeGivenHighToLowIsSkipped() throws Exception {
        // Only the reversed SID range is dropped, so the MCC entry still marks 310260 as
        // regulated.
        assertEquals(true, regulated("EmbargoedMcc=~310\nEmbargoedSID=[20,10]\n", "310260"));
    }
}
