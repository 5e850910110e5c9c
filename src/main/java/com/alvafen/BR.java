package com.alvafen;

/**
 * Binding variable ids; each value must match its key in DataBinderMapperImpl.InnerBrLookup.
 */
public class BR {
  public static final int _all = 0;

  public static final int behavior = 1;

  public static final int candlelightBindingItem = 2;

  public static final int handler = 3;

  public static final int locator = 4;

  public static final int operableitem = 5;
}
