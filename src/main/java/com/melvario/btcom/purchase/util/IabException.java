/*
 * Checked exception carrying an IabResult built from a response code and message; every
 * constructor funnels into the last one, which uses the result's message as the exception text.
 */
package com.melvario.btcom.purchase.util;

public class IabException extends Exception {
 IabResult mResult;

 public IabException(int response, String message) {
     this(new IabResult(response, message));
 }

 public IabException(int response, String message, Exception cause) {
     this(new IabResult(response, message), cause);
 }

 public IabException(IabResult r) {
     this(r, null);
 }
 public IabException(IabResult r, Exception cause) {
     super(r.getMessage(), cause);
     mResult = r;
 }

 public IabResult getResult() { return mResult; }
}
