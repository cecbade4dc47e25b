package GalraLor;

/**
 * There are constants should be shared with net package.
 * This file specifies the key constants of the API.
 * You don't have to have a deep insight of these constants.
 */

public class Const
{
	/** Size is 16byte */
    static final int REQUEST_PACKET_HEADER_SIZE = Integer.SIZE * 4 / Byte.SIZE;
    /** Size is 12byte */
    static final int RESULT_PACKET_HEADER_SIZE 	= Integer.SIZE * 3 / Byte.SIZE;
    /**
     * Equals 10240 bytes.
     */
    static final int DEFAULT_BUFFER_SIZE = 1024 * 5 * 2;
    /**
     * Floats go on the wire as ints scaled by this, e.g. a score of 0.75 is sent as 7500, and
     * fractions below 0.0001 are truncated.
     */
    static final int FLOAT_SHOULD_DIVIDE_BY = 10000;
    static final int MAX_DOCUMENT_FIELD_NUM = 128;
}
