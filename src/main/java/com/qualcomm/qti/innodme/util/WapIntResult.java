/*
 * Holds a decoded WSP integer and the number of octets it used.
 */
package com.qualcomm.qti.innodme.util;

class WapIntResult
{
    long value = -1;
    int octetCount = -1;

    @Override
    public String toString()
    {
        return "value = " + value + "; octetCount = " + octetCount;
    }
};
