/*
 * Sets out the operations for a message codec. Implementations collect ResultSet objects, pack
 * them into bytes, unpack bytes back into indexed result sets, and report a version and a data-set
 * count.
 */
package com.wellebex.esb;

import com.wellebex.esb.data.ResultSet;
import com.wellebex.esb.exception.OutOfRangeException;
import com.wellebex.esb.exception.PackErrorException;
import com.wellebex.esb.exception.ParseErrException;

import java.io.IOException;

/**
 * <p>电文打包解包接口</p>
 *
 */
public interface Packer {
    static final char SPLIT_V1 = (char) 1;
    static final char SPLIT_V2 = (char) 0;

    public void addResult(ResultSet result);

    public byte[] Pack() throws PackErrorException, IOException;

    public boolean unPack(byte[] bytPacket) throws ParseErrException;

    /**
     * The index selects one of the data sets; an index outside them is reported through the
     * declared OutOfRangeException.
     */
    public ResultSet getResultSet(int idx) throws
            ParseErrException, OutOfRangeException;
    public int getVersion();
    public int getDatasetCount();
    public void clear();
}
