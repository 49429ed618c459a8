/*
 * Runs a left side drawer that lists SettingInfo entries for a HostFragment, driven by the
 * lifecycle events it observes. On start it finds the toolbar, drawer and side-menu views in the
 * host's view, then wires the drawer toggle, the adapter and the click and touch listeners. On
 * resume it schedules syncRunnable, which calls the subclass's loadSettings and hands the result
 * to SettingsUpdater. SettingsUpdater fills the adapter and shows or hides the drawer indicator.
 * Selections reach the subclass through onItemSelected and onSettingSelected. Per-item clicks and
 * selectability go to SettingHandler objects that are created on first use. Opening the drawer
 * temporarily schedules a close that touching the list cancels.
 */
package com.serenegiant.usbwebcamerabase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import base.ui.fragment.HostFragment;

import java.util.List;

public abstract class SideMenuDelegater implements LifecycleObserver {
	private static final String TAG = "SideMenuDelegater";

	/**
	 * The host supplies the view lookups, the added and resumed state checks, and the posting and
	 * removal of runnables.
	 */
	private final HostFragment host;
	@Nullable
	private Toolbar toolbar;

	private final View.OnClickListener navigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			onNavigationClick();
		}
	};

	private final Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(final MenuItem menu_item) {
			return onMenuItemSelected(menu_item);
		}
	};

	/**
	 * Every runnable in this class is scheduled through post or postDelayed, which lets
	 * removeFromUiThread cancel a pending close.
	 */
	private void post(final Runnable runnable) {
		host.runOnUiThread(runnable);
	}

	private void postDelayed(@NonNull final Runnable runnable, final long delayed) {
		host.runOnUiThread(runnable, delayed);
	}

    private ActionBarDrawerToggle drawerToggle;
	/**
	 * サイドメニュー用のDrawerLayout
	 */
	private DrawerLayout drawer;
	/**
	 * コントロールパネル用のアダプタ
	 */
	@Nullable
	private SettingAdapter adapter;
    /** 設定時のハンドラ */
	private SettingHandlers settingHandlers;
    /**
     * 設定項目を読み込んでメインスレッドでアダプタを更新させるためのRunnable
     */
	private final Runnable syncRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// The adapter exists only after setupDrawer has created one. Until then a sync
				// does nothing.
				if (adapter == null) return;
			} catch (final Exception  e) {
				Log.w(TAG, e);
				return;
			}
			List<SettingInfo> settings = null;
			try {
				try {
					// A failure while loading is logged, leaving settings null, and the updater
					// then hides the drawer indicator.
					settings = loadSettings(adapter);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				// pendingSettings is written under the updater's monitor and read under the same
				// monitor in SettingsUpdater.run, so the hand-off stays consistent between the two
				// runnables.
				synchronized (updater) {
					updater.pendingSettings = settings;
				}
				// A zero delay still queues the update instead of running it inline.
				postDelayed(updater, 0);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	};
	/**
	 * 自動で閉じるかどうかのフラグ
	 */
	private boolean autoCloseEnabled = true;

	private final SettingsUpdater updater = new SettingsUpdater();

	/**
	 * There is only one updater. A newer sync overwrites pendingSettings before an earlier queued
	 * run executes, so every queued run applies the latest list.
	 */
	private final class SettingsUpdater implements Runnable {
		private List<SettingInfo> pendingSettings;
		/**
		 * #syncRunnableからメインスレッドで実行される
		 */
		@Override
		public void run() {
			int count;
			synchronized (this) {
				// 保留していた設定項目でアダプタを更新
				count = ((adapter != null) && (pendingSettings != null)) ? pendingSettings.size() : 0;
				if (count > 0) {
					adapter.setSettings(pendingSettings);
				}
			}
			// 歯車アイコンを表示/非表示させる
			updateDrawerIndicator(count > 0, false);
		}
	}

	/**
	 * ドロワーを閉じるためのRunnable
	 */
	private final Runnable closeDrawerRunnable = new Runnable() {
		@Override
		public void run() {
			drawer.closeDrawer(Gravity.LEFT);
		}
	};
	/**
	 * 閉じているドロワーを開くためのRunnable
	 */
	private final Runnable openDrawerRunnable = new Runnable() {
		@Override
		public void run() {
			drawer.openDrawer(Gravity.LEFT);
		}
	};

	public SideMenuDelegater(@NonNull final HostFragment host) {
		this.host = host;
	}

	/**
	 * Refreshes the item views when the user starts dragging the drawer, so they show current
	 * state as it slides open.
	 */
	private void notifyDrawerState(final int newDrawerState) {
		if (newDrawerState == DrawerLayout.STATE_DRAGGING) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * アイテム選択時のハンドラ
	 */
	private final AdapterView.OnItemClickListener itemClickListener
			= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(
				final AdapterView<?> parent, final View view,
				final int position, final long id) {

			if (adapter != null) {
				onItemSelected(position, (SettingInfo) adapter.getItem(position));
			}
		}
	};

	private final ExpandableListView.OnGroupClickListener groupClickListener
			= new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(final ExpandableListView parent,
									final View v, final int groupPosition, final long id) {
	    	// Groups with children return false, so ExpandableListView's own expand and collapse
	    	// handling runs. The drawer's temporary-open timer is also restarted.
	    	final SettingInfo group = adapter.getGroup(groupPosition);
	    	if ((group != null) && !group.hasChildren()) {
	    		onItemSelected(groupPosition, group);
	    		return true;
	    	}
			showSideMenuTemporarily();
			return false;
		}
	};

	private final ExpandableListView.OnChildClickListener childClickListener
			= new ExpandableListView.OnChildClickListener() {

		@Override
	    public boolean onChildClick(final ExpandableListView parent, final View v,
	        final int groupPosition, final int childPosition, final long id) {

	    	// An exception from getChild or from the selection callback is swallowed, and the
	    	// click is reported as unhandled.
	    	try {
	    		onItemSelected(groupPosition, adapter.getChild(groupPosition, childPosition));
	    		return true;
	    	} catch (final Exception e) {
	    	}
	    	return false;
	    }

	};

	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			final int action = event.getAction();
			if (v instanceof ListView) {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Touching the list cancels the pending close, and lifting the finger keeps
					// it open for a few seconds more.
					host.removeFromUiThread(closeDrawerRunnable);
					break;
				case MotionEvent.ACTION_UP:
					showSideMenuTemporarily();
					break;
				default:
					break;
				}
			}
			// The return value of performClick decides whether the touch counts as consumed.
			return v.performClick();
		}
	};

    @Nullable
    @WorkerThread
    protected abstract List<SettingInfo> loadSettings(@NonNull SettingAdapter adapter);

    /**
     * Does nothing while autoCloseEnabled is false. In the listed lock modes it queues an open
     * followed by a zero-delay close.
     */
    protected void closeDrawerAuto() {
		if ((drawer != null) && autoCloseEnabled) {
			final int lockMode = drawer.getDrawerLockMode(Gravity.LEFT);
			if (lockMode == DrawerLayout.LOCK_MODE_UNLOCKED
				|| lockMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED
				|| lockMode == DrawerLayout.LOCK_MODE_LOCKED_OPEN
				|| lockMode == DrawerLayout.LOCK_MODE_UNDEFINED) {
				post(openDrawerRunnable);
				postDelayed(closeDrawerRunnable, 0);
			}
		}
	}

	/**
	 * Auto-close is requested even for a null entry; only the subclass callback is skipped.
	 */
	protected void onItemSelected(final int position, final SettingInfo settingInfo) {
		closeDrawerAuto();
		if (settingInfo != null) {
			onSettingSelected(settingInfo);
		}
	}

	protected abstract boolean onSettingSelected(final SettingInfo settingInfo);

	public void onConfigChanged(@NonNull final Configuration newConfig) {
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * サイドメニュー(ドロワー)が閉じたときのハンドラ
	 * @param drawerView
	 */
    protected void onDrawerClosed2(final View drawerView) {
    }
    /**
     * サイドメニュー(ドロワー)が開いたときのハンドラ
     * @param drawerView
     */
    protected void onDrawerOpened2(final View drawerView) {
    	showSideMenuTemporarily();
	  }

	  protected abstract void setupMenu(@NonNull final Toolbar toolbar);

	/**
	 * The summary view is hidden 100 ms after the click. Exceptions from the handler are logged
	 * and do not stop the click.
	 */
	protected void handleSettingClick(final SettingInfo item, final ImageView icon, final TextView title, final TextView summary) {
		if (summary != null) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					summary.setVisibility(View.INVISIBLE);
				}
			}, 100);
		}
		final SettingHandler handler = getSettingHandler(item.func);
		if (handler != null) {
			try {
				handler.handleClick(item, icon, title, summary);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

  /**
   * Applies the change 200 ms later. enable=true shows the drawer icon and unlocks the drawer;
   * false removes the icon and locks it closed. With open=true on a closed drawer,
   * autoCloseEnabled is cleared, so closeDrawerAuto does nothing until enableAutoClose is called.
   */
  protected void updateDrawerIndicator(final boolean enable, final boolean open) {
	  postDelayed(new Runnable() {
		@Override
		public void run() {
			if (drawer != null) {
				drawerToggle.setHomeAsUpIndicator(enable ? DrawableIds.ic_drawer : 0);
				drawerToggle.setDrawerIndicatorEnabled(enable);
				drawer.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				if (enable && open && !drawer.isDrawerOpen(Gravity.LEFT)) {
      				// すぐに閉じないようにする
      				autoCloseEnabled = false;
      				showDrawer();
      			}
    			drawerToggle.syncState();
			}
		}
	}, 200);
}

    protected void startSync() {
		// Sync is only scheduled while the host is resumed, 200 ms later.
		if (isHostResumed()) {
			// The load happens 200 ms later, inside syncRunnable.
			postDelayed(syncRunnable, 200);
		}
    }

    protected abstract boolean onMenuItemSelected(@NonNull final MenuItem menu_item);

    protected boolean setupDrawer(@Nullable final Toolbar toolbar,
		@NonNull final DrawerLayout drawer,
		@NonNull final View drawerView,
		@StringRes final int openRes, @StringRes final int closeRes) {

		// Removing the previous toggle keeps listeners from piling up when setup runs again on a
		// later start.
		if (drawerToggle != null) {
			drawer.removeDrawerListener(drawerToggle);
		}
		this.drawerToggle = new ActionBarDrawerToggle(
			getHostActivity(), drawer, toolbar, openRes, closeRes) {
		/** Drawerが閉じた時 */
		@Override
		public void onDrawerClosed(final View drawerView) {
			super.onDrawerClosed(drawerView);
			if (!isHostAdded()) return;
			onDrawerClosed2(drawerView);
		}

		/** Drawerが開いた時 */
		@Override
		public void onDrawerOpened(final View drawerView) {
			super.onDrawerOpened(drawerView);
			if (!isHostAdded()) return;
			onDrawerOpened2(drawerView);
		}

		/** Drawerを移動している時、状態が変化した時 */
		@Override
		public void onDrawerStateChanged(final int newState) {
			super.onDrawerStateChanged(newState);
			if (!isHostAdded()) return;
			notifyDrawerState(newState);
		}
		};
		drawer.addDrawerListener(drawerToggle);
		drawer.setScrimColor(0x4C000000);
		// The drawer starts locked closed with no indicator. A sync that loads at least one
		// setting unlocks it through updateDrawerIndicator.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerToggle.setToolbarNavigationClickListener(navigationClickListener);
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerToggle.syncState();

	    // An adapter is created only for an ExpandableListView or a ListView. For an expandable
	    // view, the adapter from createAdapter must also implement ExpandableListAdapter, or the
	    // cast below fails.
	    if (drawerView instanceof ExpandableListView) {
	    	final ExpandableListView expandableListView = (ExpandableListView)drawerView;
	    	expandableListView.setGroupIndicator(null);
			adapter = createAdapter(settingViewListener);
	    	if (adapter != null) {
	    		expandableListView.setOnGroupClickListener(groupClickListener);
	    		expandableListView.setOnChildClickListener(childClickListener);
	    		expandableListView.setOnTouchListener(touchListener);
	    		expandableListView.setAdapter((ExpandableListAdapter) adapter);
	    	}
	    } else if (drawerView instanceof ListView) {
	    	final ListView listView = (ListView)drawerView;
			adapter = createAdapter(settingViewListener);
	    	if (adapter != null) {
	    		listView.setOnItemClickListener(itemClickListener);
	    		listView.setOnTouchListener(touchListener);
	    		listView.setAdapter(adapter);
	    	}
	    }
	    return true;
    }

    /**
     * An item is selectable when no handler exists for its ID, or when the handler throws.
     */
    protected boolean canSelectSetting(final SettingInfo info) {
    	final SettingHandler handler = getSettingHandler(info.func);
    	if (handler != null) {
    		try {
    			return handler.canSelect(info);
    		} catch (final Exception e) {
    			Log.w(TAG, e);
    		}
    	}
    	return true;
    }

	@Nullable
	protected MenuItem findMenuItem(final int menuItemId) {
		final Menu menu = toolbar != null ? toolbar.getMenu() : null;
		return menu != null ? menu.findItem(menuItemId) : null;
	}

    protected abstract SettingHandlers createSettingHandlers();

	private final SettingViewListener settingViewListener = new SettingViewListener() {

		@Override
		public void onSettingClick(final SettingInfo item, final ImageView icon, final TextView title, final TextView summary) {
			handleSettingClick(item, icon, title, summary);
		}

		@Override
		public boolean canSelect(final SettingInfo item) {
			return canSelectSetting(item);
		}
	};

	/**
	 * ドロワーを開いて一定時間後に閉じる
	 */
	private void showSideMenuTemporarily() {
		// Only an unlocked or undefined lock mode opens the drawer, with a close queued 3000 ms
		// later; a locked drawer is left alone.
		final int lockMode = drawer != null ? drawer.getDrawerLockMode(Gravity.LEFT): DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
		if ((drawer != null) && ((lockMode == DrawerLayout.LOCK_MODE_UNLOCKED) || (lockMode == DrawerLayout.LOCK_MODE_UNDEFINED))) {
			post(openDrawerRunnable);
			postDelayed(closeDrawerRunnable, 3000);
		}
	}

	protected void onNavigationClick() {
	}

    protected SettingAdapter createAdapter(final SettingViewListener settingViewListener) {
		return new SettingListAdapter(
			getHostContext(), LayoutIds.list_item_side_menu, LayoutIds.list_item_side_menu_child,
			settingViewListener);
	}

	private boolean isHostAdded() {
		return host.isAdded();
	}

	private boolean isHostResumed() {
		return host.isResumedState();
	}

	@NonNull
	private Activity getHostActivity() {
		return host.getActivity();
	}

	@NonNull
	private Context getHostContext() {
		return host.requireContext();
	}

	/**
	 * The handlers are built on the first lookup and then reused. get is called on the result
	 * directly, so createSettingHandlers is expected to return a non-null object.
	 */
	@Nullable
	public SettingHandler getSettingHandler(final int code) {
        if (settingHandlers == null) {
            settingHandlers = createSettingHandlers();
        }
		return settingHandlers.get(code);
	}

	/**
	 * サイドドロワーの開け閉めトグル
	 */
	protected void toggleDrawer() {
		if (drawer != null) {
			// Closes a visible drawer unless it is locked open. Otherwise it opens the drawer
			// unless it is locked closed.
			final int lockMode = drawer.getDrawerLockMode(Gravity.START);
			if (drawer.isDrawerVisible(Gravity.START) && (lockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN)) {
				drawer.closeDrawer(Gravity.START);
			} else if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
				// クローズドじゃなければドロワーを開く
				drawer.openDrawer(Gravity.START);
			}
		}
	}

	/**
	 * サイドドロワーを開く
	 */
	protected void showDrawer() {
		if (drawer != null) {
			final int mode = drawer.getDrawerLockMode(Gravity.LEFT);
			// Unlocked or undefined: opens the drawer and schedules the 3-second close. Locked:
			// queues a close and then an open, without changing the lock mode.
			switch (mode) {
			case DrawerLayout.LOCK_MODE_UNLOCKED:
			case DrawerLayout.LOCK_MODE_UNDEFINED:
				postDelayed(openDrawerRunnable, 0);
				showSideMenuTemporarily();
				break;
			case DrawerLayout.LOCK_MODE_LOCKED_CLOSED:
			case DrawerLayout.LOCK_MODE_LOCKED_OPEN:
				post(closeDrawerRunnable);
				postDelayed(openDrawerRunnable, 0);
				break;
			}
		}
	}

	/**
	 * 自動クローズを有効にする
	 */
	public void enableAutoClose() {
		autoCloseEnabled = true;
	}

	public boolean isMenuEnabled() {
		return autoCloseEnabled;
	}

  	//********************************************************************************
	/**
	 * LifecycleObserver method
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	void onResume() {
		startSync();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	void onStart() {
		setupToolbarAndDrawer();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	void onStop() {
		// Clearing the toolbar lets the next start look the views up again, because setup runs
		// only while toolbar is null.
		toolbar = null;
	}

  	private void setupToolbarAndDrawer() {
	    final View rootView = host.getView();
		if ((rootView != null) && (toolbar == null)) {
		  	toolbar = rootView.findViewById(ResIds.toolbar);
		  	if (toolbar != null) {
				final Menu menu = toolbar.getMenu();
				if (menu != null) {
					// The menu is cleared before setupMenu, so repeated starts do not duplicate
					// items.
					menu.clear();
				}
				setupMenu(toolbar);
				toolbar.setOnMenuItemClickListener(menuItemClickListener);
				toolbar.setNavigationOnClickListener(navigationClickListener);
			}

			try {
				drawer = rootView.findViewById(ResIds.drawer);
			  	final View sideMenu = rootView.findViewById(ResIds.side_menu);
			  	if ((sideMenu != null) && (drawer != null)) {
				  	if (!setupDrawer(toolbar, drawer, sideMenu, StringIds.app_name, StringIds.app_name)) {
						drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					    drawer.closeDrawer(Gravity.LEFT);
				  	} else {
				  		// fragmentにMenu要求
				  		host.setHasOptionsMenu(true);
				  	}
			  	} else {
			  		// When either view is missing, drawer is set to null, so every method that
			  		// checks drawer does nothing.
			  		drawer = null;
			  	}
			} catch (final Exception e) {
			  	Log.w(TAG, e);
			}
	  	}
  	}

  	//********************************************************************************
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		// The drawer toggle gets the first chance to handle the item. Otherwise only the home item
		// toggles the drawer; any other item returns false.
		if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		toggleDrawer();
		return true;
	}
}
