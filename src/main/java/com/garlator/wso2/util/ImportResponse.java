package com.garlator.wso2.util;

import java.util.List;

/**
 * SIS import status reply from the Canvas API, filled by Gson field by JSON name.
 */
public class ImportResponse {

  // share of the import done so far, 100 when Canvas has finished
  private int progress;
  // error message set by the mediator when the status could not be read
  private String status;
  // details of the import, such as the supplied batches
  private Data data;
  // each warning is a [file name, message] pair
  private List<List<String>> processing_warnings;
  // each error is a [file name, message] pair
  private List<List<String>> processing_errors;

  /**
   * 0 when the reply has no progress field, as Gson leaves it at the int default.
   */
  public int getProgress() {
    return progress;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Null when the reply has no "data" object; the lists below are likewise null, not empty, when
   * absent.
   */
  public Data getData() {
    return data;
  }

  public List<List<String>> getProcessing_warnings() {
    return processing_warnings;
  }

  public List<List<String>> getProcessing_errors() {
    return processing_errors;
  }

  /**
   * The "data" object of the reply
   */
  public static class Data {

    // batch types in the import, such as "user" or "enrollment"
    private List<String> supplied_batches;

    public List<String> getSupplied_batches() {
      return supplied_batches;
    }
  }
}
