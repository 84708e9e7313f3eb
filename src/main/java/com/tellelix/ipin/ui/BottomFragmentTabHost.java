/*
 * Keeps one TabInfo per added tab and swaps fragments in onTabChanged, all in one transaction. The
 * selected tab's fragment is created on first use and reattached afterwards, and every other
 * fragment already created is detached. setup(Context, FragmentManager, int) must run before any
 * addTab, because the transactions need the manager and the container id.
 */
package com.tellelix.ipin.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * TabHost whose tabs are fragments: the current tab's fragment is shown in the container given to
 * setup, and the others are detached.
 */
public class BottomFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	/**
	 * Kept in the order the tabs were added; onTabChanged scans it linearly by tag.
	 */
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private Context context;
	private FragmentManager fragmentManager;
	private int containerId;

	private static final class TabInfo {
		String tag;
		Class<?> fragmentClass;
		Bundle args;
		Fragment fragment;
	}

	public BottomFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		this.context = context;
		this.fragmentManager = manager;
		this.containerId = containerId;
		setOnTabChangedListener(this);
	}

	public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
		// The tab's own content is an empty view; the fragment goes into the container.
		tabSpec.setContent(new TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(context);
			}
		});
		TabInfo info = new TabInfo();
		info.tag = tabSpec.getTag();
		info.fragmentClass = fragmentClass;
		info.args = args;
		tabs.add(info);
		// The TabInfo is registered first because TabHost selects the first tab added, and that
		// selection reaches onTabChanged, which must find it.
		addTab(tabSpec);
	}

	public void onTabChanged(String tabId) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		for (TabInfo info : tabs) {
			if (info.tag.equals(tabId)) {
				if (info.fragment == null) {
					// Created lazily and then kept, so its state survives switching away; detach
					// only tears down its view.
					info.fragment = Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
					ft.add(containerId, info.fragment, info.tag);
				} else {
					ft.attach(info.fragment);
				}
			} else if (info.fragment != null) {
				ft.detach(info.fragment);
			}
		}
		// The commit is asynchronous: the fragment appears once the main looper runs the
		// transaction.
		ft.commit();
	}
}
