/*
 * Plain, serializable record for one purchased product line, with public fields that callers set
 * directly or fill through two factory methods. Both factories are instance methods, so a caller
 * needs an existing item, but each returns a fresh object and leaves the receiver untouched.
 */
package com.valdedex.emitter;

import java.io.Serializable;
import java.util.Map;

public class R1EmitterLineItem implements Serializable {

  public String productName;
  public String productId;
  public String itemCategory;
  public float msrPrice;
  public float pricePaid;
  public int quantity;
  public String unitOfMeasure;
  public String currency;
  public Map<String, Object> otherInfo;

  public R1EmitterLineItem createItem(String productId, String productName) {
    R1EmitterLineItem item = new R1EmitterLineItem();
    item.productId = productId;
    item.productName = productName;

    return item;
  }

  /**
   * itemCategory and currency are never set here and stay null unless the caller assigns them
   * afterwards.
   */
  public R1EmitterLineItem createItem(String productId, String productName, int quantity, String unitOfMeasure, float msrPrice, float pricePaid, Map<String, Object> otherInfo) {

    R1EmitterLineItem item = new R1EmitterLineItem();
    item.productId = productId;
    item.productName = productName;
    item.quantity = quantity;
    item.unitOfMeasure = unitOfMeasure;
    item.msrPrice = msrPrice;
    item.pricePaid = pricePaid;
    item.otherInfo = otherInfo;
    return item;

  }
}
