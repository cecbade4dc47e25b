/*
 * Numeric codes for the request wire format that Request writes. There is a version number for the
 * header, and per-entry codes that start each body entry. Option codes (SET_*) and query,
 * highlight and summary codes (DO_*, HIGHLIGHT_*) all go into one body sequence.
 */
package GalraLor;

/**
 * You can access Reference API packet structure description.
 * <p>
 * This class has constants related with packet API.
 * Normally, you don't need to care about these constants.
 *
 */
public class ApiCatalog
{
	/**
	 * Written as the first int of every request header by Request.appendCommonHeader.
	 */
	static final int API_VERSION 		= 2100;
	/**
	 * The REQUEST_ and RESULT_ groups use the same numbers 1 to 4, so a value alone does not tell
	 * which group it came from.
	 */
	static final int REQUEST_UID_LIST		= 0x01;
	static final int REQUEST_HIGHLIGHT 		= 0x02;
	static final int REQUEST_SUMMARY		= 0x03;
	static final int REQUEST_BLOCKS_HIGHLIGHT	= 0x04;		

	static final int RESULT_ERROR			= -1;
	static final int RESULT_UID_LIST		= 0x01;
	static final int RESULT_HIGHLIGHT		= 0x02;
	static final int RESULT_SUMMARY			= 0x03;
	static final int RESULT_BLOCKS_HIGHLIGHT	= 0x04;			

	// request query
	static final int DO_BROWSING_QUERY		= 0x01;	
	/**
	 * Each DO_QUERY code is followed in the body by one argument: a null-terminated string for
	 * text and docid, or a 4-byte int for uid. The browsing code has no argument.
	 */
	static final int DO_QUERY_BY_TEXT		= 0x02;
	static final int DO_QUERY_BY_UID		= 0x03;
	static final int DO_QUERY_BY_DOCID		= 0x04;

	// request global settings
	static final int SET_CHARSET			= 0x05;
	static final int SET_SESSION_INFO		= 0x06;

	// request query options
	static final int SET_SORT_FIELD			= 0x07;
	/**
	 * Followed in the body by two ints, min and max, each multiplied by 10000 in
	 * Request.appendScoreRange.
	 */
	static final int SET_SCORE_RANGE		= 0x08;
	static final int SET_TARGET_COLLECTION	= 0x09;
	static final int SET_PREFIX_QUERY		= 0x0A;
	static final int SET_FILTER_QUERY		= 0x0B;
	static final int SET_DATE_RANGE			= 0x0C;
	static final int SET_RESULT_FIELD		= 0x0D;
	static final int SET_UID_LIST			= 0x0E;

	// reserved
	static final int RESERVED				= 0x3E8;

	static final int DO_TEXT_TO_TEXT_HIGHLIGHT		= 100;
	static final int DO_TEXT_TO_UID_HIGHLIGHT		= 101;
	static final int DO_TEXT_TO_DOCID_HIGHLIGHT		= 102;		
	static final int DO_UID_TO_TEXT_HIGHLIGHT		= 103;
	static final int DO_UID_TO_UID_HIGHLIGHT		= 104;
	static final int DO_UID_TO_DOCID_HIGHLIGHT		= 105;		
	static final int DO_DOCID_TO_TEXT_HIGHLIGHT		= 106;
	static final int DO_DOCID_TO_UID_HIGHLIGHT		= 107;		
	static final int DO_DOCID_TO_DOCID_HIGHLIGHT	= 108;	

	static final int DO_TEXT_TO_UIDLIST_SUMMARY		= 200;
	static final int DO_TEXT_TO_DOCIDLIST_SUMMARY	= 201;
	static final int DO_UID_TO_UIDLIST_SUMMARY		= 202;		
	static final int DO_UID_TO_DOCIDLIST_SUMMARY	= 203;
	static final int DO_DOCID_TO_UIDLIST_SUMMARY	= 204;
	static final int DO_DOCID_TO_DOCIDLIST_SUMMARY	= 205;

	static final int HIGHLIGHT_BLOCKS_BY_TEXT		= 300;	
	static final int HIGHLIGHT_BLOCKS_BY_UID		= 301;	
	static final int HIGHLIGHT_BLOCKS_BY_DOCID		= 302;	
}
