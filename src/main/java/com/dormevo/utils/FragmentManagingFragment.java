/*
 * Lets a tab fragment add its children's detach or attach steps to a caller's transaction.
 */
package com.dormevo.utils;

import android.support.v4.app.FragmentTransaction;

public interface FragmentManagingFragment {

  public void detachChildren(FragmentTransaction transaction);

  public void attachChildren(FragmentTransaction transaction);

}
