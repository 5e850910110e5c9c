/*
 * Lets the fragment's compareOperableItems serve as a raw Comparator; both arguments are cast to
 * OperableItem, so any other type throws ClassCastException.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.domain.OperableItem;

import java.util.Comparator;

public final class ApplyScheduleItemComparator implements Comparator {
  public final ApplyScheduleFragment fragment;

  public ApplyScheduleItemComparator(ApplyScheduleFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final int compare(Object first, Object second) {
    return this.fragment.compareOperableItems((OperableItem) first, (OperableItem) second);
  }
}
