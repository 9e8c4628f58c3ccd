/*
 * Base for migration data objects that pass errors up an ownership chain: each setError overload
 * forwards to getOwner() and drops the error when that owner is null.
 */
package com.veldevel.tools.migrator.core.data;

import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.JobException;

public abstract class AbstractData {

  abstract public AbstractData getOwner();


  public void setError(ErrorType errorType, String errorMessage) {
    if (getOwner() != null) {
      getOwner().setError(errorType, errorMessage);
    }
  }

  public void setError(final JobException exception) {
    if (getOwner() != null) {
      getOwner().setError(exception);
    }
  }
}
