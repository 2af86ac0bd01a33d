package com.drabenix.remotetlapi.xql;

import javax.resource.ResourceException;

/**
 * Transaction exception. This is thrown when
 * an error is encountered during the use of  a XML
 * transaction
 *
 */
public class XQLTransactionException extends XQLException {
  /**
   * Constructor method.
   * @param String reason of the exception*/
  public XQLTransactionException(String reason) {
    // Carries only a reason, with no cause.
    super(reason);
  }

  /**
   * Constructor method.
   * @param String reason of the exception
   * @param erroCode error code of the exception*/
  public XQLTransactionException(String message,String erroCode) {
    // The error code travels with the reason.
    super(message,erroCode);
  }
 
  /**
   * Constructor method.
   * @param ResourceException */
  public XQLTransactionException(ResourceException re) {
    // The ResourceException becomes the cause, so getNextXQLException can unwrap it.
    super(re);
  }
}
