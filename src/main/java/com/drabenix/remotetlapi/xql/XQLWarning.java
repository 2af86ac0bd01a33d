package com.drabenix.remotetlapi.xql;

import javax.resource.cci.ResourceWarning;

/**
 * The warning class for the XML 
 * server or the driver.
 * This class directly extends the javax.resource.cci.ResourceWarning.
 * Some XML driver vendors might choose to throw more specific
 * XQL Exceptions that extends this class.

 */
public class XQLWarning extends ResourceWarning {
  /**
   * Constructor method.
   * @param reason of the PRA-XML warning that is sent*/
  public XQLWarning (String reason){
	super(reason);
  }

   /**
   * Constructor method.
   * @param reason of the PRA-XML warning that is sent
   * @param errCode */
  public XQLWarning(String reason, String errCode) {
	super(reason, errCode);
  }
  

 /**
    * Constructor
    * @param Result the ResourceWarning to copy*/
  public XQLWarning(ResourceWarning Result){
    // Copies the message and error code, then links the same chain, so a copied warning still
    // walks its successors.
    super(Result.getMessage(),Result.getErrorCode());
    this.setLinkedWarning(Result.getLinkedWarning());
  }

 /**
  * Get the next warning chained to this one.
  * @return the next XQLWarning in the chain; null if none
  */
  public XQLWarning getNextWarning(){
	XQLWarning nextWarning = null;
	ResourceWarning warning = this.getLinkedWarning();
    
     if(warning!= null){
	       // Each step wraps the linked warning in a new XQLWarning whose copy keeps its own link.
	       // The chain is therefore copied one link per call.
	       nextWarning = new XQLWarning(getLinkedWarning());
 	}

	return nextWarning;
  }
}
