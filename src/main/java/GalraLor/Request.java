/*
 * Builds one request as two in-memory byte buffers and writes them to an output stream. The header
 * holds four big-endian ints: API version, request type, number of body entries and body size in
 * bytes. The body is a run of entries, each an ApiCatalog code followed by its arguments; ints
 * take 4 bytes and strings are null-terminated in the buffers' charset. Calls must come in this
 * order: setCharset before any string is appended, then appendCommonHeader, the body appends,
 * appendSizeHeader after the last body append, and finally setOutputStream and sendPacket.
 */
package GalraLor;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class Request
{
	/**
	 * These buffers are public, so callers can append to them directly. Bytes added that way count
	 * toward the body size but not toward apiCount_.
	 */
	public RequestPacket headerBuffer_ = new RequestPacket();
	public RequestPacket bodyBuffer_ = new RequestPacket();
	private DataOutputStream socketOutputStream_ = null;
    /**
     * Incremented once per body append method, whatever the number of bytes written, and sent as
     * the third header int.
     */
    private int apiCount_ = 0;
    /**
     * Snapshot of the body length taken by appendSizeHeader; body appends made later do not change
     * it.
     */
    private int bodySize_ = 0;
	private String charset_;

	public Request()
	{
	}

    public void setOutputStream(OutputStream output) 
    {
        socketOutputStream_ = new DataOutputStream(output);
    }

    /** it should be called. */
    public void appendCommonHeader(int type) 
        throws ExceptionHandler
    {
        // Must be the first header write. Version and type fill the first 8 of the 16 header
        // bytes, and appendSizeHeader adds the other 8 after them.
        headerBuffer_.appendInt(ApiCatalog.API_VERSION);
        headerBuffer_.appendInt(type);
    }
    
    public void appendSortField(String sortField)
        throws ExceptionHandler
    {
        // Option entries go into the same body sequence as query entries, so their position
        // relative to the query is the order of the calls.
        bodyBuffer_.appendInt(ApiCatalog.SET_SORT_FIELD);
        bodyBuffer_.appendString(sortField);
        apiCount_++;
    }

    public void appendResultField(String resultField)
    	throws ExceptionHandler
    {
    	bodyBuffer_.appendInt(ApiCatalog.SET_RESULT_FIELD);
    	bodyBuffer_.appendString(resultField);
    	apiCount_++;
    }
    
    public void appendScoreRange(float min, float max)
        throws ExceptionHandler
    {
        bodyBuffer_.appendInt(ApiCatalog.SET_SCORE_RANGE);
        // Scores are sent as fixed-point ints, so 0.5 becomes 5000. The cast truncates toward
        // zero, losing anything finer than 1/10000, so 0.12349 becomes 1234. A value above about
        // 214748.36 clamps to Integer.MAX_VALUE.
        bodyBuffer_.appendInt((int)(min * Const.FLOAT_SHOULD_DIVIDE_BY));
        bodyBuffer_.appendInt((int)(max * Const.FLOAT_SHOULD_DIVIDE_BY));
        apiCount_++;
    }

    public void appendTextToTextHighlightBody(String originalText, String query) 
        throws ExceptionHandler
    {
		// appendInt and appendString already throw ExceptionHandler. Catching them as Exception
		// rewraps them, which keeps the message text but replaces the recorded frames with frames
		// from this method.
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_TEXT_TO_TEXT_HIGHLIGHT);
			bodyBuffer_.appendString(originalText);
			bodyBuffer_.appendString(query);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendTextToUidHighlightBody(String originalText, int uid) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_TEXT_TO_UID_HIGHLIGHT);
			bodyBuffer_.appendString(originalText);
			// The uid goes out as a raw 4-byte int, not as a string.
			bodyBuffer_.appendInt(uid);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendTextToDocidHighlightBody(String originalText, String docId) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_TEXT_TO_DOCID_HIGHLIGHT);
			bodyBuffer_.appendString(originalText);
			bodyBuffer_.appendString(docId);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }

    public void appendUidToTextHighlightBody(int uid, String query) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_UID_TO_TEXT_HIGHLIGHT);
			bodyBuffer_.appendInt(uid);
			bodyBuffer_.appendString(query);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendUidToUidHighlightBody(int targetUid, int sourceUid) 
        throws ExceptionHandler
    {
		try 
		{
			// Target uid is written first, then source uid, so swapping the arguments swaps them
			// in the body.
			bodyBuffer_.appendInt(ApiCatalog.DO_UID_TO_UID_HIGHLIGHT);
			bodyBuffer_.appendInt(targetUid);
			bodyBuffer_.appendInt(sourceUid);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendUidToDocidHighlightBody(int uid, String docId) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_UID_TO_DOCID_HIGHLIGHT);
			bodyBuffer_.appendInt(uid);
			bodyBuffer_.appendString(docId);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }

    public void appendDocidToTextHighlightBody(String docId, String query) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_DOCID_TO_TEXT_HIGHLIGHT);
			bodyBuffer_.appendString(docId);
			bodyBuffer_.appendString(query);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendDocidToUidHighlightBody(String docId, int sourceUid) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_DOCID_TO_UID_HIGHLIGHT);
			bodyBuffer_.appendString(docId);
			bodyBuffer_.appendInt(sourceUid);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendDocidToDocidHighlightBody(String targetDocId, String sourceDocId) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_DOCID_TO_DOCID_HIGHLIGHT);
			bodyBuffer_.appendString(targetDocId);
			bodyBuffer_.appendString(sourceDocId);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }

    public void appendTextToUidListSummaryBody(String text, String query) 
        throws ExceptionHandler
    {
		try 
		{
			// Every summary variant writes its code, then the source (a string, or an int uid),
			// then the query string.
			bodyBuffer_.appendInt(ApiCatalog.DO_TEXT_TO_UIDLIST_SUMMARY);
			bodyBuffer_.appendString(text);
			bodyBuffer_.appendString(query);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendTextToDocidListSummaryBody(String text, String query) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_TEXT_TO_DOCIDLIST_SUMMARY);
			bodyBuffer_.appendString(text);
			bodyBuffer_.appendString(query);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendUidToUidListSummaryBody(int uid, String query) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_UID_TO_UIDLIST_SUMMARY);
			bodyBuffer_.appendInt(uid);
			bodyBuffer_.appendString(query);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendUidToDocidListSummaryBody(int uid, String query) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_UID_TO_DOCIDLIST_SUMMARY);
			bodyBuffer_.appendInt(uid);
			bodyBuffer_.appendString(query);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendDocidToUidListSummaryBody(String docId, String query) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_DOCID_TO_UIDLIST_SUMMARY);
			bodyBuffer_.appendString(docId);
			bodyBuffer_.appendString(query);
			apiCount_++;
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }
    
    public void appendDocidToDocidListSummaryBody(String docId, String query) 
        throws ExceptionHandler
    {
		try 
		{
			bodyBuffer_.appendInt(ApiCatalog.DO_DOCID_TO_DOCIDLIST_SUMMARY);
			bodyBuffer_.appendString(docId);
			bodyBuffer_.appendString(query);
			apiCount_++;

		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }

    public void appendHighlightBlocksByText(String text, String query) 
    	throws ExceptionHandler
    {
    	// Unlike the highlight and summary appends, the block appends have no try. A failure
    	// therefore reaches the caller as the handler thrown by RequestPacket, with its frames
    	// unchanged.
    	bodyBuffer_.appendInt(ApiCatalog.HIGHLIGHT_BLOCKS_BY_TEXT);
    	bodyBuffer_.appendString(text);
    	bodyBuffer_.appendString(query);
    	apiCount_++;
    }
    
    public void appendHighlightBlocksByUid(int uid, String query) 
    	throws ExceptionHandler
    {
    	bodyBuffer_.appendInt(ApiCatalog.HIGHLIGHT_BLOCKS_BY_UID);
    	bodyBuffer_.appendInt(uid);
    	bodyBuffer_.appendString(query);
    	apiCount_++;
    }    
    
    public void appendHighlightBlocksByDocid(String docid, String query) 
    	throws ExceptionHandler
    {
    	bodyBuffer_.appendInt(ApiCatalog.HIGHLIGHT_BLOCKS_BY_DOCID);
    	bodyBuffer_.appendString(docid);
    	bodyBuffer_.appendString(query);
    	apiCount_++;
    }    
    
    public void appendBrowsingQueryRequestBody() throws ExceptionHandler
    {
        // Browsing takes no argument, so the entry is only its 4-byte code.
        bodyBuffer_.appendInt(ApiCatalog.DO_BROWSING_QUERY);
        apiCount_++;
    }
    
    public void appendTextQueryRequestBody(String query) throws ExceptionHandler
    {
        bodyBuffer_.appendInt(ApiCatalog.DO_QUERY_BY_TEXT);
        bodyBuffer_.appendString(query);
        apiCount_++;
    }
    
    public void appendUidQueryRequestBody(int uid) throws ExceptionHandler
    {
        bodyBuffer_.appendInt(ApiCatalog.DO_QUERY_BY_UID);
        bodyBuffer_.appendInt(uid);
        apiCount_++;
    }
    
    public void appendDocidQueryRequestBody(String docId) throws ExceptionHandler
    { 
        bodyBuffer_.appendInt(ApiCatalog.DO_QUERY_BY_DOCID);
        bodyBuffer_.appendString(docId);
        apiCount_++;
    }

    public void appendCharset(String charset)
        throws ExceptionHandler
    {
        bodyBuffer_.appendInt(ApiCatalog.SET_CHARSET);
        bodyBuffer_.appendString(charset);	
        apiCount_++;
    }

    public void appendSessionInfo(String host, String port, String path)
        throws ExceptionHandler
    {
        // The port is sent as a string, encoded and null-terminated like host and path.
        bodyBuffer_.appendInt(ApiCatalog.SET_SESSION_INFO);
        bodyBuffer_.appendString(host);
        bodyBuffer_.appendString(port);
        bodyBuffer_.appendString(path);	
        apiCount_++;
    }

    public void appendUidList(int[] uidList, int uidListSize)
        throws ExceptionHandler
    {
        bodyBuffer_.appendInt(ApiCatalog.SET_UID_LIST);
        // Writes the count first, then that many ints from the start of uidList. A count of 0
        // writes only the code and the count. A count larger than the array throws
        // ArrayIndexOutOfBoundsException after some ints are already in the buffer.
        bodyBuffer_.appendInt(uidListSize);
        for (int index = 0; index < uidListSize; index++) 
        {
            bodyBuffer_.appendInt(uidList[index]);
        }
        apiCount_++;
    }

    public void appendPrefixQuery(String prefix)
        throws ExceptionHandler
    {
        bodyBuffer_.appendInt(ApiCatalog.SET_PREFIX_QUERY);
        bodyBuffer_.appendString(prefix);
        apiCount_++;
    }

    public void appendFilterQuery(String filter)
        throws ExceptionHandler
    {
        bodyBuffer_.appendInt(ApiCatalog.SET_FILTER_QUERY);
        bodyBuffer_.appendString(filter);
        apiCount_++;
    }

    public void appendDateRange(String startDate, String endDate)
        throws ExceptionHandler
    {
        bodyBuffer_.appendInt(ApiCatalog.SET_DATE_RANGE);
        bodyBuffer_.appendString(startDate);
        bodyBuffer_.appendString(endDate);
        apiCount_++;
    }

    public void appendTargetCollection(String collections)
        throws ExceptionHandler
    {
        bodyBuffer_.appendInt(ApiCatalog.SET_TARGET_COLLECTION);
        bodyBuffer_.appendString(collections);
        apiCount_++;
    }

    public void appendSizeHeader() throws ExceptionHandler
    {
        // Counts bytes, not entries. Calling this method again appends another 8 header bytes,
        // making the header longer than 16.
        bodySize_ = bodyBuffer_.size();
        headerBuffer_.appendInt(apiCount_);
        headerBuffer_.appendInt(bodySize_);
    }

	public byte[] getPacketHeader()
    {
        // ByteArrayOutputStream returns a copy, so later appends do not change arrays already
        // handed out.
        return headerBuffer_.toByteArray();	
    }

	public byte[] getPacketBody()
    {
        return bodyBuffer_.toByteArray();	
    }

    public void closeSocketOutputStream() throws ExceptionHandler
    {
		try 
		{
			// A stream that was never set is skipped rather than causing a failure.
			if (socketOutputStream_ != null) 
			{
				socketOutputStream_.close();
			}
		} 
		catch (Exception e) 
		{
			throw new ExceptionHandler(e);
		}
    }

    public void sendHeader() throws ExceptionHandler
    {
		try 
		{
			byte[] b = getPacketHeader();
			// If setOutputStream was never called, this write throws NullPointerException, which
			// the catch wraps in an ExceptionHandler.
			socketOutputStream_.write(b, 0, b.length);
		} 
		catch (Exception exception) 
		{
			throw new ExceptionHandler(exception);
		}
    }

    public void sendBody() throws ExceptionHandler
    {
		try 
		{
			byte[] b = getPacketBody();
			socketOutputStream_.write(b, 0, b.length);
		} 
		catch (Exception exception) 
		{
			throw new ExceptionHandler(exception);
		}
    }

    public void sendPacket() throws ExceptionHandler
    {
        // Header bytes are written before body bytes; if the header write fails, sendBody is never
        // reached.
        sendHeader();
        sendBody();
    }
    
    /**
     * Sets the charset used to encode strings in both header and body.
     */
    public void setCharset(String charset)
        throws ExceptionHandler
    {
        charset_ = charset;
        // Affects only strings appended after this call; strings already in the buffers keep the
        // charset they were encoded with.
        headerBuffer_.setCharset(charset);
        bodyBuffer_.setCharset(charset);
    }
}
