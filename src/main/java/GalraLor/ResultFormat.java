/*
 * Holds one decoded response and answers lookups into it. Each parser in Result fills only the
 * arrays its result type carries, and the array-reading getters wrap any index or null error as
 * ExceptionHandler. A field is looked up by name: a linear search over fieldNames_ gives a column,
 * which is combined with a row to index fieldValues_, a flat array holding fieldCount_ strings per
 * row.
 */
package GalraLor;

public class ResultFormat 
{
	public int resultCount_;
	public int fieldCount_;
	
	public int[] uidArray_;
	public int[] scoreArray_;
	public int oneToNscore_;
	public int oneToOnescore_;
	
	public String highlightedResult_;
	public String sourceHighlightedResult_;
	public String targetHighlightedResult_;
	
	public String[] fieldNames_;
	/**
	 * Row-major layout: field f of result r sits at r*fieldCount_+f. For example, with 3 fields,
	 * result 2 field 1 is at index 7.
	 */
	public String[] fieldValues_;
	public String[] sourceFieldValues_;
	
	/**
	 * One row per source block, and each entry is an index into targetBlocks_ and
	 * targetBlocksInfo_; a row may be null.
	 */
	public int[][] summaryMapping_;
	public String[] sourceBlocks_;
	public String[] sourceBlocksInfo_;
	public Block[] targetBlocks_;
	public String[] targetBlocksInfo_;
	
	public ResultFormat()
	{
		resultCount_=0;
		oneToNscore_=0;
		oneToOnescore_=0;
	}
	
	/**
	 * Allocates only the uid and score arrays; the parser that needs the other arrays sets them.
	 */
	public ResultFormat(int resultcount)
	{
		resultCount_=resultcount;
		oneToNscore_=0;
		oneToOnescore_=0;
		uidArray_=new int[resultcount];
		scoreArray_=new int[resultcount];
	}
	
	public int getUid(int index) throws ExceptionHandler
	{
		try
		{
			return uidArray_[index];
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public String getField(int index, String fieldname) throws ExceptionHandler
	{
		int i;
		
		// An unknown name leaves i equal to fieldCount_, and the check below turns that into a
		// null return. With fieldCount_ 0 the search is skipped.
		for(i=0; i<fieldCount_ && (fieldNames_[i].equals(fieldname)==false); i++);
		
		try
		{
			if(i==fieldCount_)
				return null;
			else
				return fieldValues_[(index*fieldCount_+i)];
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public int getScore(int index) throws ExceptionHandler
	{
		try
		{
			return scoreArray_[index];
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public int getOneToNScore() throws ExceptionHandler
	{
		return oneToNscore_;
	}
		
	public int getOneToOneScore() throws ExceptionHandler
	{
		return oneToOnescore_;
	}
	
	
	public String getHighlightedResult() throws ExceptionHandler
	{
		return highlightedResult_;
	}
	
	public int getResultCount() throws ExceptionHandler
	{
		return resultCount_;
	}
	
	public int getSourceBlockCount() throws ExceptionHandler
	{
		try
		{
			return sourceBlocks_.length;
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}	
	}
	
	public String getSourceBlock(int index) throws ExceptionHandler
	{
		try
		{
			return sourceBlocks_[index];
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public String getSourceBlockInfo(int index) throws ExceptionHandler
	{
		try
		{
			return sourceBlocksInfo_[index];
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public int getTargetBlockCount(int srcBlockIdx) throws ExceptionHandler
	{
		try
		{
			// srcBlockIdx selects a mapping row; tgtBlockIdx below selects an entry in it, and that
			// entry is an index into targetBlocks_.
			return summaryMapping_[srcBlockIdx].length;
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}	
	}
	
	public String getTargetBlock(int srcBlockIdx, int tgtBlockIdx) throws ExceptionHandler
	{
		try
		{
			return targetBlocks_[summaryMapping_[srcBlockIdx][tgtBlockIdx]].text_;
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	
	public String getTargetBlockInfo(int srcBlockIdx, int tgtBlockIdx) throws ExceptionHandler
	{
		try
		{
			return targetBlocksInfo_[summaryMapping_[srcBlockIdx][tgtBlockIdx]];
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	/**
	 * The field row comes from the target block's documentIndex_, not from srcBlockIdx or
	 * tgtBlockIdx.
	 */
	public String getTargetFieldInSummary(int srcBlockIdx, int tgtBlockIdx, String fieldname) throws ExceptionHandler
	{
		int i;
		
		for(i=0; i<fieldCount_ && (fieldNames_[i].equals(fieldname)==false); i++);
		
		try
		{
			// Inside the try, so a bad index is wrapped as ExceptionHandler like the other getters.
			int documentIndex=targetBlocks_[summaryMapping_[srcBlockIdx][tgtBlockIdx]].documentIndex_;
			
			if(i==fieldCount_)
				return null;
			else
				return fieldValues_[(documentIndex*fieldCount_)+i];
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	
	public String getSourceField(String fieldname) throws ExceptionHandler
	{
		int i;
		for(i=0; i<fieldCount_ && (fieldNames_[i].equals(fieldname)==false); i++);
		
		try
		{
			// Source values hold one entry per field, so the column alone indexes them, with no
			// row offset.
			if(i==fieldCount_)
				return null;
			else
				return sourceFieldValues_[i];
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public String getTargetFieldInHighlight(String fieldname) throws ExceptionHandler
	{
		int i;
		for(i=0; i<fieldCount_ && (fieldNames_[i].equals(fieldname)==false); i++);
		
		try
		{
			if(i==fieldCount_)
				return null;
			else
				return fieldValues_[i];
		}
		catch(Exception e)
		{
			throw new ExceptionHandler(e);
		}
	}
	
	public void print()
	{
		// Walks uidArray_ up to resultCount_, so it relies on a result whose uid array was
		// allocated.
		for(int i=0; i<resultCount_; i++)
			System.out.println("UID: "+uidArray_[i]);
		System.out.println("1 vs N Highlight: "+highlightedResult_);
		System.out.println("Source Highlight: "+sourceHighlightedResult_);
		System.out.println("Target Highlight: "+targetHighlightedResult_);
	}
}
