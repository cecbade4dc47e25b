# Error messages of the GalraLor client, read by ErrorMessageAnalyzer (plain ASCII, read as EUC-KR).
# "@name NAME" opens the section of one error name: the text before the first ':' of the error.
# Each group in it starts with a line '@msg "text"'; lines "GalraLor.Class::method" may follow to
# tie the group to where the error was raised. A group without them answers wherever it was raised.

@name GalraLor.RequestStatus.DoSetCharsetBeforeQueryException
@msg "Set a charset with wSetCharset before calling wSubmit"

@name GalraLor.RequestStatus.DoSetTargetCollectionBeforeQueryException
@msg "Set a target collection with wSetTargetCollection before calling wSubmit"

@name GalraLor.RequestStatus.DoSetSortFieldBeforeQueryException
@msg "Set a sort field with wSetSortField before submitting a query"

@name GalraLor.RequestStatus.NoKeyApiIdException
@msg "Call one query, highlight, summary or block highlight method before calling wSubmit"

@name GalraLor.RequestStatus.ExcessiveKeyApiException
@msg "A request takes only one query, highlight, summary or block highlight call"

@name GalraLor.Search.UnsupportedEncodingException
@msg "This charset is not supported; use CP949, EUC-KR, UTF-8, UTF8, SHIFT-JIS, EUC-JP, GB2312, BIG5 or ISO8859-15"

@name GalraLor.Search.ScoreRangeOutOfBounds
@msg "The score range must keep 0 <= minimum <= maximum <= 100"

@name GalraLor.Search.CompositeThresholdOutOfBounds
@msg "The composite threshold must be between 0 and 1"

@name GalraLor.Result.UndefinedResultTypeException
@msg "The server answered with an unknown result type"

@name GalraLor.Result.InvalidCountException
@msg "The server's answer is malformed: a count is larger than the data received"

@name GalraLor.Result.InvalidBodySizeException
@msg "The server's answer is malformed: its body size is negative"

@name GalraLor.Result.FailedToRecvPacketException
@msg "The connection closed before the whole answer was received"

@name java.net.ConnectException
@msg "Cannot connect to the search server; check its host and port and that it is running"

@name java.net.UnknownHostException
@msg "The search server's host name cannot be resolved"

@name java.net.SocketTimeoutException
@msg "The search server did not answer within the timeout"

@name java.net.SocketException
@msg "The connection to the search server failed"

@name java.lang.ArrayIndexOutOfBoundsException
@msg "The index is past the results received"

@name java.lang.NullPointerException
@msg "The received result does not hold this part; use the getters of the request that was sent"

@name end.of.ErrorMessage/
