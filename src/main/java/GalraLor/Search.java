/*
 * Builds a search request in `request_`, sends it over one TCP socket and exposes the parsed reply
 * through `result_`. Callers first make setter-style `w*` calls that append options, then one or
 * more key calls that append a body and record a request type in `requestStatus_`. After that they
 * call `wSubmit`, which validates the status, connects, runs `doQuery` and closes. Every failing
 * method catches the `ExceptionHandler`, stores it in `errorMessageAnalyzer` and returns a
 * sentinel instead of throwing. Callers read that text through `wGetErrorMessage`; the `wGet*`
 * readers are only meaningful after `wSubmit` returned 0.
 */
package GalraLor;

import java.net.InetSocketAddress;
import java.net.Socket;

public class Search{

  /**
   * Created once in the constructor and shared by `connectServer`, `doQuery` and `closeServer`; a
   * closed `java.net.Socket` cannot be connected again, so one `Search` instance serves one
   * `wSubmit`.
   */
  private Socket socket_;
  /**
   * Accumulates everything the setters and key calls append; `doQuery` adds the headers last and
   * sends the whole packet.
   */
  private Request request_;
  /**
   * Filled and parsed by `doQuery`; every `wGet*` method and `wIsComposite` read from it,
   * including its `resultFormat_`, `resultType_` and `errorMessage_` fields.
   */
  private Result result_;
  /**
   * The accepted charset names, matched by `wSetCharset` case-insensitively after trimming.
   */
  private String[] supportEncodings_;
  private String charset_;

  /**
   * Records which options and key calls were made and the chosen request type; `wSubmit` calls its
   * `validate()` before any network work.
   */
  private RequestStatus requestStatus_;

  /**
   * Holds the most recent local failure; each failing method replaces it, and successful calls
   * leave it untouched, so the text can describe an earlier call.
   */
  private ErrorMessageAnalyzer errorMessageAnalyzer;

  public Search(){
    socket_ = new Socket();
    request_ = new Request();
    result_ = new Result();
    requestStatus_ = new RequestStatus();

    supportEncodings_ = new String[9];
    supportEncodings_[0] = "CP949";
    supportEncodings_[1] = "EUC-KR";
    supportEncodings_[2] = "UTF-8";
    supportEncodings_[3] = "UTF8";
    supportEncodings_[4] = "SHIFT-JIS";
    supportEncodings_[5] = "EUC-JP";
    supportEncodings_[6] = "GB2312";
    supportEncodings_[7] = "BIG5";
    supportEncodings_[8] = "ISO8859-15";

    // The default is stored only in this field; `request_` and `result_` receive a charset only
    // when `wSetCharset` succeeds.
    charset_ = "EUC-KR";

    errorMessageAnalyzer = new ErrorMessageAnalyzer();
  }

  /**
   * Trims the argument and scans `supportEncodings_` with `equalsIgnoreCase`. On a match it stores
   * the trimmed text as the caller typed it, so " utf-8 " becomes "utf-8", not "UTF-8". That text
   * goes to this object, `request_` and `result_`, and is appended to the request. A null argument
   * makes `trim()` throw `NullPointerException`, which the `ExceptionHandler` catch below does not
   * handle.
   */
  public int wSetCharset(String charset){
    try{
      String trimmedCharset = charset.trim();
      boolean isFound = false;
      for(int i = 0 ; i < supportEncodings_.length ; i ++){
        if(trimmedCharset.equalsIgnoreCase(supportEncodings_[i])){
          charset_ = trimmedCharset;
          request_.setCharset(trimmedCharset);
          result_.setCharset(trimmedCharset);
          request_.appendCharset(trimmedCharset);
          isFound = true;
          break;
        }
      }
      // No match: the throw is caught below and -1 is returned. `didSetCharset_` stays unset and
      // the earlier charset remains in force.
      if(!isFound)
        throw new ExceptionHandler(getClass().getName() + ".UnsupportedEncodingException: charset you gave is not supported");
      // Only a supported name counts as having set the charset.
      requestStatus_.didSetCharset_ = true;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSetSortField(String sortField){
    try{
      // The flag is set before the append, so it stays true even when `appendSortField` throws and
      // -1 is returned.
      requestStatus_.didSetSortField_ = true;
      request_.appendSortField(sortField);
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSetTargetCollection(String targetCollection){
    try{
      // Same order as `wSetSortField`: the flag is raised before the append and is not cleared if
      // the append fails.
      requestStatus_.didSetTargetCollection_ = true;
      request_.appendTargetCollection(targetCollection);
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSetSessionInfo(String domain, String sessionKey, String sessionValue){
    try{
      // Each argument is trimmed before it is appended; a null argument throws
      // `NullPointerException` outside the handled exception type. No status flag records this
      // call.
      request_.appendSessionInfo(domain.trim(), sessionKey.trim(), sessionValue.trim());
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  // request types: 1 = query, 2 = highlight, 3 = list summary, 4 = multi-block highlight
  public int wQueryByText(String text){
    try{
      // Key call pattern shared by all the query, highlight, summary and block methods. The body
      // is appended first, and only if that succeeds are the type and `keyApiCount_` updated. A
      // failed append therefore leaves the status unchanged. With several key calls, every body
      // stays in `request_`, but the last call decides the type `doQuery` writes into the common
      // header.
      request_.appendTextQueryRequestBody(text);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_UID_LIST;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wQueryByUid(int uid){
    try{
      // Same pattern as `wQueryByText`, with an `int` uid as the query subject.
      request_.appendUidQueryRequestBody(uid);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_UID_LIST;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wQueryByDocid(String docid){
    try{
      // Same pattern, with a `String` docid as the query subject.
      request_.appendDocidQueryRequestBody(docid);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_UID_LIST;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wBrowsingQuery(){
    try{
      // Takes no argument yet still counts as a key call and sets the uid-list request type.
      request_.appendBrowsingQueryRequestBody();
      requestStatus_.requestType_ = ApiCatalog.REQUEST_UID_LIST;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightTextToText(String sourceText, String targetText){
    try{
      // First of nine highlight variants covering every pairing of text, uid and docid as source
      // and target. Each variant differs only in the append method, and each sets
      // `REQUEST_HIGHLIGHT`.
      request_.appendTextToTextHighlightBody(sourceText, targetText);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightTextToUid(String sourceText, int targetUid){
    try{
      request_.appendTextToUidHighlightBody(sourceText, targetUid);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightTextToDocid(String sourceText, String targetDocid){
    try{
      request_.appendTextToDocidHighlightBody(sourceText, targetDocid);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightUidToText(int sourceUid, String targetText){
    try{
      // Uid-source highlight variants pass the `int` uid straight to `request_` without range
      // checks here.
      request_.appendUidToTextHighlightBody(sourceUid, targetText);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightUidToUid(int sourceUid, int targetUid){
    try{
      request_.appendUidToUidHighlightBody(sourceUid, targetUid);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightUidToDocid(int sourceUid, String targetDocid){
    try{
      request_.appendUidToDocidHighlightBody(sourceUid, targetDocid);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  /**
   * Docid-source highlight variants follow the same pattern as the text and uid ones.
   */
  public int wHighlightDocidToText(String sourceDocid, String targetText){
    try{
      request_.appendDocidToTextHighlightBody(sourceDocid, targetText);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightDocidToUid(String sourceDocid, int targetUid){
    try{
      request_.appendDocidToUidHighlightBody(sourceDocid, targetUid);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightDocidToDocid(String sourceDocid, String targetDocid){
    try{
      request_.appendDocidToDocidHighlightBody(sourceDocid, targetDocid);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSummarizeTextToUidList(String sourceText, String targetCollectionList){
    try{
      // First of six summary variants: a text, uid or docid source is paired with
      // `targetCollectionList`, which is passed through unchanged. Each variant sets
      // `REQUEST_SUMMARY`.
      request_.appendTextToUidListSummaryBody(sourceText, targetCollectionList);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_SUMMARY;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSummarizeTextToDocidList(String sourceText, String targetCollectionList){
    try{
      request_.appendTextToDocidListSummaryBody(sourceText, targetCollectionList);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_SUMMARY;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSummarizeUidToUidList(int sourceUid, String targetCollectionList){
    try{
      request_.appendUidToUidListSummaryBody(sourceUid, targetCollectionList);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_SUMMARY;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSummarizeUidToDocidList(int sourceUid, String targetCollectionList){
    try{
      // Uid-source summary variants mirror the text-source ones; only the append method differs.
      request_.appendUidToDocidListSummaryBody(sourceUid, targetCollectionList);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_SUMMARY;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSummarizeDocidToUidList(String sourceDocid, String targetCollectionList){
    try{
      request_.appendDocidToUidListSummaryBody(sourceDocid, targetCollectionList);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_SUMMARY;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSummarizeDocidToDocidList(String sourceDocid, String targetCollectionList){
    try{
      request_.appendDocidToDocidListSummaryBody(sourceDocid, targetCollectionList);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_SUMMARY;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightBlocksByText(String sourceText, String targetCollection){
    try{
      // First of three block-highlight variants (text, uid, docid source) against a single target
      // collection. Each sets `REQUEST_BLOCKS_HIGHLIGHT`.
      request_.appendHighlightBlocksByText(sourceText, targetCollection);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_BLOCKS_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightBlocksByUid(int sourceUid, String targetCollection){
    try{
      request_.appendHighlightBlocksByUid(sourceUid, targetCollection);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_BLOCKS_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wHighlightBlocksByDocid(String sourceDocid, String targetCollection){
    try{
      request_.appendHighlightBlocksByDocid(sourceDocid, targetCollection);
      requestStatus_.requestType_ = ApiCatalog.REQUEST_BLOCKS_HIGHLIGHT;
      requestStatus_.keyApiCount_ ++;
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSetPrefixQuery(String prefixQuery){
    try{
      // Filter-style setters (prefix, filter, date range, uid list, score range, result field) do
      // not touch `requestStatus_`. Validation therefore does not see them, and each call appends
      // again.
      request_.appendPrefixQuery(prefixQuery);
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSetFilterQuery(String filterQuery){
    try{
      request_.appendFilterQuery(filterQuery);
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSetDateRange(String startDate, String endDate){
    try{
      // Both dates are passed through as strings; this method does not check their format or
      // order.
      request_.appendDateRange(startDate, endDate);
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSetUidList(int[] uidList, int uidNum){
    try{
      // `uidNum` is passed alongside the array and is not compared with `uidList.length` here.
      request_.appendUidList(uidList, uidNum);
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSetScoreRange(float minScore, float maxScore){
    try{
      // Accepts only 0 ≤ min ≤ max ≤ 100, bounds inclusive. For example, (10, 90) and (0, 100)
      // pass, while (-1, 50), (60, 40) and (0, 101) are rejected with -1. A NaN bound passes the
      // check because every comparison with NaN is false.
      if((minScore < 0) || (maxScore > 100) || (minScore > maxScore))
        throw new ExceptionHandler(getClass().getName() + ".ScoreRangeOutOfBounds: incorrect min max score range");
      else{
        request_.appendScoreRange(minScore, maxScore);
        return 0;
      }
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSetResultField(String field){
    try{
      request_.appendResultField(field);
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wSubmit(String serverIp, int serverPort, int timeout){
    try{
      // Validation runs before any socket work, so an incomplete request fails with -1 without
      // opening a connection.
      requestStatus_.validate();
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }

    int returnCode = -1;
    // `closeServer` runs on this failure path too, to release the socket, and its return value is
    // ignored. If closing also fails, its error replaces the connect error in
    // `errorMessageAnalyzer`, while the connect code is still returned.
    if((returnCode = connectServer(serverIp, serverPort, timeout)) < 0){
      closeServer();
      return returnCode;
    }

    else if((returnCode = doQuery()) < 0){
      closeServer();
      return returnCode;
    }
    else{
      // On success a failing close still yields -1, even though `result_` already holds the parsed
      // reply.
      if((returnCode = closeServer()) < 0){
        return returnCode;
      }
    }
    return 0;
  }

  /**
   * Reader convention: `int` and `float` readers return -1 on failure, `String` readers return
   * null, and the two block-count readers return 0. A 0 count can therefore mean empty or failed,
   * and `wGetErrorMessage` tells them apart.
   */
  public int wGetResultCount(){
    try{
      return result_.getResultCount();
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public int wGetUid(int blockIdx){
    try{
      return result_.getUid(blockIdx);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  /**
   * -1 is the failure sentinel for scores, so a caller must not treat it as a real score.
   */
  public float wGetScore(int blockIdx){
    try{
      return result_.getScore(blockIdx);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public float wGetOneToNScore(){
    try{
      return result_.getOneToNScore();
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public String wGetHighlight(){
    try{
      return result_.getHighlightedResult();
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public String wGetField(int blockIdx, String fieldName){
    try{
      return result_.getField(blockIdx, fieldName);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public float wGetOneToOneScore(){
    try{
      return result_.getOneToOneScore();
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  public String wGetSourceHighlight(){
    try{
      return result_.getSourceHighlightedResult();
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public String wGetTargetHighlight(){
    try{
      return result_.getTargetHighlightedResult();
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public String wGetTargetFieldInHighlight(String fieldName){
    try{
      return result_.getTargetFieldInHighlight(fieldName);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public int wGetSourceBlockCount(){
    try{
      return result_.getSourceBlockCount();
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      // Returns 0 on failure, the same value as a reply with no source blocks.
      return 0;
    }
  }

  public String wGetSourceBlock(int blockIdx){
    try{
      return result_.getSourceBlock(blockIdx);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public String wGetSourceBlockInfo(int blockIdx){
    try{
      return result_.getSourceBlockInfo(blockIdx);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public int wGetTargetBlockCount(int blockIdx){
    try{
      return result_.getTargetBlockCount(blockIdx);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      // Returns 0 on failure, indistinguishable from a source block with no targets unless the
      // error message is checked.
      return 0;
    }
  }

  public String wGetTargetBlock(int srcBlockIdx, int tgtBlockIdx){
    try{
      return result_.getTargetBlock(srcBlockIdx, tgtBlockIdx);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public String wGetTargetBlockInfo(int srcBlockIdx, int tgtBlockIdx){
    try{
      return result_.getTargetBlockInfo(srcBlockIdx, tgtBlockIdx);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public String wGetTargetFieldInSummary(int srcBlockIdx, int tgtBlockIdx, String fieldName){
    try{
      // Both indices are passed to `result_` unchanged; any bounds check happens there, and its
      // failure returns null.
      return result_.getTargetFieldInSummary(srcBlockIdx, tgtBlockIdx, fieldName);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }

  }

  public String wGetSourceField(String fieldName){
    try{
      return result_.getSourceField(fieldName);
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return null;
    }
  }

  public int wIsComposite(float threshold){
    try{
      // Rejects thresholds outside [0, 1] with -1 before reading any result data.
      if((threshold < 0) || (threshold > 1)){
        throw new ExceptionHandler(getClass().getName() + ".CompositeThresholdOutOfBounds: incorrect composite threshold. It should be between 0 and 1");
      }

      // Reads `result_.resultFormat_` directly and scans `scoreArray_` from 0 to `getResultCount()
      // - 1`, so that array must hold at least that many entries.
      float oneToNScore = result_.resultFormat_.getOneToNScore();
      // Starting at 0 means zero or negative scores never raise the maximum. With no results it
      // stays 0 and the method returns 0. Example: one-to-N score 80 and scores 30 and 20 give a
      // maximum of 30. The ratio 30/80 = 0.375 returns 1 for threshold 0.5 and 0 for threshold
      // 0.3.
      float maxScore = 0;
      for(int i = 0, resultCount = result_.getResultCount(); i < resultCount; i++){
        if(maxScore < result_.resultFormat_.scoreArray_[i]){
          maxScore = result_.resultFormat_.scoreArray_[i];
        }
      }
      // composite when the best single score is a small enough fraction of the 1:N score
      if((oneToNScore > 0) && (maxScore > 0) && (maxScore / oneToNScore < threshold))
        return 1;
      else
        return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  /**
   * A server-side error (resultType_ == RESULT_ERROR) takes precedence over the last locally
   * recorded error.
   */
  public String wGetErrorMessage(){
    if(result_.resultType_ == ApiCatalog.RESULT_ERROR)
      return result_.errorMessage_;
    else
      return errorMessageAnalyzer.getErrorMsg();
  }

  /**
   * The same `timeout`, in milliseconds, bounds the connect and every later read through
   * `SO_TIMEOUT`; 0 means wait indefinitely for both. A port outside 0–65535, a negative timeout,
   * an unresolvable host or a refused connection each throw an exception that is caught here and
   * reported as -1.
   */
  public int connectServer(String ip, int port, int timeout){
    try{
      InetSocketAddress address = new InetSocketAddress(ip, port);
      socket_.connect(address, timeout);
      socket_.setSoTimeout(timeout);
      return 0;
    }
    catch(Exception e){
      // Any exception is wrapped in an `ExceptionHandler` so the error message follows the same
      // path as the other failures.
      ExceptionHandler eh = new ExceptionHandler(e);
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  /**
   * Closes the request output, then the result input, then the socket. If an earlier step throws,
   * the later ones are skipped and -1 is returned.
   */
  public int closeServer(){
    try{
      request_.closeSocketOutputStream();
      result_.closeSocketInputStream();
      socket_.close();
      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
    catch(Exception e){
      ExceptionHandler eh = new ExceptionHandler(e);
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

  /**
   * Needs a connected `socket_`; otherwise `getOutputStream` throws, and the generic handler below
   * reports -1.
   */
  public int doQuery(){
    try{
      // Headers are built only now, after every body was appended, using the type left by the last
      // key call. The size header follows the common header.
      request_.appendCommonHeader(requestStatus_.requestType_);
      request_.appendSizeHeader();

      // The socket streams are attached here, so `request_` and `result_` have no I/O until
      // `doQuery` runs.
      request_.setOutputStream(socket_.getOutputStream());
      result_.setInputStream(socket_.getInputStream());

      // Send and receive run in sequence on the calling thread; socket reads are bounded by the
      // `SO_TIMEOUT` set in `connectServer`.
      request_.sendPacket();
      result_.recvPacket();
      // A server-reported error becomes a local failure whose text is the class name followed
      // directly by the server message. `wGetErrorMessage` still prefers `result_.errorMessage_`
      // whenever `result_.resultType_` is `RESULT_ERROR`.
      if(result_.parseResult() == ApiCatalog.RESULT_ERROR)
        throw new ExceptionHandler(getClass().getName() + result_.errorMessage_);

      return 0;
    }
    catch(ExceptionHandler eh){
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
    catch(Exception e){
      // `IOException`s and runtime exceptions from the stream calls are wrapped so callers see the
      // same -1 and error-message convention.
      ExceptionHandler eh = new ExceptionHandler(e);
      errorMessageAnalyzer = new ErrorMessageAnalyzer(eh);
      return -1;
    }
  }

}
