package com.dormevo.utils;

import android.app.LocalActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

/**
 * A Fragment-enabled TabHost dynamically populated with fragments, much like
 * FragmentPagerAdapter.
 */
public class FragmentTabManager extends TabHost implements
TabHost.OnTabChangeListener {

  private HashMap<String, TabInfo> fTabs;
  private TabInfo fLastTab;
  private FragmentActivity fActivity;
  private int fContainerId;
  private FragmentManager fFragmentManager;
  /**
   * Fragment transactions run only while attached; onAttachedToWindow brings the fragments in line
   * with the current tab.
   */
  private boolean fIsAttached = false;
  private TabHost.OnTabChangeListener fListener = null;

  /**
   * Creates empty placeholder views as tab content, since the real content
   * is shown by fragments.
   *
   */
  public static class TabFactory implements TabContentFactory {

    private Context fContext;

    public TabFactory(Context context) {
      fContext = context;
    }

    public View createTabContent(String tag) {
      View view = new View(fContext);
      view.setMinimumWidth(0);
      view.setMinimumHeight(0);
      return view;
    }
  }

  /**
   * Contains often-referenced information about each tab.
   *
   */
  public class TabInfo {

    /**
     * Null until the tab is first shown, unless the fragment manager already held a fragment with
     * this tag when the tab was added.
     */
    private Fragment fFragment;
    private String fTag;
    private Class<?> fClass;
    private Bundle fArgs;

    public TabInfo(String tag, Class<?> clss, Bundle args) {
      fTag = tag;
      fClass = clss;
      fArgs = args;
    }

    public String getTag() {
      return fTag;
    }

    public Class<?> getClss() {
      return fClass;
    }

    public Bundle getArguments() {
      return fArgs;
    }

    public Fragment getFragment() {
      return fFragment;
    }

    public void setFragment(Fragment fragment) {
      fFragment = fragment;
    }
  }

  public FragmentTabManager(Context context) {
    super(context);
    commonInit(context);
  }

  public FragmentTabManager(Context context, AttributeSet attrs) {
    super(context, attrs);
    commonInit(context);
  }

  /**
   * The context must be a FragmentActivity with views R.id.realtabcontent and
   * android.R.id.tabcontent, whose visibility is switched on tab changes.
   */
  private void commonInit(Context context) {
    fActivity = (FragmentActivity) context;
    fContainerId = R.id.realtabcontent;
    // Receive tab changes here; they are relayed to fListener
    super.setOnTabChangedListener(this); 
    fTabs = new HashMap<String, TabInfo>();
  }

  /**
   * Initializes with the activity's support fragment manager.
   */
  @Override
  public void setup() {
    super.setup();

    fFragmentManager = fActivity.getSupportFragmentManager();
  }

  /**
   * Call to initialize this class.
   *
   * @param activityGroup
   */
  @Override
  public void setup(LocalActivityManager activityGroup) {
    super.setup(activityGroup);

    fFragmentManager = fActivity.getSupportFragmentManager();
  }

  /**
   * Call to initialize.
   *
   * @param fragMngr Container will be a particular fragment's
   * ChildFragmentManager, if this class is inside a fragment.
   */
  public void setup(FragmentManager fragMngr) {
    super.setup();

    fFragmentManager = fragMngr;
  }

  /**
   * Stores the listener, which is invoked after this class has handled the
   * tab change, rather than assigning it to the TabHost.
   */
  @Override
  public void setOnTabChangedListener(TabHost.OnTabChangeListener l) {
    fListener = l;
  }

  /**
   * Add a tab to be managed by this class. Be sure to add in the order you'd
   * like the tab to appear in the tab bar.
   *
   * @param tabSpec
   * @param clss Class of the fragment this tab displays in its
   * content area on-tab-click.
   * @param args Bundle arguments for the fragment.
   */
  public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
    // One of the setup methods must have run, since fFragmentManager is used below.
    tabSpec.setContent(new TabFactory(getContext()));
    String tag = tabSpec.getTag();

    TabInfo info = new TabInfo(tag, clss, args);
    // Associate the TabHost's fragment with the TabInfo object
    info.setFragment(fFragmentManager.findFragmentByTag(tag));
    // While attached, a fragment already present under this tag is detached, so that only the
    // current tab's fragment stays shown.
    if (fIsAttached
        && info.getFragment() != null
        && !info.getFragment().isDetached()) {
      FragmentTransaction ft = fFragmentManager.beginTransaction();
      ft.detach(info.getFragment());
      ft.commit();
    }

    // Tags are map keys, so a repeated tag replaces the earlier entry. The entry must exist before
    // super.addTab, which may make the first tab current and call onTabChanged.
    fTabs.put(tag, info);
    super.addTab(tabSpec);
  }

  @Override
  public void onTabChanged(String tabId) {
    // While detached, only the listener hears of the change; onAttachedToWindow later sets up the
    // fragments for whichever tab is current.
    if (fIsAttached) {
      TabInfo tabInfo = fTabs.get(tabId);
      if (fLastTab != tabInfo) {
        FragmentTransaction ft = fFragmentManager.beginTransaction();
        if (fLastTab != null) {
          if (fLastTab.getFragment() != null) {
            // Go through last tab's FragmentManagingFragment
            Fragment lastFrag = fLastTab.getFragment();
            // Children go into the same transaction, before their parent is detached.
            if (lastFrag instanceof FragmentManagingFragment) {
              ((FragmentManagingFragment)lastFrag).detachChildren(ft);
            }
            // Detach the leaving fragment
            ft.detach(fLastTab.getFragment());
          }
          // Hide the fragment container
          fActivity.findViewById(fContainerId).setVisibility(GONE);
          fActivity.findViewById(android.R.id.tabcontent).setVisibility(VISIBLE);
        }
        // An unknown tab id leaves the placeholder content showing with no fragment attached.
        if (tabInfo != null) {
          fActivity.findViewById(android.R.id.tabcontent).setVisibility(GONE);
          fActivity.findViewById(fContainerId).setVisibility(VISIBLE);
          if (tabInfo.getFragment() == null) {
            // If not instantiated yet, create...
            tabInfo.setFragment(Fragment.instantiate(getContext(),
                tabInfo.getClss().getName(),
                tabInfo.getArguments()));
            ft.add(fContainerId, tabInfo.getFragment(), tabInfo.getTag());
          } else {
            // If instantiated, show+attach it.
            Fragment newFrag = tabInfo.getFragment();
            ft.attach(newFrag);
            ft.show(newFrag);
            // Go through new tab's FragmentManagingFragment
            if (newFrag instanceof FragmentManagingFragment) {
              ((FragmentManagingFragment)newFrag).attachChildren(ft);
            }
          }
        }
        fLastTab = tabInfo;
        ft.commit();
        // Runs the transaction now, so the new fragment's views exist before the menu is rebuilt
        // and the listener is called.
        fFragmentManager.executePendingTransactions();

        fActivity.supportInvalidateOptionsMenu();
      }
    }
    // The listener is called on every change, whether attached or not.
    if (fListener != null) {
      fListener.onTabChanged(tabId);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.widget.TabHost#onAttachedToWindow()
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    fIsAttached = true;
    String currentTab = getCurrentTabTag();
    FragmentTransaction ft = null;

    // Hide the fragment container
    fActivity.findViewById(fContainerId).setVisibility(GONE);
    fActivity.findViewById(android.R.id.tabcontent).setVisibility(VISIBLE);

    // Leaves the current tab's fragment as the only one attached. A transaction is opened only if
    // something has to change.
    for (Map.Entry<String, TabInfo> tab : fTabs.entrySet()) {
      if (tab.getKey().equals(currentTab)) {
        // Set container to visible
        fActivity.findViewById(android.R.id.tabcontent).setVisibility(GONE);
        fActivity.findViewById(fContainerId).setVisibility(VISIBLE);
        if (tab.getValue().getFragment() == null) {
          // If not instantiated yet, create.
          if (ft == null) {
            ft = fFragmentManager.beginTransaction();
          }
          tab.getValue().setFragment(
              Fragment.instantiate(getContext(),
                  tab.getValue().getClss().getName(),
                  tab.getValue().getArguments()));
          ft.add(fContainerId, tab.getValue().getFragment(), tab.getValue()
              .getTag());
        } else {
          // If instantiated, attach it.
          Fragment newFrag = tab.getValue().getFragment();
          // An already attached fragment needs nothing.
          if (newFrag.isDetached()) {
            // If explicitly detached inside onTabChanged
            if (ft == null) {
              ft = fFragmentManager.beginTransaction();
            }
            ft.attach(newFrag);
            ft.show(newFrag);
            // Go through new tab's FragmentManagingFragment
            if (newFrag instanceof FragmentManagingFragment) {
              ((FragmentManagingFragment)newFrag).attachChildren(ft);
            }
          }
        }
        fLastTab = tab.getValue();
      } else {
        if (tab.getValue().getFragment() != null) {
          Fragment lastFrag = tab.getValue().getFragment();
          if (!lastFrag.isDetached()) {
            if (ft == null) {
              ft = fFragmentManager.beginTransaction();
            }
            // Go through last tab's FragmentManagingFragment
            if (lastFrag instanceof FragmentManagingFragment) {
              ((FragmentManagingFragment)lastFrag).detachChildren(ft);
            }
            // Detach the leaving fragment
            ft.detach(lastFrag);
          }
        }
      }
    }

    if (ft != null) {
      ft.commit();
    }
    fFragmentManager.executePendingTransactions();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    fIsAttached = false;
  }

}
