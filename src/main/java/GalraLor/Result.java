/*
 * Receives one response from a stream and decodes it into a ResultFormat that the getters then
 * read. recvPacket reads a fixed-size header into headerPacket_, whose three ints give version_,
 * resultType_ and bodySize_, then reads exactly bodySize_ bytes into bodyPacket_. parseResult must
 * run after that: it dispatches on resultType_ to one parser, and each parser walks bodyPacket_
 * front to back in a fixed order, so its reads must match the order in which the sender wrote the
 * fields. setInputStream has to be called before any receive, and setCharset decides how both
 * packets decode strings.
 */
package GalraLor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class Result 
{
	public ResultPacket headerPacket_=new ResultPacket();
	public ResultPacket bodyPacket_=new ResultPacket();
	
	/**
	 * Stays null until setInputStream is called, so a receive before that fails inside read and
	 * comes out wrapped as ExceptionHandler.
	 */
	private DataInputStream socketInputStream_=null;
	
	public int version_;
	public int resultType_=0;
	/**
	 * Set by parseCommonHeader from the wire; recvBody reads exactly this many bytes and rejects a
	 * negative value.
	 */
	public int bodySize_=0;
	/**
	 * The uid-list, summary and blocks-highlight parsers replace this with a fresh instance, while
	 * parseHighlightedResult writes into whatever instance is already here.
	 */
	public ResultFormat resultFormat_=new ResultFormat();
	
	public String errorMessage_;
	
	public void setInputStream(InputStream inputStream)
	{
		socketInputStream_=new DataInputStream(inputStream);
	}
	
	public void setCharset(String charset) throws ExceptionHandler
	{
		headerPacket_.setCharset(charset);
		bodyPacket_.setCharset(charset);
	}
	
	public void parseCommonHeader() throws ExceptionHandler
	{
		// The three reads must stay in this order, because each detachAsInt advances
		// headerPacket_.readOffset_ by four bytes.
		version_=headerPacket_.detachAsInt();
		resultType_=headerPacket_.detachAsInt();
		bodySize_=headerPacket_.detachAsInt();
	}
	
	/**
	 * Returns the same resultType_ it dispatched on; an unknown type throws before any parser
	 * runs, so resultFormat_ is left as it was.
	 */
	public int parseResult() throws ExceptionHandler
	{
		switch(resultType_)
		{
			case ApiCatalog.RESULT_ERROR:
				parseErrorResult();
				break;
			case ApiCatalog.RESULT_UID_LIST:
				parseUidResult();
				break;
			case ApiCatalog.RESULT_HIGHLIGHT:
				parseHighlightedResult();
				break;
			case ApiCatalog.RESULT_SUMMARY:
				parseSummaryResult();
				break;
			case ApiCatalog.RESULT_BLOCKS_HIGHLIGHT:
				parseBlocksHighlightResult();
				break;
			default:
				throw new ExceptionHandler(getClass().getName()+".UndefinedResultTypeException: undefined result type was received");
		}
		return resultType_;
	}
	
	public void parseUidResult() throws ExceptionHandler
	{
		// Each result carries a uid and a score, four bytes each, so at least eight bytes per
		// entry must remain; for example, 3 results need 24 unread bytes or the check throws.
		int resultcount=checkCount(bodyPacket_.detachAsInt(), 8);
		resultFormat_=new ResultFormat(resultcount);
		
		for(int i=0; i<resultcount; i++)
		{
			resultFormat_.uidArray_[i]=bodyPacket_.detachAsInt();
			resultFormat_.scoreArray_[i]=bodyPacket_.detachAsInt();
		}
		resultFormat_.oneToNscore_=bodyPacket_.detachAsInt();
		resultFormat_.highlightedResult_=bodyPacket_.detachAsString();
		
		// Every field name costs at least its NUL terminator, so one byte per item is the least
		// the body must still hold.
		resultFormat_.fieldCount_=checkCount(bodyPacket_.detachAsInt(), 1);
		if(resultFormat_.fieldCount_>0)
		{
			// The product is taken as long so that a large count times fieldCount_ cannot overflow
			// int before the check. Values arrive row by row, with fieldCount_ strings per result.
			checkCount((long) resultcount*resultFormat_.fieldCount_, 1);
			resultFormat_.fieldNames_=new String[resultFormat_.fieldCount_];
			resultFormat_.fieldValues_=new String[resultcount*resultFormat_.fieldCount_];
			resultFormat_.sourceFieldValues_=new String[resultFormat_.fieldCount_];
			for(int i=0; i<resultFormat_.fieldCount_; i++)
				resultFormat_.fieldNames_[i]=bodyPacket_.detachAsString();
			for(int i=0; i<resultcount*resultFormat_.fieldCount_; i++)
				resultFormat_.fieldValues_[i]=bodyPacket_.detachAsString();
			// After all result rows come the source-side values, one per field.
			for(int i=0; i<resultFormat_.fieldCount_; i++)
				resultFormat_.sourceFieldValues_[i]=bodyPacket_.detachAsString();
		}
	}
	
	public void parseHighlightedResult() throws ExceptionHandler
	{
		// Fills the current resultFormat_ instead of creating one, so resultCount_ and the arrays
		// not assigned here keep their earlier values.
		resultFormat_.oneToOnescore_=bodyPacket_.detachAsInt();
		resultFormat_.sourceHighlightedResult_=bodyPacket_.detachAsString();
		resultFormat_.targetHighlightedResult_=bodyPacket_.detachAsString();
		
		resultFormat_.fieldCount_=checkCount(bodyPacket_.detachAsInt(), 1);
		if(resultFormat_.fieldCount_>0)
		{
			resultFormat_.fieldNames_=new String[resultFormat_.fieldCount_];
			// Only one row of values is read here, one per field, which is why
			// getTargetFieldInHighlight indexes fieldValues_ by the field's position alone.
			resultFormat_.fieldValues_=new String[resultFormat_.fieldCount_];
			resultFormat_.sourceFieldValues_=new String[resultFormat_.fieldCount_];
			for(int i=0; i<resultFormat_.fieldCount_; i++)
				resultFormat_.fieldNames_[i]=bodyPacket_.detachAsString();
			for(int i=0; i<resultFormat_.fieldCount_; i++)
				resultFormat_.fieldValues_[i]=bodyPacket_.detachAsString();
			for(int i=0; i<resultFormat_.fieldCount_; i++)
				resultFormat_.sourceFieldValues_[i]=bodyPacket_.detachAsString();
		}
	}
	
	public void parseSummaryResult() throws ExceptionHandler
	{
		int i, j;
		// Used below as the number of field-value rows, and it sizes the uid and score arrays.
		int resultcount=bodyPacket_.detachAsInt();
		resultFormat_=new ResultFormat(resultcount);
		
		// Each source block is two strings, so at least two NUL bytes per block must remain.
		int count=checkCount(bodyPacket_.detachAsInt(), 2);
		resultFormat_.sourceBlocks_=new String[count];
		resultFormat_.sourceBlocksInfo_=new String[count];
		for(i=0; i<count; i++)
		{
			resultFormat_.sourceBlocks_[i]=bodyPacket_.detachAsString();
			resultFormat_.sourceBlocksInfo_[i]=bodyPacket_.detachAsString();
		}
		
		// Each target block is a four-byte document index plus two strings, so six bytes per block
		// is the minimum.
		count=checkCount(bodyPacket_.detachAsInt(), 6);
		resultFormat_.targetBlocks_=new Block[count];
		resultFormat_.targetBlocksInfo_=new String[count];
		for(i=0; i<count; i++)
		{
			resultFormat_.targetBlocks_[i]=new Block();
			// This index later selects the field-value row in getTargetFieldInSummary.
			resultFormat_.targetBlocks_[i].documentIndex_=bodyPacket_.detachAsInt();
			resultFormat_.targetBlocks_[i].text_=bodyPacket_.detachAsString();
			resultFormat_.targetBlocksInfo_[i]=bodyPacket_.detachAsString();
		}
		
		// One mapping row per entry, and each row starts with its own four-byte size.
		count=checkCount(bodyPacket_.detachAsInt(), 4);
		resultFormat_.summaryMapping_=new int[count][];
		for(i=0; i<count; i++)
		{
			// A size of zero or less stores a null row, so getTargetBlockCount on that row throws
			// a wrapped exception rather than returning zero.
			int size=bodyPacket_.detachAsInt();
			if(size>0)
				checkCount(size, 4);
			if(size>0)
			{
				resultFormat_.summaryMapping_[i]=new int[size];
				for(j=0; j<size; j++)
					resultFormat_.summaryMapping_[i][j]=bodyPacket_.detachAsInt();
			}
			else
				resultFormat_.summaryMapping_[i]=null;
		}
		
		resultFormat_.fieldCount_=checkCount(bodyPacket_.detachAsInt(), 1);
		if(resultFormat_.fieldCount_>0)
		{
			checkCount((long) resultcount*resultFormat_.fieldCount_, 1);
			resultFormat_.fieldNames_=new String[resultFormat_.fieldCount_];
			resultFormat_.fieldValues_=new String[resultcount*resultFormat_.fieldCount_];
			resultFormat_.sourceFieldValues_=new String [resultFormat_.fieldCount_];
			for(i=0; i<resultFormat_.fieldCount_; i++)
				resultFormat_.fieldNames_[i]=bodyPacket_.detachAsString();
			for(i=0; i<resultcount*resultFormat_.fieldCount_; i++)
				resultFormat_.fieldValues_[i]=bodyPacket_.detachAsString();
			for(i=0; i<resultFormat_.fieldCount_; i++)
				resultFormat_.sourceFieldValues_[i]=bodyPacket_.detachAsString();
		}
	}
	
	public void parseBlocksHighlightResult() throws ExceptionHandler
	{
		int resultcount=bodyPacket_.detachAsInt();
		resultFormat_=new ResultFormat(resultcount);
		
		// Only the one highlighted string is read, so the uid and score arrays stay allocated at
		// resultcount but hold zeros.
		resultFormat_.highlightedResult_=bodyPacket_.detachAsString();
		
		resultFormat_.fieldCount_=checkCount(bodyPacket_.detachAsInt(), 1);
		if(resultFormat_.fieldCount_>0)
		{
			resultFormat_.fieldNames_=new String[resultFormat_.fieldCount_];
			// Only names and source-side values are read for this type.
			resultFormat_.sourceFieldValues_=new String[resultFormat_.fieldCount_];
			for(int i=0; i<resultFormat_.fieldCount_; i++)
				resultFormat_.fieldNames_[i]=bodyPacket_.detachAsString();
			for(int i=0; i<resultFormat_.fieldCount_; i++)
				resultFormat_.sourceFieldValues_[i]=bodyPacket_.detachAsString();
		}
	}
	
	public void parseErrorResult() throws ExceptionHandler
	{
		errorMessage_=bodyPacket_.detachAsString();
	}
	
	// a count must be non-negative and fit into the rest of the body
	private int checkCount(long count, int bytesEach) throws ExceptionHandler
	{
		// These are the body bytes still unread. Both this subtraction and count*bytesEach are
		// done in long; for example, a 100-byte body read up to offset 40 leaves 60, so a count of
		// 8 at 8 bytes each (64) throws.
		long remaining=(long) bodyPacket_.buffer_.length-bodyPacket_.readOffset_;
		if(count<0 || count*bytesEach>remaining)
			throw new ExceptionHandler(getClass().getName()+".InvalidCountException: count exceeds received body");
		// The cast cannot lose bits, since count is at most remaining, and remaining fits in an
		// int.
		return (int) count;
	}
	
	
	public int getUid(int index) throws ExceptionHandler
	{
		return resultFormat_.getUid(index);
	}
	
	public String getField(int index, String field) throws ExceptionHandler
	{
		return resultFormat_.getField(index,field);
	}
	
	// scores are transmitted as fixed-point integers with four fraction digits
	public float getScore(int index) throws ExceptionHandler
	{
		// The division is done in float so the fractional digits survive.
		float s=resultFormat_.getScore(index);
		return (s/Const.FLOAT_SHOULD_DIVIDE_BY);
	}
	
	public float getOneToNScore() throws ExceptionHandler
	{
		// Scaled the same way as getScore, applied to the single one-to-N score read by the
		// uid-list parser.
		float s=resultFormat_.getOneToNScore();
		return (s/Const.FLOAT_SHOULD_DIVIDE_BY);
	}
	
	public float getOneToOneScore() throws ExceptionHandler
	{
		float s=resultFormat_.getOneToOneScore();
		return (s/Const.FLOAT_SHOULD_DIVIDE_BY);
	}
	
	public String getHighlightedResult() throws ExceptionHandler
	{
		return resultFormat_.highlightedResult_;
	}
	
	public String getSourceHighlightedResult() throws ExceptionHandler
	{
		return resultFormat_.sourceHighlightedResult_;
	}
	
	public String getTargetHighlightedResult() throws ExceptionHandler
	{
		return resultFormat_.targetHighlightedResult_;
	}
	
	public int getResultCount() throws ExceptionHandler
	{
		return resultFormat_.getResultCount();
	}
	
	public int getSourceBlockCount() throws ExceptionHandler
	{
		return resultFormat_.getSourceBlockCount();
	}
	
	public String getSourceBlock(int index) throws ExceptionHandler
	{
		return resultFormat_.getSourceBlock(index);
	}
	
	public String getSourceBlockInfo(int index) throws ExceptionHandler
	{
		return resultFormat_.getSourceBlockInfo(index);
	}
	
	public int getTargetBlockCount(int srcBlockIdx) throws ExceptionHandler
	{
		return resultFormat_.getTargetBlockCount(srcBlockIdx);
	}
	
	public String getTargetBlock(int srcBlockIdx, int tgtBlockIdx) throws ExceptionHandler
	{
		return resultFormat_.getTargetBlock(srcBlockIdx, tgtBlockIdx);
	}
	
	public String getTargetBlockInfo(int srcBlockIdx, int tgtBlockIdx) throws ExceptionHandler
	{
		return resultFormat_.getTargetBlockInfo(srcBlockIdx, tgtBlockIdx);
	}
	
	public String getTargetFieldInSummary(int srcBlockIdx, int tgtBlockIdx, String field) throws ExceptionHandler
	{
		return resultFormat_.getTargetFieldInSummary(srcBlockIdx, tgtBlockIdx, field);
	}
	
	public String getSourceField(String field) throws ExceptionHandler
	{
		return resultFormat_.getSourceField(field);
	}
	
	public String getTargetFieldInHighlight(String field) throws ExceptionHandler
	{
		return resultFormat_.getTargetFieldInHighlight(field);
	}
	
	public void closeSocketInputStream() throws ExceptionHandler
	{
		try
		{
			// The null check lets this run before setInputStream without failing.
			if(socketInputStream_!=null)
				socketInputStream_.close();
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public int recvHeader() throws ExceptionHandler
	{
		try
		{
			// header: version, result type and body size, four bytes each
			byte[] buffer=new byte[Const.RESULT_PACKET_HEADER_SIZE];
			// read returns only once the whole header has arrived, and throws otherwise, so on
			// return count equals the header size.
			int count=read(buffer, Const.RESULT_PACKET_HEADER_SIZE);
			headerPacket_.setPacket(buffer);
			parseCommonHeader();
			return count;
		}
		catch(ExceptionHandler e)
		{
			// Rethrown as it is, so a header error keeps its own message instead of being wrapped
			// a second time.
			throw e;
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public int recvBody() throws ExceptionHandler
	{
		try
		{
			// Checked here because parseCommonHeader takes the size straight from the wire.
			if(bodySize_<0)
				throw new ExceptionHandler(getClass().getName()+".InvalidBodySizeException: negative body size");
			byte[] buffer=readBody(bodySize_);
			int count=buffer.length;
			bodyPacket_.setPacket(buffer);
			return count;
		}
		catch(ExceptionHandler e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	// the buffer grows only as the body actually arrives
	private byte[] readBody(int size) throws ExceptionHandler
	{
		// Chunks hold at most 8192 bytes, so a large declared size is not allocated up front. A
		// size of 0 gives an empty chunk, skips the loop and returns an empty array.
		byte[] chunk=new byte[Math.min(size, 8192)];
		ByteArrayOutputStream out=new ByteArrayOutputStream(chunk.length);
		int readcnt=0;
		while(readcnt<size)
		{
			// Each call fills the requested length or throws, so n always equals what was asked
			// for.
			int n=read(chunk, Math.min(chunk.length, size-readcnt));
			out.write(chunk, 0, n);
			readcnt+=n;
		}
		return out.toByteArray();
	}
	
	public int recvPacket() throws ExceptionHandler
	{
		int count=0;
		
		// The header must come first, because recvBody depends on the bodySize_ it sets.
		count+=recvHeader();
		count+=recvBody();
		
		return count;
	}
	
	private int read(byte[] buffer, int size) throws ExceptionHandler
	{
		try
		{
			int readsize;
			int readcnt=0;
			int offset=0;
			
			while(readcnt<size)
			{
				// A single read may return fewer bytes than asked, so the loop keeps reading at
				// the advanced offset until size bytes are in.
				readsize=socketInputStream_.read(buffer, offset, (size-readcnt));
				// End of stream returns -1, which ends the receive with an exception instead of
				// looping.
				if(readsize<=0)
					throw new ExceptionHandler(getClass().getName()+".FailedToRecvPacketException: readsize 0");
			
				readcnt+=readsize;	
				offset+=readsize;
			}
			return readcnt;
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
}
