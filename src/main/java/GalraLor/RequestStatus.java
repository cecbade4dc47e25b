package GalraLor;

class RequestStatus
{
	public boolean didSetCharset_;
	public boolean didSetTargetCollection_;
	public boolean didSetSortField_;
	public int requestType_;
	public int keyApiCount_;
	
	public RequestStatus()
	{
		didSetCharset_=false;
		didSetTargetCollection_=false;
		didSetSortField_=false;
		requestType_=0;
		keyApiCount_=0;
	}
	
	/**
	 * Checks, in this order, that charset and target collection were set, that a sort field was
	 * set when requestType_ is REQUEST_UID_LIST, and that exactly one key API was counted; the
	 * first unmet rule throws.
	 */
	public void validate() throws ExceptionHandler
	{
		if(didSetCharset_==false)
			throw new ExceptionHandler(getClass().getName()+".DoSetCharsetBeforeQueryException: do wSetCharset before querying");
		if(didSetTargetCollection_==false)
			throw new ExceptionHandler(getClass().getName()+".DoSetTargetCollectionBeforeQueryException: do wSetTargetCollection before querying");
		if(requestType_==ApiCatalog.REQUEST_UID_LIST && didSetSortField_==false)
			throw new ExceptionHandler(getClass().getName()+".DoSetSortFieldBeforeQueryException: do wSetSetSortField before querying");
		// Zero and two or more key API calls are both rejected, so keyApiCount_ must end at
		// exactly 1.
		if(keyApiCount_<1)
			throw new ExceptionHandler(getClass().getName()+".NoKeyApiIdException: there is no querying api");
		if(keyApiCount_>1)
			throw new ExceptionHandler(getClass().getName()+".ExcessiveKeyApiException: a Request can have only one query api");
			
	}
}
