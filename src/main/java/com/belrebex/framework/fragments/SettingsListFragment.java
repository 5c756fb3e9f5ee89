/*
 * Shows settings as an always-expanded two-level list of section headers and entries, and displays
 * the chosen entry's FeralSettingsScreen in a child fragment container. Items are appended, for
 * example by addSection, before onCreateView builds the adapter data and creates one screen per
 * non-header item. Each row stores its index in items as ENTRY_ID, so clicks map back to items.
 * selectItem records pendingSelectIndex and swaps the screen in; onResume selects the first item
 * if none is selected, and handleCommand selects an item by key.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.SimpleExpandableListAdapter;

import com.belrebex.rometw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsListFragment extends FeralOverlay.TabFragment 
	implements OnGroupClickListener, OnChildClickListener 
{
//---------------------------------------------------------------------
	public class SettingsItem
	{
		public boolean isHeader;
		public int titleRes;
		/**
		 * Preference XML resource given to the item's screen; 0 for headers.
		 */
		public int settingsId;
		/**
		 * Matched against the String passed to handleCommand; headers have none.
		 */
		public String key;
		public FeralSettingsScreen screen;
	}
//---------------------------------------------------------------------
	public ExpandableListView settingsList;
	public List<SettingsItem> items = new ArrayList<>();
	/**
	 * Index of the selected item, or -1 for none. It stays set after the screen is shown, which is
	 * how reselecting the same index is skipped.
	 */
	public int pendingSelectIndex = -1;
//---------------------------------------------------------------------
	@Override
	public Object handleCommand(int command, Object data)
	{
		// The key is only looked for when nothing is selected yet, so an existing selection is
		// kept; the first item with a matching key wins. null is always returned.
		if(command == 200)
		{
			overlay.showTab(1);
			if(pendingSelectIndex == -1 && data instanceof String)
			{
				String targetKey = (String)data;

				int numItems = items.size();
				for(int i=0; i<numItems; ++i)
				{
					String key = items.get(i).key;
					if (key != null && key.equals(targetKey)) {
						selectItem(i);
						break;
					}
				}
			}
		}

		return null;
	}
//---------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		List<Map<String, ?>> groupData = new ArrayList<>();
		List<List<Map<String, ?>>> childData = new ArrayList <>();

		List<Map<String, ?>> activeChildList = null;

		int numItems = items.size();
		for (int i = 0; i<numItems; ++i) 
		{
			SettingsItem item = items.get(i);
			// ENTRY_ID is the item's index in items, not its list position, because headers and
			// entries go into separate adapter lists.
			Map<String, Object> nameAndId = new ArrayMap<>(2);
			nameAndId.put("TITLE", getActivity().getString(item.titleRes));
			nameAndId.put("ENTRY_ID", i);

			if (item.isHeader) 
			{
				groupData.add(nameAndId);
				activeChildList = new ArrayList<>();
				childData.add(activeChildList);
			} 
			else 
			{
				// A fresh screen is made on every view creation, replacing the one from any
				// earlier view.
				FeralSettingsScreen fragment = new FeralSettingsScreen();
				fragment.preferenceXmlRes = item.settingsId;
				item.screen = fragment;

				// An entry before the first header still gets a screen but has no row: for items
				// [A, header, B] only B is listed under the header.
				if (activeChildList != null) 
				{
					activeChildList.add(nameAndId);
				}
			}
		}

		View rootView = inflater.inflate(R.layout.fragment_feral_overlay_settings, container, false);

		settingsList = (ExpandableListView) rootView.findViewById(R.id.settingsList);

		// Groups can't collapse (onGroupClick consumes clicks), so no expand arrow is shown.
		settingsList.setGroupIndicator(null);

		String[] groupFrom = new String[]{"TITLE"};
		int[] groupTo = new int[]{android.R.id.text1};

		String[] childFrom = new String[]{"TITLE"};
		int[] childTo = new int[]{android.R.id.text1};

		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
				getActivity(),
				groupData, R.layout.expandablelistview_group_item, groupFrom, groupTo,
				childData, R.layout.expandablelistview_item, childFrom, childTo);

		settingsList.setAdapter(adapter);
		settingsList.setOnGroupClickListener(this);
		settingsList.setOnChildClickListener(this);

		// Expand all
		numItems = adapter.getGroupCount();
		for (int i = 0; i < numItems; ++i) 
		{
			settingsList.expandGroup(i);
		}

		// select pending item
		if (pendingSelectIndex != -1) 
		{
			if (items.size() > 0) 
			{
				// pendingSelectIndex is cleared first because selectItem returns early when asked
				// for the index already stored there.
				int index = pendingSelectIndex;
				pendingSelectIndex = -1;
				selectItem(index);
			}
		}

		return rootView;
	}
//---------------------------------------------------------------------
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Consuming the click stops headers from collapsing or being selected.
		return true;
	}
//---------------------------------------------------------------------
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Converts group and child positions to a flat list position to fetch the row's map, whose
		// ENTRY_ID gives the index in items.
		long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
		int index = settingsList.getFlatListPosition(packedPosition);
		Object itemObject = settingsList.getItemAtPosition(index);
		if (itemObject instanceof ArrayMap)
		{
			ArrayMap<String, Integer> mapItem = (ArrayMap<String, Integer>) itemObject;
			int entryId = mapItem.get("ENTRY_ID");
			selectItem(entryId);
		}
		return true;
	}
//---------------------------------------------------------------------
	public void addSection(int titleRes) 
	{
		SettingsItem item = new SettingsItem();
		item.isHeader = true;
		item.titleRes = titleRes;
		item.settingsId = 0;
		item.key = null;
		item.screen = null;

		items.add(item);
	}
//---------------------------------------------------------------------
	public void selectItem(int index) 
	{
		// Repeating the current selection does nothing, so the screen isn't replaced again.
		if (this.pendingSelectIndex == index) 
		{
			// already selected this item
			return;
		}

		if (index < 0 || index >= items.size()) 
		{
			// out of range
			return;
		}

		pendingSelectIndex = index;
		SettingsItem item = items.get(index);
		if (item != null) 
		{
			FeralSettingsScreen fragment = item.screen;
			if (fragment == null)
			{
				// A header has no screen; use the entry that follows it
				if (item.isHeader && index + 1 < items.size())
				{
					item = items.get(++pendingSelectIndex);
					if (item != null && !item.isHeader) 
					{
						fragment = item.screen;
					}
				}
			}

			// Apply changes right away
			if(fragment != null)
			{
				// The commit is asynchronous, so the new screen appears after the current work on
				// the main thread finishes.
				getChildFragmentManager()
					.beginTransaction()
					.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
					.replace(R.id.settingsScreen, fragment)
					.commit();
			}
		}

	}
//---------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();
		// With no selection yet, the first item is selected; if it is a header, this shows the
		// entry after it.
		if (pendingSelectIndex == -1 && items.size() > 0) 
		{
			selectItem(0);
		}
	}
//---------------------------------------------------------------------
	@Override
	public void setUserVisibleHint(boolean visible)
	{
		super.setUserVisibleHint(visible);
		// Visibility is forwarded only while resumed, and only for a selected index.
		if(isResumed() && pendingSelectIndex >= 0 && pendingSelectIndex < items.size())
		{
			FeralSettingsScreen fragment = items.get(pendingSelectIndex).screen;
			if(fragment != null) {
				fragment.setUserVisibleHint(visible);
			}
		}
	}
//---------------------------------------------------------------------
}
