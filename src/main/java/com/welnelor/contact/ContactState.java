package com.welnelor.contact;

public class ContactState {
  public Long id;
  public String lookupKey;
  public Integer hash;
  public String sourceId;

  /**
   * Null fields print as the text "null" rather than being left out.
   */
  @Override
  public String toString() {
    return "ContactState [id=" + id +
        " lookup_key=" + lookupKey +
        " hash=" + hash +
        " source_id=" + sourceId + "]";
  }

}
